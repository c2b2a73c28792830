/*
 * Polls the server for the coordinates of the trip in progress for the user id read from
 * idusuario.txt, and appends each answer to the Miscoordenadas table. onStartCommand cancels any
 * pending timer and task kept in temporizador and tarea, then starts buscarPosicionConductor. Each
 * task's result handler schedules the next one, so a restart replaces the running chain rather
 * than adding a second one. Found coordinates are polled again after 2 seconds, a reply without a
 * trip after 5, and a failed request after 10 with a no-internet notification; onDestroy stops the
 * chain and empties the table.
 */
package com.almelia.labrada.asho;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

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

import org.json.JSONException;
import org.json.JSONObject;

public class ServicioCoordenadasConductor extends Service {
    String contraseña;
    String usuario;
    String servidor;
    String idzona;
    String idusuario;
    /**
     * Opened anew for each write and closed right after, so the field only holds the latest
     * handle.
     */
    SQLiteDatabase bdCoordenadas;


    double lat=0;
    double lan=0;

    NotificationCompat.Builder mBuilder;
    // The pending wait and the last request of the polling chain, cancelled when the service
    // starts again or is destroyed.
    CountDownTimer temporizador;
    AsyncTask<String,Void,String> tarea;
    LocationManager locationmanager;
    private long[] pattern = {0, 1000, 100, 1000};
    @Override
    public void onCreate() {
        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);
        leerenmemoria();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int idProceso){
        servidor=getResources().getString(R.string.servicio_internet);
        usuario=getResources().getString(R.string.usuario_internet);
        contraseña=getResources().getString(R.string.contraseña_internet);
        leerenmemoria();
        // cancel(true) also keeps a task that has already finished its background work from
        // reaching onPostExecute and scheduling a follow-up of its own.
        if (temporizador!=null) temporizador.cancel();
        if (tarea!=null) tarea.cancel(true);
        buscarPosicionConductor bc=new buscarPosicionConductor();
        tarea=bc.execute();
        // START_STICKY lets the system recreate the service after a kill and call onStartCommand
        // again, which restarts polling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping the chain first means no later poll adds a row after the table is cleared
        // below.
        if (temporizador!=null) temporizador.cancel();
        if (tarea!=null) tarea.cancel(true);
        try {
            BaseDatosCoordenadas baseDatos = new BaseDatosCoordenadas(this, "BaseDatosCoordenadas", null, 1);
            bdCoordenadas = baseDatos.getWritableDatabase();
        } catch (Exception E) {

        }
        // Removes every stored coordinate row, leaving the table empty once polling has stopped.
        bdCoordenadas.delete("Miscoordenadas", null, null);
        bdCoordenadas.close();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    private void notificacionInternet(){
        mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notificacion_asho_blanco)
                        .setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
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
     * Called only from onCreate and onStartCommand, so a changed id file reaches the polls only
     * after the service is started again.
     */
    private void leerenmemoria() {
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
    private class buscarPosicionConductor extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {
            // Sends a GET with the id as a query parameter; the server string must end with a
            // slash for the path to join correctly.
            String cadena=servidor+"asho/viajescurso/obtener_viajecurso_por_id_usuario.php?idusuario="+idusuario;
            String obtener;
            try {
                URL url=new URL(cadena);
                // Installs a process-wide default authenticator that supplies the resource
                // credentials when the server challenges.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication
                    getPasswordAuthentication() {
                        return new PasswordAuthentication
                                (usuario,contraseña.toCharArray());
                    }});
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                // getResponseCode sends the request and waits for the status line; only a 200
                // reply is read further, and every other status becomes ii.
                int respuesta=urlConnection.getResponseCode();
                StringBuilder result=new StringBuilder();

                if(respuesta==HttpURLConnection.HTTP_OK){
                    InputStream in=new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line=reader.readLine())!=null){
                        result.append(line);
                    }
                    JSONObject respuestaJSON=new JSONObject(result.toString());
                    String resultJSON=respuestaJSON.getString("estado");
                    // With estado 1 the trip's lat and lan strings are joined by a comma, so lat
                    // 40.4 and lan -3.7 give 40.4,-3.7; any other estado yields no.
                    if("1".equals(resultJSON)){
                        obtener = respuestaJSON.getJSONObject("viaje").getString("lat") + "," + respuestaJSON.getJSONObject("viaje").getString("lan");
                    }else {
                        obtener="no";
                    }
                    in.close();
                    reader.close();
                }else {
                    obtener="ii";
                }
                urlConnection.disconnect();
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
        }

        @Override
        protected void onPostExecute(String s) {
            // No trip yet means a silent retry after 5 seconds; the new task is stored in tarea so
            // that a restart or onDestroy can cancel it.
            if(s.contentEquals("no")){
                temporizador=new CountDownTimer(5000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        buscarPosicionConductor bc=new buscarPosicionConductor();
                        tarea=bc.execute();
                    }
                }.start();
            }else if(s.contentEquals("ii")){
                // The notification fires only when the 10-second wait ends, just before the retry,
                // and setOnlyAlertOnce stops repeated failures from vibrating again while it is
                // still shown.
                temporizador=new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        ServicioCoordenadasConductor.this.notificacionInternet();
                        buscarPosicionConductor bc=new buscarPosicionConductor();
                        tarea=bc.execute();
                    }
                }.start();
            }else {
                // Any other result is a lat,lan string, and each poll inserts one new row, so the
                // table grows by about one row per 2 seconds plus request time while a trip is
                // found.
                try {
                    BaseDatosCoordenadas baseDatos =
                            new BaseDatosCoordenadas(ServicioCoordenadasConductor.this, "BaseDatosCoordenadas", null, 1);
                    bdCoordenadas = baseDatos.getWritableDatabase();
                } catch (Exception E) {

                }
                // The coordinates come from the server, so they are bound rather than concatenated
                bdCoordenadas.execSQL("INSERT INTO Miscoordenadas (coor) VALUES(?)", new Object[]{s});
                bdCoordenadas.close();
                // Found coordinates get the shortest wait, 2 seconds, before the next poll.
                temporizador=new CountDownTimer(2000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        buscarPosicionConductor bc=new buscarPosicionConductor();
                        tarea=bc.execute();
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
