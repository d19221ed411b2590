// Stand-in for the Baidu map SDK's MapStatus (not served): the zoom the builder was given.
package com.baidu.mapapi.map;

public class MapStatus {
    public final float zoom;

    MapStatus(float zoom) {
        this.zoom = zoom;
    }

    public static class Builder {
        private float zoom;

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(zoom);
        }
    }
}
