/*
 * Re-inserts a trip on the server when a local marker file says it was removed, retrying until the
 * server accepts it. Each attempt first re-reads both files: borrarViaje.txt must hold "borrado"
 * on its first line and protegerViaje.txt must split into at least seven comma fields, otherwise
 * the service stops itself. An accepted insert clears the marker and stops the service; any other
 * outcome waits 10 seconds and tries again. The enviando flag stays true through the whole retry
 * chain so further starts do not launch a parallel one.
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

/**
 * Si el conductor sacó un viaje de la zona (borrarViaje.txt dice "borrado") y no lo continuó,
 * lo vuelve a insertar con los datos de protegerViaje.txt y se detiene.
 */
public class ServicioProtegerViaje extends Service {
    String contraseña;
    String usuario;
    String servidor;
    String borrado;
    String[] viaje;
    /**
     * True from the first send until an accepted insert or a failed precondition; onStartCommand
     * checks it to avoid a second chain.
     */
    boolean enviando = false;

    NotificationCompat.Builder mBuilder;
    private long[] pattern = {0, 1000, 100, 1000};

    @Override
    public int onStartCommand(Intent intent, int flag, int idProceso) {
        servidor = getResources().getString(R.string.servicio_internet);
        usuario = getResources().getString(R.string.usuario_internet);
        contraseña = getResources().getString(R.string.contraseña_internet);
        if (!enviando) {
            protegerViaje();
        }
        // If the system recreates the service, enviando starts false in the new instance, so the
        // files alone decide whether to resend.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //se vuelve a leer antes de cada intento, por si el viaje ya fue continuado
    private void protegerViaje() {
        leerenmemoria();
        // For a first line "19,19.432608,-99.133209,19.435244,-99.141236,1,MXN" the split gives
        // seven fields and the trip is sent; six fields, or a marker other than "borrado", stop
        // the service.
        if (borrado.contentEquals("borrado") && viaje.length >= 7) {
            enviando = true;
            insertarViaje iv = new insertarViaje();
            iv.execute();
        } else {
            enviando = false;
            // This branch also ends a retry chain whose trip was continued meanwhile, since the
            // marker no longer reads "borrado".
            stopSelf();
        }
    }

    private void leerenmemoria() {
        // Both values are reset first, so a missing or empty file makes protegerViaje stop the
        // service instead of reusing data from an earlier read.
        borrado = "";
        viaje = new String[0];
        try {
            // Only the first line of each file is read; if borrarViaje.txt is missing, the
            // exception skips reading the trip file too.
            BufferedReader leerBorrado = new BufferedReader(new InputStreamReader(openFileInput("borrarViaje.txt")));
            String cadena = leerBorrado.readLine();
            if (cadena != null) {
                borrado = cadena;
            }
            leerBorrado.close();
            BufferedReader leerViaje = new BufferedReader(new InputStreamReader(openFileInput("protegerViaje.txt")));
            cadena = leerViaje.readLine();
            if (cadena != null) {
                // Fields are split on every comma, so a field that itself held a comma would shift
                // every later index.
                viaje = cadena.split(",");
            }
            leerViaje.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void guardarenmemoria() {
        try {
            OutputStreamWriter salida = new OutputStreamWriter(openFileOutput("borrarViaje.txt", MODE_PRIVATE));
            // The file is left empty, so readLine returns null and the next check finds no marker.
            salida.write("");
            salida.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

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
        // Same id 111 as the other service's notice, so the two replace each other instead of
        // stacking.
        mNotificationManager.notify(111, mBuilder.build());
    }

    private class insertarViaje extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cadena = servidor + "asho/viajes/insertar_viaje.php";
            String msj = "";
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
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

                //protegerViaje.txt: idusuario,iniciolat,iniciolan,destinolat,destinolan,idzona,moneda
                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idusuario", viaje[0]);
                JSONparam.put("iniciolat", viaje[1]);
                JSONparam.put("iniciolan", viaje[2]);
                JSONparam.put("destinolat", viaje[3]);
                JSONparam.put("destinolan", viaje[4]);
                // viaje[6] goes to moneda and viaje[5] to idzona, following the file layout.
                JSONparam.put("moneda", viaje[6]);
                JSONparam.put("idzona", viaje[5]);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                int respuesta = urlConnection.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    // estado "1" gives "si" and any other estado "no"; a non-200 status, bad URL,
                    // I/O failure or bad JSON gives "ii".
                    String resultJSON = respuestaJSON.getString("estado");
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else {
                        msj = "no";
                    }
                    reader.close();
                } else {
                    msj = "ii";
                }
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (IOException e) {
                e.printStackTrace();
                msj = "ii";
            } catch (JSONException e) {
                e.printStackTrace();
                msj = "ii";
            }
            return msj;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s.contentEquals("si")) {
                // The marker is cleared before stopping so a later start finds nothing to resend.
                guardarenmemoria();
                enviando = false;
                stopSelf();
            } else {
                // Both "no" and "ii" retry; only "ii" also posts the no-internet notice.
                if (s.contentEquals("ii")) {
                    notificacionInternet();
                }
                // After 10 s onFinish calls protegerViaje, which re-reads both files before
                // deciding to send again; the 1-second tick does nothing.
                new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        protegerViaje();
                    }
                }.start();
            }
        }
    }
}
