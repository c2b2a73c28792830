/*
 * Watches the device's position until it is within 200 m of a stored destination, then marks the
 * user as pending on a server and posts notifications. onStartCommand loads the destination from
 * one private file and the user id from another, and miubicación1 registers the shared listener.
 * Each fix updates distancia through obtenerubicacion and mipos. On the first fix after distancia
 * drops below 200, the listener starts ponerPendiente, posts the arrival notice, stops two other
 * services and removes its updates. ponerPendiente retries every 10 s until the server's estado is
 * "1", and then notificacion stops this service.
 */
package com.almelia.labrada.asho;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicioViajeFinal extends Service{
    /**
     * Android reads this as alternating off/on milliseconds: 0 off, 4000 on, 100 off, 4000 on,
     * about 8.1 s in all.
     */
    private long[] pattern={0,4000,100,4000};//pausa,vibrar,pausa,vibrar
    /**
     * 1000 ms on, 500 off, 1000 on, 2.5 s in all.
     */
    private long[] patternInternet={0,1000,500,1000};//pausa,vibrar,pausa,vibrar
    /**
     * Coordinates stay as the strings read from the file and are "0" until leerenmemoriaCoor
     * succeeds, so the default destination is latitude 0, longitude 0. idusuario stays null until
     * leerenmemoria reads it.
     */
    String inilat = "0", inilan = "0", finlat = "0", finlan="0", idusuario;
    /**
     * distancia is in metres and starts far above the 200 m threshold, so no callback can count as
     * arrival before a real distance has been measured.
     */
    double lat=0.0, lan=0.0, distancia = 1111111111.0;
    /**
     * mBuilderInternet also acts as a flag: it is never reset, so the no-internet notice is posted
     * at most once per service instance.
     */
    LocationManager locationmanager; NotificationCompat.Builder mBuilderInternet;
    /**
     * servidor is prefixed directly to a relative path in ponerPendiente, so the resource must end
     * with a slash.
     */
    String servidor, usuario, contraseña;

    /**
     * The same listener serves both providers, so fixes from GPS and network all arrive here.
     */
    LocationListener locationlistener=new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The test uses the distance stored by the previous fix, before this fix is measured.
            // For fixes at 250 m and 150 m followed by a third fix, the second sets distancia to
            // 150 and the third triggers arrival wherever it lies.
            if(distancia<200){
                ponerPendiente po=new ponerPendiente();
                po.execute();
                notificacionLegaste();
                // Removing updates stops further fixes from repeating the arrival steps. On M and
                // later this happens only while a location permission is held.
                if (locationmanager!=null){
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED||ActivityCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){
                            locationmanager.removeUpdates(locationlistener);
                        }
                    }else{
                        locationmanager.removeUpdates(locationlistener);
                    }
                }
            }else{
                obtenerubicacion(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        // onCreate loads the credentials too, because it starts tracking before onStartCommand
        // runs.
        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);
        miubicación1();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int idProceso) {
        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);
        // Reading the files before miubicación1 lets the last known fix be measured against the
        // stored destination rather than the "0","0" default.
        leerenmemoriaCoor();
        leerenmemoria();
        miubicación1();
        // The system may recreate the service after killing it and call this again with a null
        // intent. The trip data comes from files, not the intent, so a restart still finds the
        // destination and user id.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // locationmanager is set only in miubicación1, so it is null if the service is destroyed
        // before that runs.
        if (locationmanager!=null){
            locationmanager.removeUpdates(locationlistener);
        }
    }

    private void mipos(double lat, double lan){
        LatLng origen = new LatLng(lat, lan);
        LatLng destino = new LatLng(Double.parseDouble(finlat), Double.parseDouble(finlan));
        // The result is the great-circle distance in metres. The parameters shadow the fields of
        // the same name but receive their values.
        distancia = SphericalUtil.computeDistanceBetween(origen, destino);
    }

    private void obtenerubicacion(Location loc) {
        // getLastKnownLocation may return null, and skipping it leaves lat, lan and distancia
        // unchanged.
        if(loc!=null) {
            lat = loc.getLatitude();
            lan = loc.getLongitude();
            mipos(lat , lan);
        }
    }

    /**
     * Prefers GPS. When GPS is on, network updates are also requested on the same listener, so
     * fixes from both feed distancia. With neither provider on, the service stops.
     */
    private void miubicación1(){
        // This runs from both onCreate and onStartCommand. Passing the same listener to
        // requestLocationUpdates again replaces its earlier registration for that provider instead
        // of adding a second one.
        locationmanager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            if (!locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                // With no provider enabled, no fix could ever arrive.
                stopSelf();
            }else{
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    // Without either permission nothing is registered, and the service keeps
                    // running without receiving fixes.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED||ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){
                        Location loc = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        obtenerubicacion(loc);
                        // A minimum time of 0 and a minimum distance of 0 ask for every fix the
                        // provider produces.
                        locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);}
                }else{
                    Location loc = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    obtenerubicacion(loc);
                    locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);}
            }
        }else{
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED||ActivityCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){
                    // The cached GPS fix sets distancia at once, without waiting for the first
                    // callback.
                    Location loc = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    obtenerubicacion(loc);
                    locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistener);
                    locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);}
            }else{
                Location loc = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                obtenerubicacion(loc);
                locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistener);
                locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);}
        }
    }

    /**
     * This runs only when the server answered estado "1". It posts the pending-rating notice,
     * which opens InicioActivity when tapped, then stops this service and ServicioViaje.
     */
    private void notificacion() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notificacion_asho_blanco)
                        .setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                        .setContentTitle("Asho app")
                        .setVibrate(pattern)
                        .setContentText("Tienes una calificación pendiente");
        // With this set, re-posting id 1233 while the notice is still shown does not vibrate
        // again.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);
        Intent notIntent =
                new Intent(this, InicioActivity.class);
        PendingIntent contIntent = PendingIntent.getActivity(this, 0,
                notIntent, 0);
        mBuilder.setContentIntent(contIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Each kind of notice uses its own fixed id (1233, 12334, 111), so posting it again
        // replaces the earlier one.
        mNotificationManager.notify(1233, mBuilder.build());
        this.stopSelf();
        stopService(new Intent(this, ServicioViaje.class));
    }

    /**
     * The arrival notice opens TravelActivity1 and stops two other services but not this one,
     * which keeps running until ponerPendiente succeeds.
     */
    private void notificacionLegaste() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notificacion_asho_blanco)
                        .setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                        .setContentTitle("Asho app")
                        .setVibrate(pattern)
                        .setContentText("Has llegado a tu destino");
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);
        Intent notIntent =
                new Intent(this, TravelActivity1.class);
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                notIntent, 0));

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(12334, mBuilder.build());
        stopService(new Intent(this, ServicioViaje.class));
        stopService(new Intent(this, ServicioCoordenadasConductor.class));

    }

    private void notificacionInternet() {
        if (mBuilderInternet == null) {
            mBuilderInternet =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.notificacion_asho_blanco)
                            .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                            .setContentTitle("Asho app")
                            .setVibrate(patternInternet)
                            .setContentText("Asho app no tiene acceso a internet");
            mBuilderInternet.setOnlyAlertOnce(true);
            mBuilderInternet.setAutoCancel(true);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(111, mBuilderInternet.build());
        }
    }

    /**
     * The task sets its result to "si" for estado "1" and "no" for estado "2". It sets "" for any
     * other estado, and "ii" for a non-200 reply or a URL, I/O or JSON failure.
     */
    private class ponerPendiente extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the main thread before each attempt, so every retry sends the id
            // currently stored in the file.
            leerenmemoria();
        }

        protected String doInBackground(String... strings) {
            String resul = "";
            String cadena=servidor+"asho/usuarios/usuarios_actualizar_pendiente.php";

            try {
                URL url = new URL(cadena);
                // The default Authenticator applies to the whole process. It supplies these
                // credentials whenever a server asks for HTTP authentication on any connection the
                // app opens.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication()
                    {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.connect();
                // The request body is a JSON object holding the user id and a constant "otro" of
                // "1".
                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idusuario", idusuario);
                JSONparam.put("otro", "1");
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();
                // getResponseCode completes the request and waits for the server's reply.
                int respuesta=urlConnection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta==HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    // getString throws JSONException when "estado" is absent, and that is caught
                    // below as "ii".
                    String resultJSON = respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        resul = "si";
                    } else if ("2".equals(resultJSON)) {
                        resul = "no";
                    }
                    reader.close();
                }else{
                    // A non-200 reply, like network and parse failures, is retried with the
                    // no-internet notice.
                    resul="ii";
                }
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                resul="ii";
            } catch (IOException e) {
                e.printStackTrace();
                resul="ii";
            } catch (JSONException e) {
                e.printStackTrace();
                resul="ii";
            }
            return resul;
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * This runs on the main thread with the result from doInBackground.
         */
        protected void onPostExecute(final String s) {
            if (s.contentEquals("si")) {
                notificacion();
            } else {
                if (s.contentEquals("ii")) {
                    // Only onFinish does anything, so the timer acts as a 10 s delay. A new task
                    // instance is needed each time because an AsyncTask executes only once.
                    new CountDownTimer(10000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            ponerPendiente p = new ponerPendiente();
                            p.execute();
                        }
                    }.start();
                    // Because mBuilderInternet is cached, this notice appears only on the first
                    // "ii" result.
                    notificacionInternet();
                } else {
                    // Results "no" and "" retry after 10 s without posting any notice.
                    new CountDownTimer(10000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            ponerPendiente p = new ponerPendiente();
                            p.execute();
                        }
                    }.start();
                }
            }
        }

        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Only the first line of idusuario.txt is used. If the file is missing or unreadable,
     * idusuario keeps its previous value, which is null at first.
     */
    private void leerenmemoria(){
        try {
            BufferedReader r= new BufferedReader(new InputStreamReader(openFileInput("idusuario.txt")));
            idusuario=r.readLine();
            r.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file holds one line of the form "inilat,inilan,finlat,finlan". Only finlat and finlan
     * feed the distance. If the file is missing or a read fails, all four fields keep their
     * previous values.
     */
    private void leerenmemoriaCoor(){
        try {
            BufferedReader r= new BufferedReader(new InputStreamReader(openFileInput("memoCoordenadas.txt")));
            String linea=r.readLine();
            String coor[]=linea.split(",");
            inilat = coor[0];
            inilan = coor[1];
            finlat = coor[2];
            finlan = coor[3];
            r.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
