// Stand-in for Google Maps' BitmapDescriptor (the maps library needs the Play services app): the
// drawable resource a marker icon is drawn from.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
