/*
 * Configures a location client with GPS on and bd09ll coordinates and keeps it in a private field.
 */
package com.sl.fdq.service;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * The app's location client, created once by UILApplication with the same options the map
 * fragment and UartService use. It is not started here.
 */
public class LocationService {
    private LocationClient client;

    public LocationService(Context context) {
        client = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // 1000 ms between location updates once the client runs.
        option.setScanSpan(1000);
        client.setLocOption(option);
    }
}
