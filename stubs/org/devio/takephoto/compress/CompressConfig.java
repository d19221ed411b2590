// Stand-in for the TakePhoto library's CompressConfig (not served by the registry): the longest
// side in pixels, the file size in bytes, and whether the raw capture is kept.
package org.devio.takephoto.compress;

public class CompressConfig {

    private final int maxSize;
    private final int maxPixel;
    private final boolean reserveRaw;

    private CompressConfig(int maxSize, int maxPixel, boolean reserveRaw) {
        this.maxSize = maxSize;
        this.maxPixel = maxPixel;
        this.reserveRaw = reserveRaw;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getMaxPixel() {
        return maxPixel;
    }

    public boolean isReserveRaw() {
        return reserveRaw;
    }

    public static class Builder {

        private int maxSize;
        private int maxPixel;
        private boolean reserveRaw = true;

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder setMaxPixel(int maxPixel) {
            this.maxPixel = maxPixel;
            return this;
        }

        public Builder enableReserveRaw(boolean reserveRaw) {
            this.reserveRaw = reserveRaw;
            return this;
        }

        public CompressConfig create() {
            return new CompressConfig(maxSize, maxPixel, reserveRaw);
        }
    }
}
