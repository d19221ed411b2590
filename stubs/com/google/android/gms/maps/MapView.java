// Stand-in for Google Maps' MapView (the maps library needs the Play services app and its
// renderer): a plain FrameLayout whose map keeps what it is given, or null without Play services.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Nothing is drawn, whereas the library renders the map in this view. The lifecycle calls only set
 * flags.
 */
public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private boolean created;
    private boolean resumed;
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        destroyed = true;
    }

    /** Nothing is cached here to free. */
    public void onLowMemory() {
    }

    /** Answers later on the main thread, always with the same map once there is one. */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (map == null && GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                map = new GoogleMap();
            }
            callback.onMapReady(map);
        });
    }
}
