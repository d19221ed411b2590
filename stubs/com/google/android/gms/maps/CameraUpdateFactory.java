// Stand-in for Google Maps' CameraUpdateFactory (the maps library needs the Play services app).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    /**
     * This works before MapsInitializer.initialize, unlike the library, which throws until maps
     * are initialized.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
