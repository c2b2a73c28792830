// Stand-in for the Google Maps Android SDK for this project (no real map, no renderer).
package com.google.android.gms.maps.model;

/** The app only declares a Polyline field and never draws one. */
public final class Polyline {
    private Polyline() {}
}
