// Stand-in for Google Maps' OnMapReadyCallback (the maps library needs the Play services app).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    /** Here the map is null while Play services are missing. */
    void onMapReady(GoogleMap googleMap);
}
