/*
 * A started Android service that tracks the device position and keeps polling a web server for
 * position lists in one zone, saving each reply in the local Misconductores table. On start it
 * reads the zone id from zona.txt. If that file is missing, it downloads every zone, picks the
 * nearest one within 20 km and uses that id. Each request is an AsyncTask whose onPostExecute
 * starts a 10 s CountDownTimer, and the timer launches the next task. The shared temporizador and
 * tarea fields always hold the newest link of that chain. A reply of "ii" raises a no-internet
 * notification before the retry, and a reply of "no" retries silently.
 */
package com.almelia.labrada.asho;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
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
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicioDisponibles extends Service {
    /**
     * Current device coordinates. They start at 0.0 and change only when a non-null Location
     * arrives, so escogerZona measures from 0,0 until the first fix.
     */
    double lat=0.0;
    double lan=0.0;
    LocationManager locationmanager;
    /**
     * Zone id placed in the buscarDisponibles query string. It comes from the first field of
     * zona.txt or from escogerZona.
     */
    String idzona;
    /**
     * Filled by leerenmemoria from idusuario.txt. It stays null if that file cannot be read.
     */
    String idusuario;
    /**
     * Reopened through BaseDatosConductores before each use and closed afterwards, so it is not
     * kept open between polls.
     */
    SQLiteDatabase bdConductores;
    /**
     * Base URL and HTTP credentials loaded from string resources. The credentials are handed to
     * the default Authenticator on every request.
     */
    String servidor;
    String usuario;
    String contraseña;
    /**
     * Only notificacionInternet assigns this; notificacion builds its own local builder.
     */
    NotificationCompat.Builder mBuilder;
    // The pending 10 s wait and the last request of the polling chain, cancelled when the service
    // starts again or is destroyed.
    CountDownTimer temporizador;
    AsyncTask<String,Void,String[]> tarea;
    /**
     * Vibration timing in milliseconds, alternating off and on: no delay, 1000 on, 100 off, 1000
     * on.
     */
    private long[] pattern = {0, 1000, 100, 1000};

    /**
     * Loads the server settings, starts location updates and reads the user id. It does not start
     * polling; onStartCommand does that.
     */
    public void onCreate(){
        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);
        miubicación1();
        leerenmemoria();
    }

    /**
     * Runs on every start request. It reloads settings and location, then replaces any running
     * poll chain with a new one. START_STICKY asks the system to recreate the service if it is
     * killed.
     */
    public int onStartCommand(Intent intent, int flag,int idProceso){
        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);
        leerenmemoria();
        miubicación1();
        // The old chain must be stopped first. Otherwise each extra start would leave another
        // self-rescheduling chain polling in parallel.
        if (temporizador!=null) temporizador.cancel();
        if (tarea!=null) tarea.cancel(true);
        leerenmemoriaZona();
        return START_STICKY;
    }

    /**
     * Stops the poll chain, empties the local table and detaches the location listener.
     */
    public void onDestroy(){
        if (temporizador!=null) temporizador.cancel();
        if (tarea!=null) tarea.cancel(true);
        try {
            BaseDatosConductores baseDatos=new BaseDatosConductores(ServicioDisponibles.this,"BaseDatosConductores",null,1);
            bdConductores=baseDatos.getWritableDatabase();
        }catch (Exception e){

        }
        // A null where-clause deletes every row, so no saved position outlives the service.
        bdConductores.delete("Misconductores",null,null);
        bdConductores.close();
        if (locationmanager!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // removeUpdates is called under the same runtime-permission test that guarded
                // requestLocationUpdates.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationmanager.removeUpdates(locationlistener);
                }
            } else {
                locationmanager.removeUpdates(locationlistener);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    /**
     * Downloads the full zone list so escogerZona can choose a zone when zona.txt is absent. It
     * returns five parallel strings: id, lat, lan, tarifa and moneda.
     */
    private class checarZona extends AsyncTask<String,Void,String[]>{
        @Override
        protected String[] doInBackground(String... params) {
            String cadena = servidor+"asho/zonas/zonas_obtener.php";
            String[] latlon=new String[5];
            try{
                URL url = new URL(cadena);
                // setDefault is process-wide, so each request replaces the default Authenticator
                // for the whole app with these credentials.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta= con.getResponseCode();
                StringBuilder result=new StringBuilder();
                // Only HTTP 200 is parsed; any other status maps to the "ii" marker.
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    InputStream in=new BufferedInputStream(con.getInputStream());
                    BufferedReader reader= new BufferedReader(new InputStreamReader(in));

                    String line;
                    while ((line= reader.readLine()) != null){
                        result.append(line);
                    }
                    //VERIFICAR LA RESPUESTA PARA LOS VALORES JSON
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    // estado "1" means success. Any other value yields the "no" marker.
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        // Starting from empty strings, not null, keeps the appended text from
                        // beginning with "null".
                        latlon[0]="";
                        latlon[1]="";
                        latlon[2]="";
                        latlon[3]="";
                        latlon[4]="";
                        JSONArray gpsposJSON=respuestaJSON.getJSONArray("zonas");
                        for (int i=0;i<gpsposJSON.length();i++){
                            // Each field ends with ",," so the five strings stay index-aligned.
                            // For example, ids 3 and 7 give "3,,7,,", and split(",,") turns that
                            // into [3, 7] because trailing empty strings are dropped.
                            latlon[0]=latlon[0]+gpsposJSON.getJSONObject(i).getString("idzona")+",,";
                            latlon[1]=latlon[1]+gpsposJSON.getJSONObject(i).getString("lat")+",,";
                            latlon[2]=latlon[2]+gpsposJSON.getJSONObject(i).getString("lan")+",,";
                            latlon[3]=latlon[3]+gpsposJSON.getJSONObject(i).getString("tarifa")+",,";
                            latlon[4]=latlon[4]+gpsposJSON.getJSONObject(i).getString("moneda")+",,";
                        }
                    }else{
                        // Only s[0] is checked by onPostExecute, so index 4 can stay null here.
                        latlon[3]="no";
                        latlon[2]="no";
                        latlon[1]="no";
                        latlon[0]="no";
                    }
                    in.close();
                    reader.close();
                }else{
                    latlon[3]="ii";
                    latlon[2]="ii";
                    latlon[1]="ii";
                    latlon[0]="ii";
                }
                con.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                latlon[3]="ii";
                latlon[2]="ii";
                latlon[1]="ii";
                latlon[0]="ii";
            }
            catch (IOException e){
                e.printStackTrace();
                latlon[3]="ii";
                latlon[2]="ii";
                latlon[1]="ii";
                latlon[0]="ii";

            }catch (JSONException e){
                e.printStackTrace();
                latlon[3]="ii";
                latlon[2]="ii";
                latlon[1]="ii";
                latlon[0]="ii";
            }
            return latlon;
        }
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request and refreshes the user id and location,
            // so lat and lan are as current as possible for escogerZona.
            leerenmemoria();
            miubicación1();
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(String[] s) {
            // The marker in s[0] picks the path. "no" retries after 10 s, "ii" notifies and then
            // retries, and anything else is treated as zone data.
            if (s[0].contentEquals("no")){
                // The one-second ticks are ignored, so the timer serves only as a 10 s delay
                // before the next request.
                temporizador=new CountDownTimer(10000,1000){
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        checarZona cz=new checarZona();
                        // Storing the new task in tarea lets onStartCommand and onDestroy cancel
                        // it.
                        tarea=cz.execute();
                    }
                }.start();
            }else if (s[0].contentEquals("ii")){
                temporizador=new CountDownTimer(10000,1000){
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        notificacionInternet();
                        checarZona cz=new checarZona();
                        tarea=cz.execute();
                    }
                }.start();

            }else{
                // Splitting the five strings gives parallel arrays, so index i in each array
                // describes the same zone.
                String[] idzon = s[0].split(",,");
                String[] latt = s[1].split(",,");
                String[] lann = s[2].split(",,");
                String[] tarif = s[3].split(",,");
                String[] monedas = s[4].split(",,");
                ArrayList idzona=new ArrayList();
                ArrayList<Double>lati=new ArrayList<>();
                ArrayList<Double> lani=new ArrayList<>();
                ArrayList tarifa=new ArrayList();
                ArrayList moned=new ArrayList();
                for (int i=0;i<idzon.length;i++){
                    idzona.add(i,idzon[i]);
                    // Coordinates arrive as text and are parsed to doubles for the distance
                    // calculation.
                    lati.add(i,Double.parseDouble(latt[i]));
                    lani.add(i,Double.parseDouble(lann[i]));
                    tarifa.add(i,tarif[i]);
                    moned.add(i,monedas[i]);
                }
                escogerZona(lati,lani,idzona,tarifa,moned);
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
     * Reads the zone id as the text before the first comma on the first line of zona.txt; for
     * example, "12,Centro" gives "12". With that id it starts polling at once. If the file cannot
     * be read, it fetches the zone list instead, so a zone gets chosen.
     */
    private void leerenmemoriaZona(){
        try {
            BufferedReader leerZona = new BufferedReader(new InputStreamReader(openFileInput("zona.txt")));
            idzona = leerZona.readLine().split(",")[0];
            buscarDisponibles bb=new buscarDisponibles();
            tarea=bb.execute();
            leerZona.close();
        } catch (FileNotFoundException e) {
            checarZona cz=new checarZona();
            tarea=cz.execute();
            e.printStackTrace();
        } catch (IOException e) {
            checarZona cz=new checarZona();
            tarea=cz.execute();
            e.printStackTrace();
        }
    }
    /**
     * Fetches the position lists for idzona and stores each successful reply. Every outcome,
     * including success, schedules the next request 10 s later, so it keeps polling until
     * cancelled.
     */
    private class buscarDisponibles extends AsyncTask<String,Void,String[]>{
        @Override
        protected String[] doInBackground(String... params) {

            String cadena = servidor+"asho/disponibles/obtener_disponibles_zona.php?idzona="+idzona;
            // Two strings are returned: all latitudes and all longitudes.
            String[] latlon=new String[2];
            try{
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                int respuesta= con.getResponseCode();
                StringBuilder result=new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    InputStream in=new BufferedInputStream(con.getInputStream());
                    BufferedReader reader= new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line= reader.readLine()) != null){
                        result.append(line);
                    }
                    //VERIFICAR LA RESPUESTA PARA LOS VALORES JSON
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    if ("1".equals(respuestaJSON.getString("estado"))){
                        latlon[1]="";
                        latlon[0]="";
                        JSONArray gpsposJSON=respuestaJSON.getJSONArray("zonas");
                        for (int i=0;i<gpsposJSON.length();i++){
                            // Values are joined with a single comma; two entries give lat
                            // "1.5,2.5," for example.
                            latlon[0]=latlon[0]+gpsposJSON.getJSONObject(i).getString("lat")+",";
                            latlon[1]=latlon[1]+gpsposJSON.getJSONObject(i).getString("lan")+",";
                        }
                    }else{
                        latlon[1]="no";
                        latlon[0]="no";
                    }
                    in.close();
                    reader.close();
                }else{
                    latlon[1]="ii";
                    latlon[0]="ii";
                }
                con.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                latlon[1]="ii";
                latlon[0]="ii";
            }
            catch (IOException e){
                e.printStackTrace();
                latlon[1]="ii";
                latlon[0]="ii";

            }catch (JSONException e){
                e.printStackTrace();
                latlon[1]="ii";
                latlon[0]="ii";
            }
            return latlon;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(String[] s) {
            // The same marker scheme applies as in checarZona: "no" retries silently and "ii"
            // notifies before retrying.
            if (s[0].contentEquals("no")){
                temporizador=new CountDownTimer(10000,1000){
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        buscarDisponibles cz=new buscarDisponibles();
                        tarea=cz.execute();
                    }
                }.start();
            }else if (s[0].contentEquals("ii")){
                temporizador=new CountDownTimer(10000,1000){
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        notificacionInternet();
                        buscarDisponibles cz=new buscarDisponibles();
                        tarea=cz.execute();
                    }
                }.start();
            }else{
                // An open failure is swallowed, leaving bdConductores as it was; the insert below
                // then fails inside its own try.
                try{
                    BaseDatosConductores baseDatos=new BaseDatosConductores(ServicioDisponibles.this,"BaseDatosConductores",null,1);
                    bdConductores=baseDatos.getWritableDatabase();
                }catch (Exception e){

                }

                try{
                    // Each poll adds one row whose lat and lan hold the whole comma-joined lists,
                    // not one row per position.
                    bdConductores.execSQL("INSERT INTO Misconductores (lat,lan) VALUES (?,?)", new Object[]{s[0], s[1]});
                    // Closing right after the insert matches the open-per-use pattern used
                    // throughout.
                    bdConductores.close();
                }catch (Exception e){

                }
                // Success also schedules the next poll, so the loop repeats every 10 s after each
                // reply.
                temporizador=new CountDownTimer(10000,1000){
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        buscarDisponibles cz=new buscarDisponibles();
                        tarea=cz.execute();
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

    // Picks the nearest zone if it lies within 20 km, otherwise notifies that no zone is available.
    private void escogerZona(ArrayList<Double> latt,ArrayList<Double> lann,ArrayList idz,ArrayList tar,ArrayList mon){
        // zonaFinal stays empty only if no index matches the minimum distance.
        String zonaFinal="";
        LatLng inicio=new LatLng(lat,lan);
        // distancia is sorted to find the minimum. distanciacomienzo is filled in the original
        // order so that minimum can be traced back to its zone index.
        double distancia[]=new double[latt.size()];
        double distanciacomienzo[]=new double[latt.size()];

        for(int i=0;i<latt.size();i++){
            LatLng zona=new LatLng(latt.get(i),lann.get(i));
            // computeDistanceBetween gives metres along the sphere.
            distancia[i]= SphericalUtil.computeDistanceBetween(inicio,zona);
        }
        // Ascending sort, so distancia[0] is the smallest distance.
        Arrays.sort(distancia);
        // 20000 metres is the 20 km limit.
        if (distancia[0]<20000){
            for(int i=0;i<latt.size();i++){
                LatLng zona=new LatLng(latt.get(i),lann.get(i));
                distanciacomienzo[i]= SphericalUtil.computeDistanceBetween(inicio,zona);
                // Distances are recomputed from the same inputs, so the matching string marks the
                // nearest zone. For example, distances 5200, 1800 and 30000 match at index 1,
                // which picks idz.get(1). If zones tie, the last one wins.
                if (String.valueOf(distanciacomienzo[i]).contentEquals(String.valueOf(distancia[0]))){
                    zonaFinal=idz.get(i).toString();
                }
            }
            // The chosen id lives only in this field; this method does not write zona.txt.
            idzona=zonaFinal;
            buscarDisponibles bd=new buscarDisponibles();
            tarea=bd.execute();
        }else{
            notificacion();
        }
    }

    /**
     * getLastKnownLocation can return null, and in that case the previous coordinates are kept.
     */
    private void obtenerubicacion(Location location){
        if (location!=null){
            lat=location.getLatitude();
            lan=location.getLongitude();
        }
    }

    /**
     * Only onLocationChanged acts; the provider status callbacks are left empty.
     */
    LocationListener locationlistener=new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            obtenerubicacion(location);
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
     * Starts location updates: GPS and network together when GPS is enabled, otherwise network
     * only; with neither enabled the service stops. The last known location is applied first so
     * lat and lan are set before the first update arrives.
     */
    private void miubicación1(){
        locationmanager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean gps=locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean internet=locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With GPS off, the network provider is used alone if it is enabled.
        if (!gps){
            if (internet){
                // From API 23 the permission is checked at runtime. Without fine or coarse
                // permission, no updates are requested and lat and lan keep their values.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION)
                            ==PackageManager.PERMISSION_GRANTED||ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            ==PackageManager.PERMISSION_GRANTED){
                        Location location=locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        obtenerubicacion(location);
                        // A minimum time and distance of 0 ask for updates as often as the
                        // provider sends them.
                        locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,locationlistener);
                    }
                }else{
                    Location location=locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    obtenerubicacion(location);
                    locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,locationlistener);
                }
            }else{
                // The callers' remaining steps still run after this returns; onStartCommand will
                // still go on to start the polling chain.
                stopSelf();
            }
        }else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED||ActivityCompat.checkSelfPermission(getApplicationContext(),android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        ==PackageManager.PERMISSION_GRANTED){
                    Location location=locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    obtenerubicacion(location);
                    // Both providers feed the same listener, so whichever reports last sets lat
                    // and lan.
                    locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,locationlistener);
                    locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,locationlistener);
                }
            }else{
                Location location=locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                obtenerubicacion(location);
                locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,locationlistener);
                locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,locationlistener);
            }
        }
    }

    /**
     * Shown when no zone lies within 20 km. Tapping it opens InicioActivity, and the service then
     * stops because there is no zone to poll.
     */
    private void notificacion(){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notificacion_asho_blanco)
                        .setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                        .setContentTitle("Asho app")
                        .setVibrate(pattern)
                        .setContentText("Lo sentimos, tu zona no está disponible");
        // Reposting with the same id updates the notification without vibrating again.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);
        Intent notIntent = new Intent(this, InicioActivity.class);
        PendingIntent contIntent = PendingIntent.getActivity(this, 0, notIntent, 0);
        mBuilder.setContentIntent(contIntent);
        NotificationManager mNotificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id replaces any earlier copy of this notice instead of stacking a new one.
        mNotificationManager.notify(1238, mBuilder.build());
        stopSelf();
    }
    /**
     * Shown before each retry that follows an "ii" result. Unlike notificacion, it has no tap
     * action and does not stop the service.
     */
    private void notificacionInternet(){
        mBuilder=
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notificacion_asho_blanco)
                        .setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                        .setContentTitle("Asho app")
                        .setVibrate(pattern)
                        .setContentText("Asho app no tiene acceso a internet");
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id differs from notificacion's 1238, so both notices can be shown at once.
        mNotificationManager.notify(111, mBuilder.build());
    }


    /**
     * Reads only the first line of idusuario.txt. On a read error, idusuario keeps its previous
     * value.
     */
    private void leerenmemoria(){
        try {
            BufferedReader leerIdusuario = new BufferedReader(new InputStreamReader(openFileInput("idusuario.txt")));
            idusuario = leerIdusuario.readLine();
            leerIdusuario.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
