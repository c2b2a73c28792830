// Stand-in for the Google Maps Android SDK for this project (no real map, no renderer).
package com.google.android.gms.maps.model;

/** A marker icon; only default markers of a given hue exist here. */
public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) { this.hue = hue; }

    /** Stand-in addition: the hue given to BitmapDescriptorFactory.defaultMarker. */
    public float getHue() { return hue; }
}
