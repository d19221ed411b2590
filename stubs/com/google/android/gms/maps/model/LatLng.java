// Stand-in for Google Maps' LatLng (the maps library needs the Play services app): a latitude/longitude pair.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Both values are kept as given, whereas the library clamps latitude to ±90 and wraps
     * longitude into [-180, 180).
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
