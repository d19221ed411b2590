// Stand-in for the Baidu map SDK's MapStatusUpdate (not served): the zoom and/or centre to apply
// (null where the update leaves the map's value as it is).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    final Float zoom;
    final LatLng target;

    MapStatusUpdate(Float zoom, LatLng target) {
        this.zoom = zoom;
        this.target = target;
    }
}
