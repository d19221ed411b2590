// Stand-in for the Baidu search SDK's GeoCoder (not served; it asks Baidu's servers): reverse
// geocoding through Android's Geocoder, answered on the main thread.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.util.List;

public class GeoCoder {
    private final Geocoder geocoder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder(Geocoder geocoder) {
        this.geocoder = geocoder;
    }

    public static GeoCoder newInstance() {
        return new GeoCoder(new Geocoder(SDKInitializer.getContext()));
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public void reverseGeoCode(ReverseGeoCodeOption option) {
        LatLng at = option.location;
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocation(at.latitude, at.longitude, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    answer(at, addresses);
                }

                @Override
                public void onError(String message) {
                    answer(at, null);
                }
            });
        } else {
            // The old call blocks, so it runs off the main thread.
            new Thread(() -> {
                List<Address> addresses = null;
                try {
                    addresses = geocoder.getFromLocation(at.latitude, at.longitude, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                answer(at, addresses);
            }).start();
        }
    }

    private void answer(LatLng at, List<Address> addresses) {
        Address found = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        // The address is Android's first address line, not the one Baidu's servers format.
        ReverseGeoCodeResult result = found == null ? new ReverseGeoCodeResult(null, null)
                : new ReverseGeoCodeResult(at, found.getAddressLine(0));
        handler.post(() -> {
            if (listener != null) {
                listener.onGetReverseGeoCodeResult(result);
            }
        });
    }

    /** Later answers are dropped. */
    public void destroy() {
        listener = null;
    }
}
