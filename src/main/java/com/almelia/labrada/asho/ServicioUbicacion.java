/*
 * Keeps location providers registered with a listener that ignores every callback, from each start
 * until the service is destroyed; it records no position and sends nothing.
 */
package com.almelia.labrada.asho;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

/**
 * Mantiene pedidas las actualizaciones de ubicación mientras una pantalla está visible.
 */
public class ServicioUbicacion extends Service {

    LocationManager locationmanager;
    /**
     * All four callbacks are empty: what the service provides is the registration itself, not the
     * data.
     */
    LocationListener locationlistener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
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
        // Called on each start, so every start repeats the registration with the same listener.
        miubicación1();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Updates are removed only while the permission still holds, the same check made before
        // requesting them.
        if (locationmanager != null && permisoUbicacion()) {
            locationmanager.removeUpdates(locationlistener);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean permisoUbicacion() {
        // Below Android 6.0 permissions are granted at install, so true is returned; from 6.0 on
        // either fine or coarse location suffices.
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
        // With GPS on, both GPS and network are requested; with only network on, just network;
        // with neither, nothing is registered.
        if (locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationlistener);
            locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);
        } else if (locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationlistener);
        }
    }
}
