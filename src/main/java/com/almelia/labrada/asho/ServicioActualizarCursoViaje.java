/*
 * Runs as a started service that keeps a location listener registered and, in a loop, posts the
 * latest coordinates with the trip owner's id to the server's trip-update script. The listener
 * writes lat and lan on location callbacks, and each pass reads them on a background thread. A
 * pass re-reads the id, sends, then on the main thread arms a 10-second timer whose end starts the
 * next pass, so sends are spaced by ten seconds plus request time. The activo flag keeps one loop
 * per service instance and lets onDestroy end it.
 */
package com.almelia.labrada.asho;

import android.Manifest;
import android.app.NotificationManager;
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
 * Mientras el viaje está en curso, envía cada 10 s la posición del conductor al viaje del
 * pasajero (el primer campo de protegerViaje.txt), para que el pasajero lo vea moverse.
 */
public class ServicioActualizarCursoViaje extends Service {

    /**
     * 0.0 for both means no fix has arrived yet; the task skips sending until a location is
     * received.
     */
    double lat = 0.0, lan = 0.0;
    /**
     * Set by the first onStartCommand and cleared by onDestroy, so repeated starts launch no
     * second loop and a pass ending after destroy schedules nothing.
     */
    boolean activo = false;
    /**
     * Kept so onDestroy can cancel the pending 10-second wait before it starts another pass.
     */
    CountDownTimer temporizador;
    LocationManager locationmanager;
    /**
     * Vibration pattern in milliseconds: start at once, vibrate 1000, pause 100, vibrate 1000.
     */
    private long[] pattern = {0, 1000, 100, 1000};
    /**
     * idusuarioV is refreshed before each pass; if the file cannot be read it keeps its previous
     * value.
     */
    String idusuarioV, servidor, usuario, contraseña;
    NotificationCompat.Builder mBuilder;
    LocationListener locationlistener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            obtenerubicacion(loc);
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
    public int onStartCommand(Intent intent, int flag, int idProceso) {
        servidor = getResources().getString(R.string.servicio_internet);
        usuario = getResources().getString(R.string.usuario_internet);
        contraseña = getResources().getString(R.string.contraseña_internet);
        // Location registration is repeated on every start, while the send loop is started only
        // once.
        miubicación1();
        if (!activo) {
            activo = true;
            actualizarCurso ac = new actualizarCurso();
            ac.execute();
        }
        // START_STICKY asks the system to recreate the service after killing it; the intent
        // argument is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        activo = false;
        if (temporizador != null) {
            temporizador.cancel();
        }
        // Removal is skipped without the permission, the same check that guarded the request for
        // updates.
        if (locationmanager != null && permisoUbicacion()) {
            locationmanager.removeUpdates(locationlistener);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void obtenerubicacion(Location loc) {
        // getLastKnownLocation can return null, and a null location leaves the previous
        // coordinates untouched.
        if (loc != null) {
            lat = loc.getLatitude();
            lan = loc.getLongitude();
        }
    }

    private boolean permisoUbicacion() {
        // Before Android 6.0 permissions are granted at install, so true is returned; from 6.0 on
        // either fine or coarse location is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private void miubicación1() {
        locationmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!permisoUbicacion()) {
            return;
        }
        // GPS on: seed from its last fix and listen to both GPS and network. Only network on: seed
        // and listen to network. Neither on: nothing is registered, lat and lan stay 0.0 and every
        // pass returns "no" without contacting the server.
        if (locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            obtenerubicacion(locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            // Minimum time 0 and distance 0 ask for every update the provider produces.
            locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistener);
            locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);
        } else if (locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            obtenerubicacion(locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);
        }
    }

    private void leerenmemoriaV() {
        try {
            StringBuffer sb = new StringBuffer();
            BufferedReader leerViaje = new BufferedReader(new InputStreamReader(openFileInput("protegerViaje.txt")));
            String linea;
            while ((linea = leerViaje.readLine()) != null) {
                sb.append(linea);
            }
            // All lines are joined without separators and the id is the text before the first
            // comma; for "15,19.43,-99.13" the id is "15".
            idusuarioV = sb.toString().split(",")[0];
            leerViaje.close();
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
        // Id 111 is also used by ServicioProtegerViaje, so either service's notice replaces the
        // other's; setOnlyAlertOnce keeps a repeat from vibrating again while the notice is
        // showing.
        mNotificationManager.notify(111, mBuilder.build());
    }

    private class actualizarCurso extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            //sin posición todavía no se envía nada, se espera al siguiente turno
            if (lat == 0.0 && lan == 0.0) {
                return "no";
            }
            String cadena = servidor + "asho/viajescurso/actualizar_viaje_prueba.php";
            String msj = "";
            try {
                URL url = new URL(cadena);
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(usuario, contraseña.toCharArray());
                    }
                });
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.connect();

                JSONObject JSONparam = new JSONObject();
                JSONparam.put("idusuario", idusuarioV);
                JSONparam.put("lat", String.valueOf(lat));
                JSONparam.put("lan", String.valueOf(lan));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(JSONparam.toString());
                writer.flush();
                writer.close();

                int respuesta = conn.getResponseCode();
                StringBuilder result = new StringBuilder();
                if (respuesta == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject respuestaJSON = new JSONObject(result.toString());
                    String resultJSON = respuestaJSON.getString("estado");
                    // estado "1" gives "si" and any other estado "no"; a non-200 status or any
                    // caught exception gives "ii".
                    if ("1".equals(resultJSON)) {
                        msj = "si";
                    } else {
                        msj = "no";
                    }
                    reader.close();
                } else {
                    msj = "ii";
                }
                conn.disconnect();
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
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the id is current when the request
            // is built.
            leerenmemoriaV();
        }

        @Override
        protected void onPostExecute(String datos) {
            // A pass that finishes after onDestroy stops here, ending the loop.
            if (!activo) {
                return;
            }
            // Only "ii" raises the notification; "si" and "no" just wait for the next pass.
            if (datos.contentEquals("ii")) {
                notificacionInternet();
            }
            // The 1-second tick does nothing; only onFinish after 10 s matters, and it creates a
            // new task because an AsyncTask instance runs only once.
            temporizador = new CountDownTimer(10000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    actualizarCurso ac = new actualizarCurso();
                    ac.execute();
                }
            }.start();
        }
    }
}
