/*
 * Asks the server to delete the trip tied to the user id kept in the app's private file
 * idusuario.txt, and keeps retrying until the server confirms. Each start reloads the server
 * address and credentials from resources, rereads the id and launches the borrarViaje task, which
 * posts the id as JSON in the background. On a confirmed deletion, the result handler stops
 * ServicioViaje and ServicioViajeFinal, writes no into posibleCancel.txt and posts a success
 * notification that also stops this service. Any other outcome schedules a fresh task ten seconds
 * later, and a failed request shows a no-internet notification first.
 */
package com.almelia.labrada.asho;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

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

public class ServicioBorrarViaje extends Service {
    String contraseña;
    String usuario;
    String servidor;
    String idzona;
    String idusuario;

    NotificationCompat.Builder mBuilder;
    /**
     * Vibration timings in milliseconds for both notifications: start at once, vibrate 1000, pause
     * 100, vibrate 1000.
     */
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
        // Every start launches its own request and retry chain; nothing here cancels a chain
        // launched by an earlier start.
        borrarViaje bv=new borrarViaje();
        bv.execute();
        // START_STICKY lets the system recreate the service after killing it, which calls
        // onStartCommand again and so sends a fresh deletion request.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs only after the server answered estado 1; id 1121 keeps it apart from the no-internet
     * notice, and stopSelf ends the service because no retry is scheduled in that branch.
     */
    private void notificacionBorrado(){
        mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notificacion_asho_blanco)
                        .setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.imagen_asho)).getBitmap())
                        .setContentTitle("Asho app")
                        .setVibrate(pattern)
                        .setContentText("Tu viaje ha sido borrado con éxito");
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1121, mBuilder.build());
        ServicioBorrarViaje.this.stopSelf();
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
        // Id 111 is also used by the coordinate service, so a later no-internet notice from either
        // service replaces the earlier one instead of adding another.
        mNotificationManager.notify(111, mBuilder.build());
    }

    /**
     * Reads only the first line; when the file is missing or unreadable idusuario keeps its
     * previous value, which is null before any successful read.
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

    private class borrarViaje extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {
            // The server string from resources is used as a prefix, so it has to end with a slash
            // for this path to join correctly.
            String cadena=servidor+"asho/viajes/borrar_viaje.php";
            String msj="";
            try {
                URL url=new URL(cadena);
                // Installs a process-wide default authenticator that answers any HTTP
                // authentication challenge with the credentials from resources.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication
                    getPasswordAuthentication() {
                        return new PasswordAuthentication
                                (usuario,contraseña.toCharArray());
                    }});

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                // Enabling output makes HttpURLConnection send a POST, and the JSON body is
                // written after connect().
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestProperty("Accept","application/json");
                urlConnection.connect();

                JSONObject JSONparam=new JSONObject();
                JSONparam.put("idusuario", idusuario);
                int respuesta = -1;

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                // Reading the status code completes the request; any status other than 200 is
                // reported as ii, just like a network failure.
                respuesta = urlConnection.getResponseCode();
                StringBuilder result = new StringBuilder();

                if(respuesta == HttpURLConnection.HTTP_OK){

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    // The body is joined line by line without separators and parsed as one JSON
                    // object; estado 1 gives si, estado 2 gives no, and any other estado leaves
                    // msj empty.
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");
                    if("1".equals(resultJSON)){
                        msj="si";
                    }else if("2".equals(resultJSON)){
                        msj="no";
                    }
                    reader.close();
                }else {
                    msj="ii";
                }
                urlConnection.disconnect();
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
            // Runs on the main thread before each attempt, including timer retries, so every
            // request uses the id currently in the file.
            leerenmemoria();
        }

        @Override
        protected void onPostExecute(String s) {
            // Only si ends the chain: both trip services are stopped, posibleCancel.txt is
            // overwritten with no, and notificacionBorrado calls stopSelf.
            if(s.contentEquals("si")){
                ServicioBorrarViaje.this.stopService(new Intent(ServicioBorrarViaje.this,ServicioViaje.class));
                ServicioBorrarViaje.this.stopService(new Intent(ServicioBorrarViaje.this,ServicioViajeFinal.class));
                notificacionBorrado();
                try {
                    OutputStreamWriter salida=new OutputStreamWriter(openFileOutput("posibleCancel.txt", MODE_PRIVATE));
                    salida.write("no");
                    salida.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else if(s.contentEquals("ii")){
                notificacionInternet();
                // The timer acts as a plain 10-second delay: onTick is empty and onFinish builds a
                // new task, because an AsyncTask instance can be executed only once.
                new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        borrarViaje bv=new borrarViaje();
                        bv.execute();
                    }
                }.start();
            }else {
                // Covers estado 2 and an empty msj; the server did answer, so no notification is
                // shown, and the same 10-second retry follows.
                new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        borrarViaje bv=new borrarViaje();
                        bv.execute();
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
