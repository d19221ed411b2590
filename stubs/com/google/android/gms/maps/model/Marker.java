// Stand-in for Google Maps' Marker (the maps library needs the Play services app and its
// renderer): a marker added to a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    /** map: the markers of the map it is added to. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    /** Takes the marker off its map. */
    public void remove() {
        map.remove(this);
    }
}
