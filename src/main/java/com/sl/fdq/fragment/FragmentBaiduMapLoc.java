/*
 * Shows a Baidu map that follows the phone's own location and opens record lists. Each
 * onCreateView clears the saved coordinates in shared preferences, wires the buttons and starts a
 * fresh LocationClient that reports about once per second. Each fix updates the my-location layer.
 * The first fix after a reset also recenters the map and creates a new GeoCoder, and every fix
 * sends a reverse geocode request. onResume resets that first-fix flag and, when a latitude is
 * saved, draws one marker with the saved address and name. onDestroy stops the client and frees
 * the geocoder and map view.
 */
package com.sl.fdq.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.fragment.app.Fragment;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.sl.fdq.activity.R;
import com.sl.fdq.activity.RecordActivity;
import com.sl.fdq.entity.DeviceEntity;

import java.util.ArrayList;

/**
 * 此类包含了百度地图的一些定位设置
 */
public class FragmentBaiduMapLoc extends Fragment {
    public final static String LTAG = "FragmentBaiduMapLoc";
    // 定位相关
    private Button requestLocButton;
    /**
     * Replaced on each setDefaultMap call; the old client is stopped first so only one client
     * feeds myListener.
     */
    LocationClient mLocClient;
    /**
     * A single listener instance is registered with every LocationClient this fragment creates.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    private MyLocationConfiguration.LocationMode mCurrentMode;
    private BitmapDescriptor mCurrentMarker;
    private BitmapDescriptor mCurrentMarker_location;

    MapView mMapView;
    BaiduMap mBaiduMap;
    private int mXDirection;
    private float mCurrentAccracy;
    private Marker mMarkerA;
    private String placename;


    // UI相关
    private View view;
    private Activity mContext;
    /**
     * Set back to true by onResume and by button1, so the next fix recenters the map and replaces
     * the GeoCoder.
     */
    private boolean isFirstLoc = true; // 是否首次定位
    private boolean isFirstCode = true;

    private GeoCoder geoCoder;
    private TextView lost_history, location_listing;
    private SharedPreferences.Editor edit;
    private ArrayList<DeviceEntity> lists;
    private SharedPreferences share = null;
    private TextView txt_listloc, txt_listmiss;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is reused, but init and setDefaultMap run on every call, so a new
        // LocationClient is created and started each time, after the previous one is stopped.
        Log.e("baidumap", "baidumap");
        //解决view重复渲染的问题
        if (view == null) {
            // The layout is inflated only once, and the activity is captured at the same moment;
            // later calls reuse both.
            view = inflater.inflate(R.layout.layout_fragment_location, null);
            mContext = getActivity();
        }

