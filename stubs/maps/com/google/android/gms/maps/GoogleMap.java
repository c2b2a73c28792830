// Stand-in for the Google Maps Android SDK for this project (no real map, no renderer).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps its markers and camera; tests read them and tap with click(LatLng) / click(Marker). */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0f, 0f, 0f);
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {}

    public void setMapType(int type) {} // no tiles to choose from

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position");
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        for (Marker m : markers) m.remove();
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) { camera = update.applyTo(camera); }
    public void animateCamera(CameraUpdate update) { camera = update.applyTo(camera); } // ends at once
    public void stopAnimation() {}
    public CameraPosition getCameraPosition() { return camera; }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    /** Stand-in for tests: the markers now on the map (not removed, not cleared), oldest first. */
    public List<Marker> getMarkers() {
        List<Marker> live = new ArrayList<>();
        for (Marker m : markers) if (!m.isRemoved()) live.add(m);
        markers.retainAll(live);
        return Collections.unmodifiableList(live);
    }

    /** Stand-in for tests: a user's tap on the map at point. */
    public void click(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /** Stand-in for tests: a user's tap on a marker; unless the listener consumes it, the camera centres on it. */
    public boolean click(Marker marker) {
        if (!getMarkers().contains(marker)) throw new IllegalStateException("marker is not on this map");
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) camera = new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing);
        return consumed;
    }
}
