// Stand-in for the Google Maps Android SDK for this project (no real map, no renderer).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain view of one solid colour holding a single GoogleMap. */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) { this(context, null); }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8E4DA);
    }

    public void onCreate(Bundle savedInstanceState) {}
    public void onResume() {}

    /** Calls back at once, on the calling (main) thread. */
    public void getMapAsync(OnMapReadyCallback callback) { callback.onMapReady(map); }

    /** Stand-in for tests (the SDK's old getter): this view's map. */
    public GoogleMap getMap() { return map; }
}
