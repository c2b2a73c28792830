/*
 * Runs as a started background service that follows a rider's trip request by polling a web
 * endpoint and posting notifications. onStartCommand loads the server credentials and reads the
 * saved user id and coordinates. It then starts buscarViajeCurso, which retries every 10 seconds
 * until the endpoint reports a trip. On that result it posts a trip notification, starts companion
 * services and switches to buscarPosicionConductor, which polls every 2 seconds and measures the
 * driver's distance from the saved start point. The fields temporizador and tarea hold the current
 * link of that chain so onStartCommand and onDestroy can cancel it, and the chain ends when the
 * driver is within 200 m, which stops the service.
 */
package com.almelia.labrada.asho;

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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicioViaje extends Service{
    NotificationCompat.Builder mBuilder;
    /**
     * Vibration pattern in milliseconds as alternating off/on times: no delay, 4000 on, 100 off,
     * 4000 on. It is used for the trip and driver-nearby notifications.
     */
    private long [] pattern = {0,4000,100,4000};
    /**
     * Shorter vibration pattern for the no-internet notification: no delay, 1000 on, 500 off, 1000
     * on.
     */
    private long [] patternInternet = {0,1000,500,1000};

    /**
     * Filled from string resources in onCreate and again in onStartCommand. The endpoint path is
     * appended to servidor with no separator, so servidor must end with a slash. usuario and
     * contraseña feed the HTTP authenticator installed on each request.
     */
    String servidor,usuario,contraseña;
    String idusuario;
    LocationManager locationmanager;
    /**
     * Start and end coordinates as read from memoCoordenadas.txt. The "0" defaults parse to 0.0
     * when the file cannot be read, so distances are then measured from latitude 0, longitude 0.
     */
    String inilat = "0";
    String inilan = "0";
    String finlat= "0";
    String finlan = "0";
    double lat=0,lan=0;
    /**
     * Holds the last driver-to-start distance in meters. The large starting value keeps the
     * location listener recording fixes until buscarPosicionConductor has computed a real
     * distance.
     */
    double distancia=1111111111;
    // The pending wait and the last request of the polling chain, cancelled when the service
    // starts again or is destroyed.
    CountDownTimer temporizador;
    /**
     * Every poll reassigns this field, so it points at the AsyncTask started last and a single
     * cancel(true) reaches the live request.
     */
    AsyncTask<String,Void,String> tarea;

    @Override
    public void onCreate() {
        servidor = getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);


    }


    @Override
    public int onStartCommand(Intent intent, int flags, int idProceso)
    {
        servidor = getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);

        // Both files are read before the task starts because doInBackground puts idusuario into
        // the URL, and notificacion and the distance check parse inilat and inilan.
        leerenmemoriaCoor();
        leerenmemoria();
        // Cancelling both the timer and the task stops an earlier polling chain at whichever stage
        // it is in, so a repeated start does not leave two chains running. A cancelled AsyncTask
        // skips onPostExecute and so schedules nothing further.
        if (temporizador != null) temporizador.cancel();
        if (tarea != null) tarea.cancel(true);
        buscarViajeCurso bv = new buscarViajeCurso();
        tarea = bv.execute();
        miubicación1();
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // argument is never read, so a restart with a null intent runs the same steps.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (temporizador != null) temporizador.cancel();
        if (tarea != null) tarea.cancel(true);
        if (locationmanager != null) {
            locationmanager.removeUpdates(locationlistener);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service works only through
        // startService.
        return null;
    }

    private void leerenmemoria()
    {
        BufferedReader leerIdusuario;
        try {
            // Only the first line of idusuario.txt is used. If the file is missing, the exception
            // is only logged and idusuario keeps its previous value, which is null on a fresh
            // instance and then appears in the request URL as the text null.
            leerIdusuario = new BufferedReader(new InputStreamReader(openFileInput("idusuario.txt")));
            idusuario = leerIdusuario.readLine();
            leerIdusuario.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void leerenmemoriaCoor()
    {
        BufferedReader leerCoor;
        try {
            leerCoor = new BufferedReader(new InputStreamReader(openFileInput("memoCoordenadas.txt")));
            // The first line must hold at least four comma-separated values: start latitude, start
            // longitude, end latitude and end longitude. For "1.5,2.5,3.5,4.5", inilat becomes
            // "1.5" and finlan becomes "4.5". Only FileNotFoundException and IOException are
            // caught here.
            String [] b = leerCoor.readLine().split(",");
            inilat= b[0];
            inilan=b[1];
            finlat=b[2];
            finlan=b[3];
            leerCoor.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the trip-taken notification from the server's lat and lan, the currency and the fare.
     * The straight-line distance from the saved start point gives an arrival time at 3 minutes per
     * kilometre: 5 km gives 15.0 minutes, and 3.3333 km gives 9.9999, which is shown as "9.99".
     */
    private void notificacion(String latFin,String lonFin, String moneda,String tarifa){
        LatLng inicio = new LatLng(Double.parseDouble(inilat),Double.parseDouble(inilan));
        LatLng fin = new LatLng(Double.parseDouble(latFin),Double.parseDouble(lonFin));
        // computeDistanceBetween returns meters on the sphere, and dividing by 1000 gives
        // kilometres.
        double kilometros = SphericalUtil.computeDistanceBetween(inicio,fin)/1000;
        double tiempo = kilometros*3;
        String tiempo1 = String.valueOf(tiempo);
        // This keeps the first four characters by truncating, not rounding, so 15.0 stays "15.0".
        // A shorter string such as "0.0" is kept whole; the tarifa substrings below do the same.
        tiempo1=tiempo1.substring(0,Math.min(4,tiempo1.length()));


        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        String[] events = new String[2];


        // Sets a title for the Inbox in expanded layout
        inboxStyle.setBigContentTitle("Tiempo de llegada "+tiempo1+" min");
        inboxStyle.setBigContentTitle("Costo total "+tarifa.substring(0,Math.min(4,tarifa.length()))+" "+moneda);
        // Moves events into the expanded layout
        for (int i=0; i < events.length; i++) {
            inboxStyle.addLine(events[i]);
        }



        // The block runs only on the first successful lookup.
        if(mBuilder == null ) {
            // The expanded text repeats the truncated time and fare, so a tarifa of "12.50" is
            // shown as "12.5".
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notificacion_asho_blanco)
                    .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                    .setContentTitle("Asho app")
                    .setVibrate(pattern)
                    .setContentText("Tu solicitud ha sido tomada")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("El conductor ya se dirige hacia ti\nTiempo aproximado de llegada "+tiempo1.substring(0,Math.min(4,tiempo1.length()))+" min"+"\nCosto total del viaje "+tarifa.substring(0,Math.min(4,tarifa.length()))+" "+moneda));
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setAutoCancel(true);
            Intent notIntent = new Intent(this, TravelActivity1.class);
            PendingIntent contIntent = PendingIntent.getActivity(this, 0, notIntent, 0);
            mBuilder.setContentIntent(contIntent);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the fixed id 1234 means a later post with the same id would replace
            // this notification rather than add another.
            mNotificationManager.notify(1234, mBuilder.build());
            // ServicioCoordenadasConductor is started here and stopped in
            // notificacionConductorEnZona, so it runs while the rider waits for the driver.
            startService(new Intent(this,ServicioCoordenadasConductor.class));
        }

    }

    /**
     * Receives fixes from every provider registered in miubicación1. It records each fix in lat
     * and lan until distancia, written by buscarPosicionConductor, drops below 200 m, and then
     * unregisters itself.
     */
    LocationListener locationlistener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            if (distancia<200) {
                if(locationmanager != null){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On Android 6.0 and later, removeUpdates runs only when a location
                        // permission is granted. On older versions it runs directly.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            locationmanager.removeUpdates(locationlistener);
                        }
                    }else{
                        locationmanager.removeUpdates(locationlistener);
                    }
                }
            } else {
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

    /**
     * A null location, such as a provider with no last known fix, leaves lat and lan unchanged.
     */
    private void obtenerubicacion(Location location) {
        if (location != null) {
            lat = location.getLatitude();
            lan = location.getLongitude();

        }
    }
    /**
     * This is called from onStartCommand and again before every driver-position request, so
     * requestLocationUpdates is called with the same listener each time.
     */
    private void miubicación1()
    {
        locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS is preferred. When it is enabled, both GPS and network updates go to the same
        // listener, with a 0 ms and 0 m minimum, so every fix is delivered. With neither provider
        // enabled the service stops.
        if(!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If neither permission is granted on Android 6.0 or later, no fix is read and
                    // no updates are registered, while polling carries on without them.
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        // The last known fix is stored at once so lat and lan have a value before
                        // the first update arrives.
                        Location location = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        obtenerubicacion(location);
                        locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);
                    }
                }else{
                    Location location = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    obtenerubicacion(location);
                    locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);
                }
            } else {
                // stopSelf leads to onDestroy, which cancels the poll that onStartCommand has
                // already started.
                stopSelf();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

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
     * Announces that the driver is within 200 m and then ends tracking. It stops
     * ServicioCoordenadasConductor and this service, whose onDestroy cancels the timer and the
     * task and removes the location listener.
     */
    private void notificacionConductorEnZona(){
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notificacion_asho_blanco)
                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                .setContentTitle("Asho app")
                .setVibrate(pattern)
                .setContentText("El conductor ya está en tu zona");
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);
        Intent notIntent = new Intent( this,TravelActivity1.class);
        PendingIntent contIntent = PendingIntent.getActivity( this, 0, notIntent, 0 );
        mBuilder.setContentIntent(contIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1235 differs from the trip notification's 1234, so this notification is shown beside
        // it rather than replacing it.
        mNotificationManager.notify(1235, mBuilder.build());
        stopService(new Intent(this,ServicioCoordenadasConductor.class));
        stopSelf();
    }

    /**
     * Posted on every failed request in either polling stage. No content intent is set, so tapping
     * it opens nothing.
     */
    private void notificacionInternet(){
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notificacion_asho_blanco)
                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                .setContentTitle("Asho app")
                .setVibrate(patternInternet)
                .setContentText("Asho app no tiene acceso a internet");
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 111 makes each repeat replace the previous no-internet notification instead
        // of stacking new ones.
        mNotificationManager.notify(111, mBuilder.build());
    }

    /**
     * First polling stage, which asks the endpoint for a trip in progress for idusuario.
     * doInBackground returns "lat,lan,moneda,tarifa" when estado is "1", "no" for any other
     * estado, and "ii" for a non-200 status or a URL, I/O or JSON error. onPostExecute turns these
     * into a retry or the second stage.
     */
    private class buscarViajeCurso extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {

            String cadena = servidor+"asho/viajescurso/obtener_viajecurso_por_id_usuario.php?idusuario="+idusuario;
            URL url = null; // Url de donde queremos obtener información


            String devolver="";


            try {
                url= new URL(cadena);
                // setDefault replaces the process-wide Authenticator that HttpURLConnection asks
                // for credentials when the server challenges. Each request installs an equivalent
                // one.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication()
                    {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                // getResponseCode sends the request and waits for the status, so a network failure
                // surfaces here as an IOException and becomes "ii".
                int respuesta = urlConnection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if (respuesta == HttpURLConnection.HTTP_OK){


                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());  // preparo la cadena de entrada

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));  // la introduzco en un BufferedReader

                    JSONObject respuestaJSON;
                    String line;

                    // leo la respuesta del webservice en el StringBuilder
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    //Creo un JSONObject a partir del StringBuilder
                    respuestaJSON = new JSONObject(result.toString());

                    //obtengo el valor estado, que me indica si fue exitosa o fallida la comparacion
                    String resultJSON = respuestaJSON.getString("estado"); // estado es el nombre del campo en el JSON
                    if ("1".equals(resultJSON)) {
                        // The four values are joined with commas and split again in onPostExecute,
                        // so each must be free of commas for the positions to line up.
                        devolver = respuestaJSON.getJSONObject("viaje").getString("lat") + "," + respuestaJSON.getJSONObject("viaje").getString("lan") + "," + respuestaJSON.getJSONObject("viaje").getString("moneda")+","+respuestaJSON.getJSONObject("viaje").getString("tarifa");
                    } else {
                        devolver="no";
                    }
                    in.close();
                    reader.close();
                }else{
                    devolver = "ii";
                }
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                devolver="ii";

            } catch (IOException e) {
                e.printStackTrace();
                devolver="ii";
            } catch (JSONException e) {
                e.printStackTrace();
                devolver="ii";
            }





            return devolver;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, where the CountDownTimer needs a Looper. "no" means no trip
            // yet, so the request is retried after 10 seconds; the timer ticks every second, but
            // only onFinish acts.
            if (s.contentEquals("no")) {
                temporizador = new CountDownTimer(10000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        buscarViajeCurso p = new buscarViajeCurso();
                        tarea = p.execute();
                    }
                }.start();
            } else {
                if (s.contentEquals("ii")){
                    // A failed request shows the no-internet notice and retries after the same
                    // 10-second delay.
                    notificacionInternet();
                    temporizador = new CountDownTimer(10000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            buscarViajeCurso p = new buscarViajeCurso();
                            tarea = p.execute();
                        }
                    }.start();
                }else {
                    // A successful lookup is handled only once. From here on, polling moves to
                    // buscarPosicionConductor.
                    String[] partes = s.split(",");
                    // partes holds lat, lan, moneda and tarifa in that order, matching the string
                    // built in doInBackground.
                    notificacion(partes[0], partes[1], partes[2], partes[3]);
                    // ServicioViajeFinal is started at the same moment as driver tracking begins.
                    startService(new Intent(ServicioViaje.this, ServicioViajeFinal.class));
                    buscarPosicionConductor b = new buscarPosicionConductor();
                    // Storing the new task in tarea lets onStartCommand and onDestroy cancel the
                    // second stage too.
                    tarea = b.execute();
                    //--escribir memcancel
                    OutputStreamWriter archivoMemo;
                    try {
                        // With MODE_PRIVATE any earlier content is replaced by "no".
                        archivoMemo = new OutputStreamWriter(openFileOutput("posibleCancel.txt", MODE_PRIVATE));
                        archivoMemo.write("no");
                        archivoMemo.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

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
     * Same endpoint as buscarViajeCurso, but reads the driver's position and idconductor. It
     * returns "lat,lan,idconductor", "no" or "ii" under the same rules.
     */
    private class buscarPosicionConductor extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {

            String cadena = servidor+"asho/viajescurso/obtener_viajecurso_por_id_usuario.php?idusuario="+idusuario;
            URL url = null; // Url de donde queremos obtener información


            String devolver="";


            try {
                url= new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication()
                    {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int respuesta = urlConnection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if (respuesta == HttpURLConnection.HTTP_OK){


                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());  // preparo la cadena de entrada

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));  // la introduzco en un BufferedReader

                    JSONObject respuestaJSON;
                    String line;

                    // leo la respuesta del webservice en el StringBuilder
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    //Creo un JSONObject a partir del StringBuilder
                    respuestaJSON = new JSONObject(result.toString());

                    //obtengo el valor estado, que me indica si fue exitosa o fallida la comparacion
                    String resultJSON = respuestaJSON.getString("estado"); // estado es el nombre del campo en el JSON
                    if ("1".equals(resultJSON)) {
                        // After the split in onPostExecute, idconductor lands at index 2.
                        devolver = respuestaJSON.getJSONObject("viaje").getString("lat") + "," + respuestaJSON.getJSONObject("viaje").getString("lan") + "," + respuestaJSON.getJSONObject("viaje").getString("idconductor");
                    } else {
                        devolver="no";
                    }
                    in.close();
                    reader.close();
                }else{
                    devolver = "ii";
                }
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                devolver="ii";

            } catch (IOException e) {
                e.printStackTrace();
                devolver="ii";
            } catch (JSONException e) {
                e.printStackTrace();
                devolver="ii";
            }





            return devolver;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before each request. The location listener is registered
            // again and inilat and inilan are re-read, so a changed memoCoordenadas.txt is used in
            // the next distance check.
            miubicación1();
            leerenmemoriaCoor();

        }

        @Override
        protected void onPostExecute(String s) {
            if (s.contentEquals("no")) {
                // When no trip is reported, the driver position is requested again after 2
                // seconds, sooner than the 10 seconds of the first stage.
                temporizador = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        buscarPosicionConductor p = new buscarPosicionConductor();
                        tarea = p.execute();
                    }
                }.start();
            } else {
                if (s.contentEquals("ii")){
                    notificacionInternet();
                    // After a failure the retry waits 10 seconds, and the no-internet notification
                    // is posted both now and when the wait ends.
                    temporizador = new CountDownTimer(10000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            notificacionInternet();
                            buscarPosicionConductor p = new buscarPosicionConductor();
                            tarea = p.execute();

                        }
                    }.start();
                }else {
                    String[] partes = s.split(",");
                //escribir idconductor
                    OutputStreamWriter salida;
                    try{
                        // With MODE_PRIVATE the file is overwritten on every poll with
                        // the latest idconductor.
                        salida = new OutputStreamWriter(openFileOutput("idconductorPendiente.txt", MODE_PRIVATE));
                        // partes[2] is idconductor. Only that value is saved, while the
                        // coordinates are used just below.
                        salida.write(partes[2]);
                        salida.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    double latCond = Double.parseDouble(partes[0]);
                    double lonCond = Double.parseDouble(partes[1]);
                    // The distance is measured from the saved start point, not from the device fix
                    // kept in lat and lan.
                    LatLng yo = new LatLng(Double.parseDouble(inilat), Double.parseDouble(inilan));
                    LatLng cond = new LatLng(latCond, lonCond);
                    // Stored in the field that the location listener checks.
                    distancia = SphericalUtil.computeDistanceBetween(yo, cond);
                    // A driver 150 m from the start point ends tracking through
                    // notificacionConductorEnZona, while one 250 m away schedules another poll in
                    // 2 seconds.
                    if (distancia < 200) {

                        notificacionConductorEnZona();

                    } else {
                        temporizador = new CountDownTimer(2000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                buscarPosicionConductor p = new buscarPosicionConductor();
                                tarea = p.execute();
                            }
                        }.start();
                    }
                }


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
