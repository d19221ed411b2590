// Stand-in for Google Maps' UiSettings (the maps library needs the Play services app): the map's
// on-screen controls.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
