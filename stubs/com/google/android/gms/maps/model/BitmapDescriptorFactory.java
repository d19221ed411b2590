// Stand-in for Google Maps' BitmapDescriptorFactory (the maps library needs the Play services app).
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    /**
     * This works without maps being initialized, unlike the library, which throws then.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
