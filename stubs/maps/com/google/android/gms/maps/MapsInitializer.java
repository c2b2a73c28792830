// Stand-in for the Google Maps Android SDK for this project (no real map, no renderer).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {}

    /** Nothing to initialize; returns 0, ConnectionResult.SUCCESS. */
    public static synchronized int initialize(Context context) { return 0; }
}
