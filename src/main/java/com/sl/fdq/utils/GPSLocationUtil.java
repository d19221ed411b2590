/*
 * On construction, fills the static location with the last known fix, trying the network provider
 * first and GPS only when that gives nothing. It also registers update requests with a listener
 * that removes itself at the first change without keeping the new fix. Any exception, such as a
 * missing location permission, is printed and swallowed, leaving location as it was.
 */
package com.sl.fdq.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.baidu.location.LocationClient;

public class GPSLocationUtil {
    private LocationManager loctionManager;
    /**
     * Static and shared by all instances; it stays null when neither enabled provider has a last
     * known fix.
     */
    public static Location location = null;
    Context mContext;

    public GPSLocationUtil(Context context) {
        mContext = context;
        try {
            loctionManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            //gps定位
            boolean isGPSProvider = loctionManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            //网络定位
            boolean isNetWorkProvider = loctionManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // If both providers are disabled, nothing is requested and location is left unchanged.
            if (isGPSProvider || isNetWorkProvider) {
                if (isNetWorkProvider) {
                    // Updates every 2000 ms or 10 m go to a listener that only removes them at
                    // the first fix, so location changes only through these lookups.
                    loctionManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, locationListener);
                    if (loctionManager != null) {
                        location = loctionManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                }
                if (isGPSProvider) {
                    // A non-null value left by an earlier instance also counts here, so GPS is
                    // then skipped.
                    if (location == null) {
                        loctionManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
                        if (loctionManager != null) {
                            location = loctionManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The fix passed in is ignored and shadows the static field, so updates only stop further
     * requests.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            loctionManager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    LocationClient mLocClient;

}
