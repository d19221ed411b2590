/*
 * Shows a Google map with the device's own location and, on resume, a marker at a latitude and
 * longitude read from shared preferences. onCreateView clears the stored coordinates and asks for
 * the two location permissions. Once both are granted, setMap drives the MapView's create and
 * resume steps by hand and waits for the map asynchronously. Only after the map arrives are the
 * two record buttons bound and isOpen set. isOpen then decides whether onResume, onPause,
 * onLowMemory and onDestroyView forward their calls to the MapView, and the buttons open
 * RecordActivity with a type extra naming the list to show.
 */
package com.sl.fdq.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sl.fdq.activity.R;
import com.sl.fdq.activity.RecordActivity;
import com.sl.fdq.utils.GPSLocationUtil;
import com.sl.fdq.utils.ToastUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class FragmentGoogleMapLoc extends Fragment {

    private MapView mapView;
    /**
     * Set in the getMapAsync callback; it stays null until then, or for good if permission is
     * refused, and onResume checks it before adding a marker.
     */
    GoogleMap map;
    /** The picked record's marker; a resume replaces it. */
    private Marker marker;
    private TextView location_listing;
    private TextView lost_history;
    private View view;
    private LocationManager loctionManager;

    /**
     * The same preferences file FragmentRadar reads its frequency and unit from; here it carries
     * the marker's latitude, longitude, address and name, plus a page number.
     */
    private SharedPreferences share = null;

    private SharedPreferences.Editor edit;

    private FragmentActivity mContext;

    private ToastUtil toastUtil;

    private MyReceiver receiver;
    private RelativeLayout layEmpty;
    private RelativeLayout layNotEmpty;

    /**
     * True only after getMapAsync delivered a non-null map; while it is false the lifecycle
     * methods skip the MapView, so a map that never loaded is not resumed, paused or destroyed.
     */
    private boolean isOpen = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // 避免多次从xml中加载布局文件
        if (view == null) {
            // Inflated once and kept across view recreation, so mContext is taken only on the
            // first call while the layouts below are looked up again each time.
            view = inflater.inflate(R.layout.fragment_googlemap, null);
            mContext = getActivity();
        }

        // The not-empty layout is shown first; setMap swaps to the empty one only if the map
        // callback receives null.
        layEmpty = view.findViewById(R.id.layout_empty);
        layEmpty.setVisibility(View.GONE);
        layNotEmpty = view.findViewById(R.id.layout_not_empty);
        layNotEmpty.setVisibility(View.VISIBLE);

        toastUtil = new ToastUtil(mContext);

        share = getActivity().getSharedPreferences("flyjiang_microcontroller",
                Context.MODE_PRIVATE);
        // commit writes synchronously, so the cleared values are in place before onResume reads
        // them.
        edit = share.edit();

        // 清空保存的经纬度
        edit.putString("latitude", "").commit();
        edit.putString("longitude", "").commit();
        share.edit().putInt("page", 1).commit();

        mapView = view.findViewById(R.id.map);

        // RxPermissions emits one boolean for the pair, true only when both are granted; on
        // refusal setMap never runs, so map stays null and isOpen false.
        new RxPermissions(getActivity())
                .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(granted -> {
                    if (granted) {
                        setMap(savedInstanceState);
                    }
                });


        return view;
    }

    private void setMap(Bundle savedInstanceState) {
        // setMap can run after the fragment's onResume, and that method skips the MapView while
        // isOpen is false, so the view is created and resumed here directly.
        try {
            mapView.onCreate(savedInstanceState);
            mapView.onResume();

            // A failed initialize is only printed and the map is still requested.
            try {
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs once the map is ready; the buttons are bound and my-location turned on only
            // here, so without a map the buttons stay unbound.
            mapView.getMapAsync(googleMap -> {
                map = googleMap;
                if (map != null) {
                    isOpen = true;

                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    map.getUiSettings().setZoomControlsEnabled(false);//不显示自带的放大缩小按钮
                    showMarker();
                    init(view);

                    // Built for its effect on the static location field; if no fix is held yet the
                    // camera keeps its default position, otherwise it moves to the fix at zoom
                    // level 15.
                    new GPSLocationUtil(mContext);
                    if (GPSLocationUtil.location != null) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(GPSLocationUtil.location.getLatitude(), GPSLocationUtil.location.getLongitude()), 15));
                    }
                } else {
                    isOpen = false;
                    layEmpty.setVisibility(View.VISIBLE);
                    layNotEmpty.setVisibility(View.GONE);
                }
            });

        } catch (InflateException e) {
            // Only InflateException is caught; other exceptions from the MapView calls propagate.
            Log.wtf("*****", e.getMessage());
        }

    }

    // 初始化操作
    private void init(View view) {
        lost_history = view.findViewById(R.id.map_lost_history);
        location_listing = view.findViewById(R.id.map_location_listing);

        location_listing.setOnClickListener(new OnClickListenerImpl());
        lost_history.setOnClickListener(new OnClickListenerImpl());
    }

    /**
     * 显示当前位置
     */
    private void showMarker() {
        // Needs the location permission, which has already been granted on the only path that
        // reaches this call.
        map.setMyLocationEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView is destroyed only if it was opened; dropping the reference is harmless
        // because the cached view still holds the widget and onCreateView looks it up again.
        if (isOpen) {
            if (mapView != null) {
                mapView.onDestroy();
            }
            mapView = null;
        }
        Log.e("googlemap", "ondestroyview");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("googlemap", "onresume");
        if (isOpen)
            mapView.onResume();

        // A marker is added only when the map is there and a non-empty latitude is stored. The
        // lines above clear it on view creation, so it must be written again before a marker
        // appears. Double.valueOf throws NumberFormatException on non-numeric text.
        if (map != null && !"".equals(share.getString("latitude", ""))) {

            LatLng current = new LatLng(Double.valueOf(share.getString("latitude", "1.023123")), Double.valueOf(share.getString("longitude", "1.021325")));

            // A missing address or name gives an empty snippet or title.
            String address = share.getString("address", "");
            String name = share.getString("name", "");

            MarkerOptions markerOptions = new MarkerOptions();
            if (marker != null)
                marker.remove();
            marker = map.addMarker(markerOptions
                    .snippet(address)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_marker))
                    .title(name)
                    .position(current));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("googlemap", "onpause");
        if (isOpen)
            mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (isOpen)
            mapView.onLowMemory();
    }

    // 按钮的点击事件
    private class OnClickListenerImpl implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Stays null for any other clicked id, so nothing is started.
            Intent intent = null;
            switch (v.getId()) {
                case R.id.map_location_listing:
                    intent = new Intent(getActivity(), RecordActivity.class);
                    intent.putExtra("type", "listing");
                    break;
                case R.id.map_lost_history:
                    intent = new Intent(getActivity(), RecordActivity.class);
                    intent.putExtra("type", "lost");
                    break;
            }
            if (intent != null) {
                // Request code 10 is used for both; no result is read.
                startActivityForResult(intent, 10);
            }
        }
    }

    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