        //用于刷新页面重置
        share = getActivity().getSharedPreferences(
                "flyjiang_microcontroller", Context.MODE_PRIVATE);
        // Clearing latitude and longitude means onResume draws no marker until other code stores
        // new coordinates; commit writes each change before returning.
        edit = share.edit();
        edit.putString("latitude", "").commit();
        edit.putString("longitude", "").commit();
        share.edit().putInt("page", 1).commit();
        init(view);
        setDefaultMap();
        return view;
    }


    /**
     * 准备默认的地图视图
     */
    private void setDefaultMap() {
        //设置地图为普通模式
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        //初始化定位模块
        requestLocButton = (Button) view.findViewById(R.id.button1);
        requestLocButton.setOnClickListener(new OnClickListenerImpl());

        // 地图初始化
        mMapView = (MapView) view.findViewById(R.id.bmapView);
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);
        // 隐藏缩放控件
        View zoom = mMapView.getChildAt(1);
        // Child index 1 is hidden only when it is an ImageView or ZoomControls, so any other view
        // at that index stays visible.
        if (zoom != null && (zoom instanceof ImageView || zoom instanceof ZoomControls)) {
            zoom.setVisibility(View.INVISIBLE);
        }

        // 定位初始化
        if (mLocClient != null)
            mLocClient.stop();
        // Stopping the previous client first prevents two clients from both delivering fixes to
        // myListener.
        mLocClient = new LocationClient(getActivity());
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A 1000 ms span gives repeated fixes about once per second, and each one triggers a
        // reverse geocode request.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();

        //默认地图状态

        mCurrentMarker = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_geo);

        // Sets the starting zoom to 16; the center moves on the first fix.
        mBaiduMap
                .setMapStatus(MapStatusUpdateFactory
                        .newMapStatus(new MapStatus.Builder()
                                .zoom(16).build()));

        mCurrentMarker_location = BitmapDescriptorFactory
                .fromResource(R.drawable.navi_map_gps_locked);
        // NORMAL mode with direction enabled and the locked-GPS icon for the my-location layer.
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                mCurrentMode, true, mCurrentMarker_location));
    }

    /**
     * The map view must get the resume call to keep rendering; the map mode is set back to NORMAL
     * and isFirstLoc re-armed, so the next fix recenters the map.
     */
    @Override
    public void onResume() {
        super.onResume();
        share.edit().putInt("page", 1).commit();
        mMapView.onResume();

        isFirstLoc = true;
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                mCurrentMode, true, mCurrentMarker_location));

        // The defaults given to getString are used only when a key is absent; latitude is known to
        // be non-empty inside this block.
        if (!"".equals(share.getString("latitude", ""))) {
            LatLng point = new LatLng(Double.valueOf(share.getString(
                    "latitude", "1.023123")),
                    Double.valueOf(share.getString("longitude", "1.021325")));
            String address = share.getString("address", "");
            String name = share.getString("name", "");

            // The marker icon is a bitmap drawn from a small inflated layout with the saved
            // address and name.
            View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.layout_marklay, null);
            TextView addressText = (TextView) inflate
                    .findViewById(R.id.txt_addresss);
            TextView nameText = (TextView) inflate
                    .findViewById(R.id.marker_name);
            addressText.setText(address);
            nameText.setText(name);
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(
                    inflate);

            MarkerOptions markerOptions = new MarkerOptions().position(point).icon(bitmap)
                    .zIndex(0).draggable(true);
            // Removing the old marker keeps at most one saved-location marker on the map across
            // resumes.
            if (mMarkerA != null)
                mMarkerA.remove();
            mMarkerA = (Marker) mBaiduMap.addOverlay(markerOptions);
        }

    }


    /**
     * Stops location updates and destroys the geocoder before the map view, then nulls mMapView so
     * any late fix is dropped by the listener's null check.
     */
    @Override
    public void onDestroy() {
        if (mLocClient != null)
            mLocClient.stop();
        Log.i("onDestroy", "onDestroy");
        if (geoCoder != null) {
            geoCoder.destroy();
            geoCoder = null;
        }
        if (mBaiduMap != null) {
            mBaiduMap.setMyLocationEnabled(false);
        }

        if (mMapView != null)
            mMapView.onDestroy();
        mMapView = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.i("onPause", "onPause");
        // Forwards the pause to the map view as the map lifecycle expects.
        mMapView.onPause();
        super.onPause();

    }

    /**
     * Both record links share one click listener type, which tells them apart by view id.
     */
    private void init(View view) {
        lost_history = (TextView) view.findViewById(R.id.map_lost_history);
        location_listing = (TextView) view.findViewById(R.id.map_location_listing);


        location_listing.setOnClickListener(new OnClickListenerImpl());
        lost_history.setOnClickListener(new OnClickListenerImpl());
    }


    //反地理编码的监听器
    private class OnGetGeoCoderResultListenerImpl implements OnGetGeoCoderResultListener {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {

        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // Only the flag is cleared; the address in the result is not read.
            if (isFirstCode) {
                isFirstCode = false;
            }
        }
    }


    //点击监听
    private class OnClickListenerImpl implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Stays null for button1, so that branch only resets the map state and starts no
            // activity.
            Intent intent = null;
            switch (v.getId()) {
                case R.id.button1:
                    // Re-arming isFirstLoc makes the next fix recenter the map on the current
                    // position.
                    isFirstLoc = true;
                    // 地图修改为默认
                    mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
                    mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                            mCurrentMode, true, mCurrentMarker_location));
                    break;
                case R.id.map_lost_history:
                    intent = new Intent(getActivity(), RecordActivity.class);
                    intent.putExtra("type", "lost");
                    break;
                case R.id.map_location_listing:
                    intent = new Intent(getActivity(), RecordActivity.class);
                    intent.putExtra("type", "listing");
                    break;
                default:
                    break;
            }
            // Both record links open RecordActivity for a result with request code 100; the "type"
            // extra tells lost from listing.
            if (intent != null)
                startActivityForResult(intent, 100);
        }
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        /**
         * Turns each fix into MyLocationData (accuracy from the radius, direction from
         * mXDirection) for the my-location layer. On the first fix after a reset it also recenters
         * the map and rebuilds the geocoder, then always requests a reverse geocode.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {

            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null) {
                return;
            }

            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mXDirection).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();

            mCurrentAccracy = location.getRadius();
            mBaiduMap.setMyLocationData(locData);

            // geoCoder is created on the first fix, before onReceivePoi runs, so every reverse
            // geocode call finds it set. Each reset of isFirstLoc replaces it with a new one.
            if (isFirstLoc) {
                isFirstLoc = false;

                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                // newLatLng moves only the center and keeps the zoom level set earlier.
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);

                //设置地理编码监听器
                if (geoCoder != null)
                    geoCoder.destroy();
                geoCoder = GeoCoder.newInstance();
                geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListenerImpl());
            }
            // Runs for every fix, including the first, so with a 1000 ms span about one reverse
            // geocode request goes out per second.
            onReceivePoi(location);
        }

        /**
         * Sends the fix's coordinates as a reverse geocode request; the answer arrives later at
         * OnGetGeoCoderResultListenerImpl.
         */
        public void onReceivePoi(BDLocation poiLocation) {
            LatLng ptCenter = new LatLng(poiLocation.getLatitude(),
                    poiLocation.getLongitude());
            ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
            reverseGeoCodeOption.location(ptCenter);//设置反地理编码位置坐标
            geoCoder.reverseGeoCode(reverseGeoCodeOption);//发起反地理编码请求
        }
    }

}
