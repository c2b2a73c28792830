// Stand-in for the Google Maps Android SDK for this project (no real map, no renderer).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker made by GoogleMap.addMarker; it remembers what it was given and whether it was removed. */
public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private boolean removed;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() { return position; }
    /** Also what a user's drag of a draggable marker amounts to. */
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public boolean isDraggable() { return draggable; }
    public void remove() { removed = true; }

    /** Stand-in additions for tests. */
    public float getHue() { return icon == null ? BitmapDescriptorFactory.HUE_RED : icon.getHue(); }
    public boolean isRemoved() { return removed; }
    /** Taps this marker like a user: same as map.click(this). */
    public boolean click() { return map.click(this); }
}
