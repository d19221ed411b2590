// Stand-in for the Baidu location SDK's LocationClientOption (not served): the settings LocationClient reads.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    /** Kept only: fixes stay in Android's WGS84 coordinates, which GeoCoder also takes. */
    String coorType;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
