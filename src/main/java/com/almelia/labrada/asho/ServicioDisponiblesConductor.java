/*
 * Registers this driver as available with a server, keeps the record's position current, and
 * removes the record when the service ends. onCreate and onStartCommand load the server base
 * address and credentials from resources, start location updates and read the driver id from local
 * storage. The location listener writes the shared lat and lan fields, which the background
 * requests read when they send a position. Each AsyncTask schedules the next step from
 * onPostExecute, directly or through a 10 s CountDownTimer, so only one request in the chain is in
 * flight at a time. The temporizador and tarea fields hold the latest timer and task so that a
 * restart or destroy can cut the chain.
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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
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

/**
 * Keeps this driver listed as available on the server. It reads the zone from zona.txt or picks
 * the nearest zone from the server. buscarDisponible then checks for an existing record.
 * insertarDisponible creates one if none exists, and actualizarDisponible resends the position about
 * every 10 s after each success. When the service is destroyed, the record is deleted.
 */
public class ServicioDisponiblesConductor extends Service {

    /**
     * Last known position. Both stay 0.0 until a fix arrives. obtenerubicacion writes them on the
     * main thread, and escogerZona and the insert and update requests read them.
     */
    double lat = 0.0, lan= 0.0;

    /**
     * Reassigned on every call to miubicación1. onDestroy uses it to remove the listener.
     */
    LocationManager locationmanager;
    /**
     * Vibration pattern passed to setVibrate: no initial delay, vibrate 1000 ms, pause 100 ms,
     * then vibrate 1000 ms.
     */
    private long[] pattern = {0,1000,100,1000};
    /**
     * idusuario comes from idusuario.txt and idzona from zona.txt or escogerZona. servidor is
     * joined directly to relative paths, so the resource string must supply any separating slash.
     */
    String idusuario,idzona,servidor,usuario, contraseña;
    /**
     * Only notificacionInternet sets this field, and it rebuilds it on every call.
     */
    NotificationCompat.Builder mBuilder;
    // The pending 10 s wait and the last request of the update chain, cancelled when the service
    // starts again or is destroyed.
    CountDownTimer temporizador;
    AsyncTask tarea;
    /**
     * Only onLocationChanged acts. Provider status and enable or disable events are ignored, so
     * turning GPS off after start does not stop the service.
     */
    LocationListener locationlistener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc){
            // Null fixes are ignored inside obtenerubicacion, so this never clears a known
            // position.
            obtenerubicacion(loc);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras){

        }

        @Override
        public void onProviderEnabled(String provider){

        }

        @Override
        public void onProviderDisabled(String provider){

        }
    };
    @Override
    public void onCreate() {
        // Loaded before any task runs, because every doInBackground reads servidor, usuario and
        // contraseña.
        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);

        // Location is requested before the id is read, so a last known fix may already be in lat
        // and lan when the first request goes out.
        miubicación1();
        leerenmemoria();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int idProceso) {

        // Read again on each start, so a start that arrives without a fresh onCreate still has
        // current values.
        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);

        // Refreshes idusuario so that a changed file takes effect on the next start.
        leerenmemoria();

        miubicación1();
        // Cancelling both the pending wait and the running task stops the previous chain. A
        // cancelled timer never reaches onFinish, and a task cancelled with cancel(true) gets
        // onCancelled instead of onPostExecute. Without this, two chains would run side by side.
        if (temporizador!=null) temporizador.cancel();
        if (tarea!=null) tarea.cancel(true);
        // Starts a new chain, either with the stored zone or with a zone lookup.
        leerenmemoriaZona();
        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again, possibly with a null intent. The intent is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        // The update chain is stopped before the delete is sent, so no later request re-sends the
        // position for a record being removed.
        if (temporizador!=null) temporizador.cancel();
        if (tarea!=null) tarea.cancel(true);
        // The delete runs after destruction has begun. Its retries use their own timers, which are
        // not stored in temporizador.
        borrarDisponible b = new borrarDisponible();
        b.execute();
        if(locationmanager!=null) {
            // Before API 23, permissions are granted at install, so removal needs no check. From
            // API 23 on, removal mirrors the permission check used when registering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ActivityCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_FINE_LOCATION ) ==
                        PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(
                                this, Manifest.permission.ACCESS_COARSE_LOCATION ) ==
                                PackageManager.PERMISSION_GRANTED) {

                    locationmanager.removeUpdates(locationlistener);
                }
            }else{
                locationmanager.removeUpdates(locationlistener);
            }
        }

    }

    /**
     * A stored zone skips the server lookup. A missing or unreadable file falls back to choosing
     * the nearest zone.
     */
    private void leerenmemoriaZona() {
        try
        {
            BufferedReader fin =
                    new BufferedReader( new InputStreamReader( openFileInput("zona.txt") ) );
            // Only the first line is read, and the text before its first comma is the zone id. For
            // example, "4,abc" gives idzona "4".
            String[] datos = fin.readLine().split(",");
            idzona=datos[0];
            buscarDisponible iv = new buscarDisponible();
            // The line is already in memory, so closing the reader after starting the task does
            // not affect the request.
            tarea=iv.execute();
            fin.close();
        }
        catch (FileNotFoundException e) {
            // No zona.txt: fetch the zone list and pick the closest one.
            checarZona iv = new checarZona();
            tarea=iv.execute();
            e.printStackTrace();
        }
        catch (IOException e) {
            checarZona iv = new checarZona();
            tarea=iv.execute();
            e.printStackTrace();
        }
    }
    /**
     * Fetches every zone with a GET. It returns five index-aligned strings for id, lat, lan,
     * tarifa and moneda, with each value followed by ",,". Slot 0 holds "no" or "ii" instead when
     * there is no result or on failure.
     */
    private class checarZona extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {

            // No query parameters are sent, so the server returns the full zone list.
            String cadena = servidor+"asho/zonas/zonas_obtener.php";
            String[] latlon = new String[5];


            try{
                URL url = new URL(cadena);
                // setDefault is process-wide. Each task installs the same credentials again before
                // connecting, and they are answered only if the server asks for authentication.
                Authenticator.setDefault (new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication (usuario,
                                contraseña.toCharArray());
                    }
                });
                //1
                HttpURLConnection connection=(HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                //2
                int respuesta=connection.getResponseCode();
                StringBuilder result= new StringBuilder();
                String line = "";
                // Any status other than 200 is treated like a network failure and marked "ii".
                if(respuesta==HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    //Preparo el flujo de datos para leer
                    BufferedReader reader= new BufferedReader(new InputStreamReader(in));
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    //3
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    //4
                    String resultJSON=respuestaJSON.getString("estado");
                    //5
                    if( "1".equals(resultJSON) ){        //hay algún resultado
                        // Slots start as "" because += on a null String would produce text
                        // beginning with "null".
                        latlon[4]="";
                        latlon[3]="";
                        latlon[2]="";
                        latlon[1]="";
                        latlon[0]="";
                        JSONArray gpsposJSON = respuestaJSON.getJSONArray("zonas");
                        // For two zones with ids 3 and 7, latlon[0] ends as "3,,7,,". The other
                        // slots grow in the same order, so index i refers to the same zone in
                        // every slot.
                        for(int i=0; i < gpsposJSON.length(); i++){
                            latlon[0]+=gpsposJSON.getJSONObject(i).getString("idzona") + ",," ;
                            latlon[1]+=gpsposJSON.getJSONObject(i).getString("lat") + ",," ;
                            latlon[2]+=gpsposJSON.getJSONObject(i).getString("lan") + ",," ;
                            latlon[3]+=gpsposJSON.getJSONObject(i).getString("tarifa") + ",," ;
                            latlon[4]+=gpsposJSON.getJSONObject(i).getString("moneda") + ",," ;
                        }
                    } else {	// no hay ninguna conexion con esos datos
                        // Any estado other than "1" lands here. onPostExecute looks only at
                        // latlon[0] in this case.
                        latlon[3]="no";
                        latlon[2]="no";
                        latlon[1]="no";
                        latlon[0]="no";
                    }
                    in.close();
                    reader.close();
                } else{
                    // "ii" marks an HTTP error status, and the catch blocks below use the same
                    // marker for URL, I/O and JSON failures.
                    latlon[3]="ii";
                    latlon[2]="ii";
                    latlon[1]="ii";
                    latlon[0]="ii";
                }
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                latlon[3]="ii";
                latlon[2]="ii";
                latlon[1]="ii";
                latlon[0]="ii";
            } catch (IOException e) {
                e.printStackTrace();
                latlon[3]="ii";
                latlon[2]="ii";
                latlon[1]="ii";
                latlon[0]="ii";
            } catch (JSONException e) {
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
            // Runs on the main thread before the request. It refreshes the id and the location
            // registration so that escogerZona compares against a current position.
            leerenmemoria();
            miubicación1();
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(String[] latlon) {
            // No zones: ask again after 10 s without notifying. A failure ("ii") shows the
            // no-internet notification first, then asks again.
            if(latlon[0].contentEquals("no")){
                temporizador=new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        checarZona cz = new checarZona();
                        tarea=cz.execute();
                    }
                }.start();
            }else if(latlon[0].contentEquals("ii")){

                temporizador=new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        notificacionInternet();
                        checarZona cz = new checarZona();
                        tarea=cz.execute();
                    }
                }.start();
            }else{
                // split drops trailing empty strings, so "3,,7,," becomes ["3","7"], one entry per
                // zone.
                String[] idzon = latlon[0].split(",,");
                String[] latt = latlon[1].split(",,");
                String[] lann = latlon[2].split(",,");
                String[] tarif = latlon[3].split(",,");
                String[] monedas = latlon[4].split(",,");
                // This local list shadows the idzona field. The field is set later, in
                // escogerZona.
                ArrayList idzona = new ArrayList();
                ArrayList<Double> lati = new ArrayList<>();
                ArrayList<Double> lani = new ArrayList<>();
                ArrayList tarifa = new ArrayList();
                ArrayList moned = new ArrayList();

                for(int i=0;i<idzon.length;i++){
                    idzona.add(i,idzon[i]);
                    // parseDouble throws NumberFormatException on text that is not a number.
                    lati.add(i,Double.parseDouble(latt[i]));
                    lani.add(i,Double.parseDouble(lann[i]));
                    tarifa.add(i,tarif[i]);
                    moned.add(i,monedas[i]);
                }
                // Runs on the main thread, so escogerZona can start the next task and show
                // notifications directly.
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
     * Picks the zone nearest to the current position and continues the chain with it. The five
     * lists must be index-aligned, and only latt, lann and idz are read here.
     */
    private void escogerZona(ArrayList<Double> latt, ArrayList<Double> lann, ArrayList idz, ArrayList tar, ArrayList mon) {
        double[] distancia,distanciacomienzo;
        int i;
        String idzonafinal="";
        // Uses the shared fields, which are (0,0) if no fix has arrived yet.
        LatLng inicio = new LatLng(lat,lan);
        distancia=new double[latt.size()];
        distanciacomienzo=new double[latt.size()];
        for(i=0;i<latt.size();i++){
            LatLng zona = new LatLng(latt.get(i),lann.get(i));
            // SphericalUtil gives the great-circle distance in meters.
            distancia[i]= SphericalUtil.computeDistanceBetween(inicio,zona);


        }
        // Sorting puts the smallest distance at index 0 but loses which zone it belonged to. The
        // second loop below recovers the index.
        Arrays.sort(distancia);
        // The nearest zone must be under 20000 m. Otherwise the zone is unavailable and the
        // service stops through notificacion.
        if(distancia[0]<20000){//20km
            // la zona elegida es la que está a la distancia mínima
            for(i=0;i<latt.size();i++){
                LatLng zona = new LatLng(latt.get(i),lann.get(i));
                // The same computation on the same inputs gives the same double, so the string
                // forms match for the nearest zone. With sorted distances [5000, 25000] from the
                // unsorted [25000, 5000], index 1 matches. If several zones tie, the last matching
                // index wins.
                distanciacomienzo[i]= SphericalUtil.computeDistanceBetween(inicio,zona);
                if(String.valueOf(distanciacomienzo[i]).contentEquals(String.valueOf(distancia[0])))
                {
                    idzonafinal=idz.get(i).toString();
                }
            }


            // Sets the field that insertarDisponible sends as the zone.
            idzona = idzonafinal;

            buscarDisponible iv = new buscarDisponible();
            tarea=iv.execute();

        }else{
            // Shows the zone-unavailable notification, which also stops the service.
            notificacion();
        }
    }
    /**
     * POSTs the driver id to remove the record. Only estado "1" ("si") stops the service. Estado
     * "2", any other estado (msj stays ""), and "ii" all post the notification and resend
     * after 10 s.
     */
    private class borrarDisponible extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The request body is JSON with only idconductor.
            String cadena = servidor+"asho/disponibles/borrar_disponible.php";
            String msj="";

            try{
                URL url = new URL(cadena);
                Authenticator.setDefault (new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication (usuario,
                                contraseña.toCharArray());
                    }
                });
                //1
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                //2
                conn.setDoInput(true);
                // Enabling output makes HttpURLConnection send a POST with the body written below.
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                // The connection is opened first. getOutputStream then sends the body on it.
                conn.connect();

                //3 objeto JSON con los parametros
                JSONObject JSONparam=new JSONObject();
                JSONparam.put("idconductor",idusuario);

                //4 Envio los parametros mediante un output
                OutputStream os=conn.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                //5
                int respuesta=conn.getResponseCode();
                StringBuilder result= new StringBuilder();
                String line = "";
                //6
                if(respuesta==HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    //7
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    //8
                    String resultJSON=respuestaJSON.getString("estado");
                    // Estado "2" maps to "no". Any other value leaves msj as "", which
                    // onPostExecute handles like "no".
                    if( "1".equals(resultJSON)){
                        msj="si";
                    }else if ("2".equals(resultJSON)){
                        msj="no";
                    }
                    reader.close();
                }else{

                    msj="ii";
                }
                conn.disconnect();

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
        }
        @Override
        protected void onPostExecute(String d) {
            // Only a confirmed delete ends the service. Every other outcome keeps retrying every
            // 10 s.
            if(d.contentEquals("si")){
                stopSelf();
            }else if(d.contentEquals("ii")){
                notificacionInternet();
                // This retry timer is not stored in temporizador, so it is not cut by the cancel
                // calls in onStartCommand or onDestroy.
                new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        borrarDisponible a = new borrarDisponible();
                        a.execute();
                    }
                }.start();
            }else{
                notificacionInternet();
                new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        borrarDisponible a = new borrarDisponible();
                        a.execute();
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
     * Sends the current position for an existing record. The body has idconductor, lat and lan but
     * no zone, so the record keeps the zone it was inserted with.
     */
    private class actualizarDisponible extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/disponibles/actualizar_disponible.php";
            String msj="";

            try{
                URL url = new URL(cadena);
                Authenticator.setDefault (new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication (usuario,
                                contraseña.toCharArray());
                    }
                });
                //1
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                //2
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.connect();

                //3 objeto JSON con los parametros
                JSONObject JSONparam=new JSONObject();
                JSONparam.put("idconductor",idusuario);

                // String.valueOf turns a double into text such as "0.0". Before the first fix, 0.0
                // is sent for both values.
                JSONparam.put("lat",String.valueOf(lat));
                JSONparam.put("lan",String.valueOf(lan));
                //4 Envio los parametros mediante un output
                OutputStream os=conn.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                //5
                int respuesta=conn.getResponseCode();
                StringBuilder result= new StringBuilder();
                String line = "";
                //6
                if(respuesta==HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    //7
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    //8
                    String resultJSON=respuestaJSON.getString("estado");
                    // Any estado other than "1" counts as "no", and onPostExecute treats "no" like
                    // a failure.
                    if( "1".equals(resultJSON)){
                        msj="si";
                    }else{
                        msj="no";
                    }
                    reader.close();
                }else{

                    msj="ii";
                }
                conn.disconnect();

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
        }
        @Override
        protected void onPostExecute(String datos) {

            // Success schedules the next update 10 s later, which forms the periodic loop. Any
            // failure goes back to buscarDisponible, which checks again whether the record exists
            // and inserts it if needed.
            if(datos.contentEquals("si")){
                temporizador=new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        actualizarDisponible a = new actualizarDisponible();
                        tarea=a.execute();
                    }
                }.start();
            }else if(datos.contentEquals("ii")){
                notificacionInternet();
                temporizador=new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        buscarDisponible iv = new buscarDisponible();
                        tarea=iv.execute();
                    }
                }.start();
            }else{
                notificacionInternet();
                temporizador=new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        buscarDisponible iv = new buscarDisponible();
                        tarea=iv.execute();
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
     * Creates the availability record with the driver id, zone and position. On success it hands
     * over to the periodic update loop.
     */
    private class insertarDisponible extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor+"asho/disponibles/insertar_disponible.php";
            String msj="";

            try{
                URL url = new URL(cadena);
                Authenticator.setDefault (new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication (usuario,
                                contraseña.toCharArray());
                    }
                });
                //1
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                //2
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.connect();

                //3 objeto JSON con los parametros
                JSONObject JSONparam=new JSONObject();
                JSONparam.put("idconductor",idusuario);
                // idzona was set from zona.txt or by escogerZona before this task was started.
                JSONparam.put("idzona",idzona);
                JSONparam.put("lat",String.valueOf(lat));
                JSONparam.put("lan",String.valueOf(lan));
                //4 Envio los parametros mediante un output
                OutputStream os=conn.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                //5
                int respuesta=conn.getResponseCode();
                StringBuilder result= new StringBuilder();
                String line = "";
                //6
                if(respuesta==HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    //7
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    //8
                    String resultJSON=respuestaJSON.getString("estado");
                    if( "1".equals(resultJSON)){
                        msj="si";
                    }else{
                        msj="no";
                    }
                    reader.close();
                }else{

                    msj="ii";
                }
                conn.disconnect();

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
        }
        @Override
        protected void onPostExecute(String datos) {

            // After a successful insert, the first update is sent after 10 s.
            if(datos.contentEquals("si")){
                temporizador=new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        actualizarDisponible a = new actualizarDisponible();
                        tarea=a.execute();
                    }
                }.start();
            }else if(datos.contentEquals("ii")){
                notificacionInternet();
                temporizador=new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        buscarDisponible iv = new buscarDisponible();
                        tarea=iv.execute();
                    }
                }.start();
            }else{
                // A rejection ("no") and a failure are handled the same way: notify, then check
                // again for the record after 10 s.
                notificacionInternet();
                temporizador=new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        buscarDisponible iv = new buscarDisponible();
                        tarea=iv.execute();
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
     * Null is skipped because getLastKnownLocation returns null when the provider has no cached
     * fix.
     */
    private void obtenerubicacion(Location loc) {
        if(loc!=null){

            lan =   loc.getLongitude();
            lat=loc.getLatitude();
        }

    }

    /**
     * Prefers GPS. When GPS is on, both the GPS and network providers feed the same listener.
     * With neither provider on, the service stops. minTime and minDistance of 0 ask for every
     * update the provider emits. On API 23+ without either location permission, nothing is
     * registered, and lat and lan keep their last values.
     */
    private void miubicación1() {

        // The manager is fetched again on every call, so onDestroy removes the listener from the
        // latest instance.
        locationmanager=(LocationManager) getSystemService(LOCATION_SERVICE);
        if(!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // GPS off but network location on: use only the network provider.
            if(locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (ActivityCompat.checkSelfPermission(
                            this, Manifest.permission.ACCESS_FINE_LOCATION ) ==
                            PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(
                                    this, Manifest.permission.ACCESS_COARSE_LOCATION ) ==
                                    PackageManager.PERMISSION_GRANTED) {

                        Location loc = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        obtenerubicacion(loc);
                        // A minTime and minDistance of 0 deliver every update. The same listener
                        // object is used, so onDestroy can remove it.
                        locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0, 0, locationlistener);
                    }
                }else{
                    Location loc = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    obtenerubicacion(loc);
                    locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0, 0, locationlistener);
                }

            }else{
                // With no usable provider, the service ends, and onDestroy sends the delete.
                stopSelf();

            }
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {

                    Location loc = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    obtenerubicacion(loc);
                    // GPS on: the listener is also registered for the network provider, so lat and
                    // lan take whichever fix arrives last.
                    locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistener);
                    locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0, 0, locationlistener);
                }
            }else{
                Location loc = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                obtenerubicacion(loc);
                locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistener);
                locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0, 0, locationlistener);
            }

        }

    }
    /**
     * Tells the driver their zone is unavailable, then stops the service.
     */
    private void notificacion() {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notificacion_asho_blanco)
                        .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                        .setContentTitle("Asho app")
                        .setVibrate(pattern)
                        .setContentText("Lo sentimos, tu zona no está disponible");
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);
        // Tapping the notification opens InicioActivity. setAutoCancel removes the notification on
        // tap.
        Intent notIntent =  new Intent(  this, InicioActivity.class );
        PendingIntent contIntent = PendingIntent.getActivity(
                this, 0, notIntent, 0);
        mBuilder.setContentIntent(contIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id replaces any earlier zone notification instead of stacking a new one.
        mNotificationManager.notify(1238, mBuilder.build());
        // Stopping triggers onDestroy, which sends the delete request for this driver.
        stopSelf();
    }
    /**
     * Has no content intent, so tapping it opens nothing. Repeated posts reuse id 111, and
     * setOnlyAlertOnce keeps them from vibrating again while the notification is still shown.
     */
    private void notificacionInternet() {

        mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notificacion_asho_blanco)
                        .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                        .setContentTitle("Asho app")
                        .setVibrate(pattern)
                        .setContentText("Asho app no tiene acceso a internet");
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(111, mBuilder.build());
    }
    /**
     * Reads the first line of idusuario.txt into idusuario. If the file is missing or unreadable,
     * idusuario keeps its previous value, which is null before the first successful read.
     */
    private void leerenmemoria() {
        try
        {
            BufferedReader fin =
                    new BufferedReader( new InputStreamReader( openFileInput("idusuario.txt") ) );
            idusuario=fin.readLine();
            fin.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();

        }
        catch (IOException e) {
            e.printStackTrace();


        }
    }

    /**
     * GET check for an existing record for idusuario. "si" (estado 1) means a record exists and
     * leads to an update. "no" leads to an insert. "ii" posts the notification and retries
     * after 10 s.
     */
    private class buscarDisponible extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // The driver id is sent as a query parameter, so idusuario must already be set when
            // doInBackground runs.
            String cadena = servidor+"asho/disponibles/obtener_disponibles_idconductor.php?idconductor="+idusuario;
            String obtener;
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault (new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication (usuario,
                                contraseña.toCharArray());
                    }
                });
                //1
                HttpURLConnection connection=(HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                //2
                int respuesta=connection.getResponseCode();
                StringBuilder result= new StringBuilder();
                String line = "";
                if(respuesta==HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(connection.getInputStream());
                    //Preparo el flujo de datos para leer
                    BufferedReader reader= new BufferedReader(new InputStreamReader(in));

                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    //3
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    //4
                    String resultJSON=respuestaJSON.getString("estado");
                    //5
                    if( "1".equals(resultJSON) ){        //hay algún resultado
                        obtener="si";
                    } else {	// no hay ninguna conexion con esos datos
                        obtener="no";
                    }
                    in.close();
                    reader.close();
                } else{
                    obtener="ii";
                }
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                obtener="ii";
            } catch (IOException e) {
                e.printStackTrace();
                obtener="ii";
            } catch (JSONException e) {
                e.printStackTrace();
                obtener="ii";
            }

            return obtener;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the URL is built with the id just
            // read.
            leerenmemoria();
        }
        @Override
        protected void onPostExecute(String sino) {

            // "no" means no record exists, so it is inserted at once without a wait.
            if(sino.contentEquals("no")){
                insertarDisponible iv = new insertarDisponible();
                tarea=iv.execute();
            }else{
                if(sino.contentEquals("ii")){
                    notificacionInternet();
                    temporizador=new CountDownTimer(10000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }
                        public void onFinish() {
                            buscarDisponible bi = new buscarDisponible();
                            tarea=bi.execute();
                        }
                    }.start();
                }else{
                    // A record exists, so an update is sent right away. After that,
                    // actualizarDisponible keeps the 10 s cycle going.
                    actualizarDisponible a = new actualizarDisponible();
                    tarea=a.execute();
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
