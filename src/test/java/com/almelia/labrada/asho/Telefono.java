package com.almelia.labrada.asho;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;

import servidor.ServidorAsho;

/** What the phone and its owner do for the tests: server up, permissions granted, GPS on at a place. */
final class Telefono {
    /** Inside the seeded zone (Zócalo, Ciudad de México). */
    static final double LAT = 19.432608, LAN = -99.133209;

    private Telefono() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server afresh and readies the phone; AsyncTasks run at once on execute(). */
    static void preparar() {
        ServidorAsho.iniciar();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ubicar(LAT, LAN);
    }

    static void ubicar(double lat, double lan) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lan);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Lets the main thread run what is posted to it. */
    static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, for CountDownTimers and delayed posts. */
    static void pasar(long segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    /** Runs a statement on the stand-in's tables, as support staff or another phone would. */
    static void sql(String sql, Object... valores) throws Exception {
        try (Connection c = DriverManager.getConnection(ServidorAsho.URL_BD);
             PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) p.setObject(i + 1, valores[i]);
            p.execute();
        }
    }

    /** The first column of the first row, or null. */
    static String valor(String sql, Object... valores) throws Exception {
        try (Connection c = DriverManager.getConnection(ServidorAsho.URL_BD);
             PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) p.setObject(i + 1, valores[i]);
            try (ResultSet r = p.executeQuery()) {
                return r.next() ? r.getString(1) : null;
            }
        }
    }

    static void escribir(String archivo, String texto) throws Exception {
        OutputStreamWriter w = new OutputStreamWriter(app().openFileOutput(archivo, 0));
        w.write(texto);
        w.close();
    }

    static String leer(String archivo) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(app().openFileInput(archivo)))) {
            return r.readLine();
        }
    }
}
