/*
 * Watches the device position until it is within 200 metres of a destination, then ends the trip
 * on the server. onStartCommand loads the destination, the driver id and a second user id from
 * private files, and miubicación1 registers one shared listener. Each fix updates the shared lat,
 * lan and distancia fields, and the next fix compares distancia against the threshold. On arrival
 * it posts a notification, stops two trip services and starts borrarViajeCurso. When that succeeds
 * it starts ponerPendiente, and when that succeeds the service stops itself. Each failed request
 * retries after 10 s for as long as the service lives.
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

public class ServicioViajeFinalConductor extends Service {
    /**
     * The service itself as a Context, so the listener and the AsyncTasks can build intents and
     * stop services without qualifying the outer class.
     */
    Context c=this;
    /**
     * Vibration timings in milliseconds for the arrival notification, alternating off and on:
     * start at once, vibrate 4000, pause 100, vibrate 4000.
     */
    private long[] pattern = {0,4000,100,4000};
    /**
     * Shorter pattern for the no-internet notification: vibrate 1000, pause 500, vibrate 1000.
     */
    private long[] patternInternet = {0,1000,500,1000};
    NotificationCompat.Builder mBuilderInternet;
    /**
     * Server base URL and HTTP credentials from string resources; both AsyncTasks append a path to
     * servidor and answer authentication challenges with usuario and contraseña.
     */
    String servidor,usuario,contraseña;
    LocationManager locationmanager;
    /**
     * The destination stays as strings until mipos parses it on each fix; "0","0" is used until
     * leerenmemoriaCoor has read the file.
     */
    String finlat="0",finlan="0",idusuario;
    /**
     * Distance to the destination in metres. It starts far above the 200 m threshold, so arrival
     * cannot fire before a real fix has been measured.
     */
    double lat=0,lan=0,distancia=1111111111;
    /**
     * Text before the first comma of protegerViaje.txt; it is the idusuario sent by
     * ponerPendiente.
     */
    String idusuarioV;
    @Override
    public void onCreate (){
        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);
        // Runs before onStartCommand has read the destination, so a last-known fix handled here is
        // measured against the "0","0" default until the coordinates are loaded.
        miubicación1();
        leerenmemoriaV();
    }
    /**
     * Runs on every start and re-reads all three files, so new destination or id values written
     * before a restart are picked up. It registers the listener again through miubicación1.
     */
    public int onStartCommand(Intent intent,int flag, int idProceso){
        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);
        leerenmemoriaCoor();
        leerenmemoria();
        leerenmemoriaV();
        miubicación1();
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null intent on restart does no harm here.
        return START_STICKY;
    }
    public void onDestroy(){
        if(locationmanager!=null){
            // Unregisters the shared listener so no fix arrives after the service is gone.
            locationmanager.removeUpdates(locationlistener);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    LocationListener locationlistener=new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The test uses distancia from the previous fix; the location passed in is not
            // measured on this branch. Example: a fix 150 m away sets distancia to 150, and the
            // next callback then triggers arrival.
            if(distancia<200){
                notificacionLegaste();
                // The server call runs asynchronously; the outcome is handled in its
                // onPostExecute, not here.
                borrarViajeCurso bc=new borrarViajeCurso();
                bc.execute();
                // notificacionLegaste stops the same two services, and stopping a service that is
                // not running has no effect.
                c.stopService(new Intent(c, ServicioActualizarCursoViaje.class));
                c.stopService(new Intent(c, ServicioProtegerViaje.class));
                if(locationmanager!=null){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and later the listener is removed only while a location
                        // permission is granted; otherwise updates keep arriving and this branch
                        // runs again on each fix.
                        if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED ||ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                            locationmanager.removeUpdates(locationlistener);
                        }
                    }else{
                         locationmanager.removeUpdates(locationlistener);
                    }
                }
            }else{
                // Outside the threshold the fix only refreshes lat, lan and distancia.
                obtenerubicacion(location);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };
    /**
     * Great-circle distance in metres between the fix and the destination. A destination string
     * that is not a number throws NumberFormatException, which is not caught here.
     */
    private void mipos(double lat,double lan) {
        LatLng i = new LatLng(lat, lan);
        LatLng d = new LatLng(Double.parseDouble(finlat), Double.parseDouble(finlan));
        distancia=SphericalUtil.computeDistanceBetween(i,d);
    }

    /**
     * A null location, for example when no last-known fix exists, leaves the previous position and
     * distance unchanged.
     */
    private void obtenerubicacion(Location location ) {
        if (location != null) {
            lat=location.getLatitude();
            lan=location.getLongitude();
            mipos(lat,lan);
        }
    }
    /**
     * If GPS is enabled, it seeds from the last GPS fix and listens to both GPS and network. If
     * only network is enabled, it uses network alone. A minimum time and distance of 0 deliver
     * every update. On API 23 and later without either location permission, nothing is registered
     * and the service keeps running idle.
     */
    private void miubicación1() {
        locationmanager =(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if(locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                        Location location = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        obtenerubicacion(location);
                        locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);
                    }
                }else{
                    Location location = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    obtenerubicacion(location);
                    locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);
                }
            }else{
                // With neither provider enabled there is no position to follow, so the service
                // stops.
                stopSelf();
            }
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED ||ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                    Location location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    obtenerubicacion(location);
                    locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistener);
                    locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);
                }
            }else{
                Location location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                obtenerubicacion(location);
                locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistener);
                locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);
            }
        }
    }
    /**
     * Uses a fixed notification id, so a repeat arrival replaces the earlier notice instead of
     * stacking. Tapping it opens ConductorActivity, and auto-cancel removes it.
     */
    private void notificacionLegaste(){
        NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notificacion_asho_blanco)
                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                .setContentTitle("Asho app")
                .setVibrate(pattern)
                .setContentText("Has llegado a tu destino");
        // Reposting under the same id does not vibrate again.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);
        Intent notIntent=new Intent(this,ConductorActivity.class);
        PendingIntent contIntent= PendingIntent.getActivity(this,0,notIntent,0);
        mBuilder.setContentIntent(contIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(123347,mBuilder.build());
        // Also stops the trip services, so they end even before the server call finishes.
        stopService(new Intent(c,ServicioActualizarCursoViaje.class));
        stopService(new Intent(c,ServicioProtegerViaje.class));
    }
    private void notificacionInternet(){
        // mBuilderInternet is built once per service instance, so the no-internet notification is posted
        // at most once however many retries fail.
        if(mBuilderInternet==null){
            mBuilderInternet=new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notificacion_asho_blanco)
                    .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                    .setContentTitle("Asho app")
                    .setVibrate(patternInternet)
                    .setContentText("Asho app no tiene acceso a internet");
            mBuilderInternet.setOnlyAlertOnce(true);
            mBuilderInternet.setAutoCancel(true);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(111,mBuilderInternet.build());
        }
    }
    /**
     * Reads the first line of idusuario.txt into idusuario. A missing file is only logged and
     * leaves the field as it was, null at first. org.json drops a key put with a null value, so
     * the request body would then be {}.
     */
    private void leerenmemoria(){
        try {
            BufferedReader leerIdusuario=new BufferedReader(new InputStreamReader(openFileInput("idusuario.txt")));
            idusuario=leerIdusuario.readLine();
            leerIdusuario.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Expects "lat,lan" on the first line, e.g. "19.4,-99.1" gives finlat "19.4" and finlan
     * "-99.1". An empty file or a line without a comma throws an unchecked exception that is not
     * caught here.
     */
    private void leerenmemoriaCoor(){
        try {
            BufferedReader leerCoor=new BufferedReader(new InputStreamReader(openFileInput("destinoFinalConductor.txt")));
            String[]b=leerCoor.readLine().split(",");
            finlat=b[0];
            finlan=b[1];
            leerCoor.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Joins every line with no separator and keeps the text before the first comma, e.g. "7,x,y"
     * gives "7".
     */
    private void leerenmemoriaV(){
        try {
            StringBuffer sb = new StringBuffer();
            BufferedReader leerViaje=new BufferedReader(new InputStreamReader(openFileInput("protegerViaje.txt")));
            String linea;
            while ((linea = leerViaje.readLine()) != null) {
                sb.append(linea);
            }
            idusuarioV=sb.toString().split(",")[0];
            leerViaje.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * POSTs {"idconductor": idusuario} as JSON and returns "si" for estado "1", "no" for "2", ""
     * for any other estado, and "ii" for HTTP, network or parse failures.
     */
    private class borrarViajeCurso extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            int respuesta;
            String resultJSON,msj = "";
            String cadena = servidor+"asho/viajescurso/borrar_viaje_desde_conductor.php";
            try {
                URL url = new URL(cadena);
                // setDefault is process-wide; the authenticator supplies the resource credentials
                // when the server answers with an authentication challenge.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                // Output is enabled so the JSON body can be written; getResponseCode below sends
                // the request and waits for the reply.
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type","application/json");
                connection.setRequestProperty("Accept","application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idconductor",idusuario);


                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                respuesta=connection.getResponseCode();

                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String linea;
                    while ((linea=reader.readLine())!=null){
                        result.append(linea);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());//Creo un JSONObject a partir del retorno JSON
                    resultJSON = respuestaJSON.getString("estado");
                    if (resultJSON.contentEquals("1")){
                        msj="si";
                    }else if (resultJSON.contentEquals("2")){
                        msj="no";
                    }
                    reader.close();
                }else{
                    msj="ii";
                }
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj="ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj="ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj="ii";
            }
            return msj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before each attempt, retries included, so the id is re-read
            // from idusuario.txt every time.
            leerenmemoria();
        }

        @Override
        protected void onPostExecute(String s) {
            // Only "si" moves on to ponerPendiente; "no", "" and "ii" all take the retry branch.
            if(s.contentEquals("si")){
                stopService(new Intent(c,ServicioActualizarCursoViaje.class));
                stopService(new Intent(c,ServicioProtegerViaje.class));
                ponerPendiente pp=new ponerPendiente();
                pp.execute();

            }else{
                    // Each failure schedules a fresh task 10 s later, with no limit on attempts;
                    // the ticks do nothing.
                    notificacionInternet();
                    new CountDownTimer(10000,1000){
                        @Override
                        public void onTick(long l) { }
                        @Override
                        public void onFinish() {
                            borrarViajeCurso p=new borrarViajeCurso();
                            p.execute();
                        }
                    }.start();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
    /**
     * Posts idusuarioV with otro "1". It stops the service on estado "1", and
     * retries every 10 s otherwise.
     */
    private class ponerPendiente extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            int respuesta;
            String resultJSON,msj = "";
            String cadena = servidor+"asho/usuarios/usuarios_actualizar_pendiente.php";
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type","application/json");
                connection.setRequestProperty("Accept","application/json");
                connection.connect();

                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idusuario",idusuarioV);
                // Sent with the fixed value "1" alongside the user id.
                JSONparam.put("otro","1");


                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                respuesta=connection.getResponseCode();

                StringBuilder result=new StringBuilder();
                if(respuesta== HttpURLConnection.HTTP_OK){
                    BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String linea;
                    while ((linea=reader.readLine())!=null){
                        result.append(linea);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());//Creo un JSONObject a partir del retorno JSON
                    resultJSON = respuestaJSON.getString("estado");
                    if (resultJSON.contentEquals("1")){
                        msj="si";
                    }else if (resultJSON.contentEquals("2")){
                        msj="no";
                    }
                    reader.close();
                }else{
                    // Any HTTP, network or parse failure gives "ii", which notifies and retries
                    // after 10 s, as estado "2" or an unrecognised estado (which leaves "") does.
                    msj="ii";
                }
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj="ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj="ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj="ii";
            }
            return msj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Re-reads protegerViaje.txt before each attempt, so retries send the current
            // idusuarioV.
            leerenmemoriaV();
        }

        @Override
        protected void onPostExecute(String s) {
            if(s.contentEquals("si")){
                // Stopping the service runs onDestroy, which unregisters the location listener.
                stopSelf();
            }else if(s.contentEquals("ii")){
                new CountDownTimer(10000,1000){
                    @Override
                    public void onTick(long l) {

                    }
                    @Override
                    public void onFinish() {
                        ponerPendiente p=new ponerPendiente();
                        p.execute();
                    }
                }.start();
                notificacionInternet();
            }else{
                // Estado "2" or an unknown estado retries after 10 s without posting the
                // no-internet notification.
                new CountDownTimer(10000,1000){
                    @Override
                    public void onTick(long l) {

                    }
                    @Override
                    public void onFinish() {
                        ponerPendiente p=new ponerPendiente();
                        p.execute();
                    }
                }.start();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
