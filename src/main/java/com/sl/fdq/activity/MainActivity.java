/*
 * Hosts five tabs, each backed by a fragment that is kept and shown or hidden rather than
 * recreated, and starts the device side of the app. onCreate registers with EventBus, records page
 * 1 in preferences, prompts to enable GPS and builds the tabs. It then asks for Bluetooth and
 * location permissions; once they are granted it asks the user to turn Bluetooth on and starts
 * UartService. Refusing that Bluetooth request closes the activity through onActivityResult. Only
 * one of the Baidu and Google map tabs is visible, chosen by the map type stored through
 * MMKVUtils, which is re-read on every tab change and on an "UPDATE_MAP" event.
 */
package com.sl.fdq.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.MapsInitializer;
import com.sl.fdq.R;
import com.sl.fdq.UILApplication;
import com.sl.fdq.base.Constants;
import com.sl.fdq.bean.EventBusMessage;
import com.sl.fdq.fragment.FragmentBaiduMapLoc;
import com.sl.fdq.fragment.FragmentGoogleMapLoc;
import com.sl.fdq.fragment.FragmentHomepage;
import com.sl.fdq.fragment.FragmentRadar;
import com.sl.fdq.fragment.FragmentSetting;
import com.sl.fdq.service.UartService;
import com.sl.fdq.utils.GPSLocationUtil;
import com.sl.fdq.utils.MMKVUtils;
import com.sl.fdq.utils.NotificationUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity{
    /**
     * Request code that onActivityResult matches, so the activity closes when the user declines to
     * enable Bluetooth.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    /**
     * Fragment now shown in R.id.main_fragment; switchCenter hides it before showing the next one.
     */
    public Fragment mCurFragment;
    private SharedPreferences share =null;
    private SharedPreferences.Editor edit;
    /**
     * Tab indices passed to onTabSelect; each maps to one TextView and one fragment class.
     */
    private static final int INDEX_HOME = 0;
    private static final int INDEX_RADER = 1;
    private static final int INDEX_BAIDU = 2;
    private static final int INDEX_GOOGLE = 3;
    private static final int INDEX_SETTING = 4;
    private int selectIndex = -1;
    private TextView tvHome;
    private TextView tvRadar;
    private TextView tvBaidu;
    private TextView tvGoogle;
    private TextView tvSettings;

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private long exitTime = 0;


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Balanced by unregister in onDestroy; onEvent receives messages only while registered.
        EventBus.getDefault().register(this);
        share = super.getSharedPreferences("flyjiang_microcontroller",  Context.MODE_PRIVATE);
        edit = share.edit();
        edit.putInt("page",1).commit();
        openGPSSettings();
        initUI();

        // On API 31 (S) and later, Bluetooth scan and connect are runtime permissions of their
        // own; earlier versions request only the two location permissions.
        String[] permissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                :
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // With several permissions, RxPermissions.request emits one boolean that is true only if
        // every permission was granted. On any refusal nothing happens, so Bluetooth is not
        // requested and the service is not started.
        new RxPermissions(this)
                .request(permissions)
                .subscribe(granted -> {
                    if (granted) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The answer returns to onActivityResult with REQUEST_ENABLE_BT; the
                        // service is started without waiting for it.
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        service_init();
                    }
                });

        initGoogleMap();


    }

    /**
     * 初始化UI
     */
    private void initUI() {
        tvHome = findViewById(R.id.home);
        tvRadar = findViewById(R.id.radar);
        tvBaidu = findViewById(R.id.baidu);
        tvGoogle = findViewById(R.id.google);
        tvSettings = findViewById(R.id.settings);


        tvHome.setOnClickListener(view -> onTabSelect(INDEX_HOME));
        tvRadar.setOnClickListener(view -> onTabSelect(INDEX_RADER));
        tvBaidu.setOnClickListener(view -> onTabSelect(INDEX_BAIDU));
        tvGoogle.setOnClickListener(view -> onTabSelect(INDEX_GOOGLE));
        tvSettings.setOnClickListener(view -> onTabSelect(INDEX_SETTING));

        // Shows the home tab at start and sets the initial visibility of the Baidu and Google
        // tabs.
        onTabSelect(INDEX_HOME);
    }

    /**
     * A failure to initialize the Maps SDK is only logged so startup continues; GPSLocationUtil is
     * constructed with this activity, and no reference to it is kept here.
     */
    private void initGoogleMap(){
        try{
            MapsInitializer.initialize(getApplicationContext());
        }catch (Exception e){
            e.printStackTrace();
        }
        new GPSLocationUtil(this);
    }

    /**
     * When the GPS provider is off, shows a toast and opens the system location settings with
     * request code 0, which onActivityResult passes straight to super.
     */
    private void openGPSSettings() {
        LocationManager alm = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        if (!alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, R.string.open_gps, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        }
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(),R.string.again_exit,Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
                finish();
            }
            return true;

     }
    return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * From API 26 (O) the service must be started as a foreground service, and the platform then
     * expects it to call startForeground shortly after.
     */
    private void service_init() {
        Intent serviceIntent = new Intent(this, UartService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        }else {
            startService(serviceIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(UILApplication.getInstance().isDialogShow()){
            startActivity(UILApplication.getInstance().getIntent());
            NotificationUtil.cancleNotification(this, UILApplication.getInstance().getNotifyId());
          }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onAttachedToWindow() {
        try {
            super.onAttachedToWindow();
        } catch (IllegalStateException e) {

        }
    }




    /**
     * Highlights only the chosen tab through setSelected, swaps the center fragment, and then
     * reapplies map-tab visibility from the stored map type.
     */
    private void onTabSelect(int index) {
        // An index outside the INDEX_ constants changes highlighting but keeps the current
        // fragment.
        tvHome.setSelected(index == INDEX_HOME);
        tvRadar.setSelected(index == INDEX_RADER);
        tvBaidu.setSelected(index == INDEX_BAIDU);
        tvGoogle.setSelected(index == INDEX_GOOGLE);
        tvSettings.setSelected(index == INDEX_SETTING);
        switch (index) {
            case INDEX_HOME:
                switchCenter(FragmentHomepage.class);
                break;
            case INDEX_RADER:
                switchCenter(FragmentRadar.class);
                break;
            case INDEX_BAIDU:
                switchCenter(FragmentBaiduMapLoc.class);
                break;
            case INDEX_GOOGLE:
                switchCenter(FragmentGoogleMapLoc.class);
                break;
            case INDEX_SETTING:
                switchCenter(FragmentSetting.class);
                break;
        }
        // Any map type other than Constants.MAP_BAIDU shows the Google tab, so exactly one of the
        // two map tabs is visible.
        if (MMKVUtils.getInstance().getMapType() == Constants.MAP_BAIDU) {
            tvBaidu.setVisibility(View.VISIBLE);
            tvGoogle.setVisibility(View.GONE);
        } else {
            tvBaidu.setVisibility(View.GONE);
            tvGoogle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses a fragment found by its class-name tag, so a tab's fragment keeps its state between
     * switches. If none is found, it creates one by reflection, which needs a public no-argument
     * constructor.
     */
    private void switchCenter(Class<? extends Fragment> clazz) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(clazz.getName());
        if (fragment == null) {
            try {
                fragment = clazz.newInstance();
            } catch (Fragment.InstantiationException | IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
            }
        }
        try {
            if (fragment == null) {
                fragment = clazz.newInstance();
            }
        } catch (Fragment.InstantiationException | IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }

        // Hiding instead of removing keeps the previous fragment and its views alive. Reselecting
        // the same tab skips the hide, so that tab stays visible.
        if (mCurFragment != null && mCurFragment != fragment) {
            transaction.hide(mCurFragment);
        }
        // On the first visit the fragment is added with its class name as tag, which lets
        // findFragmentByTag find it next time; later visits only show it.
        if (!fragment.isAdded()) {
            transaction.add(R.id.main_fragment, fragment, clazz.getName());
        } else {
            transaction.show(fragment);
        }
        // commitAllowingStateLoss lets the switch run even after state has been saved, but the
        // transaction may then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
        mCurFragment = fragment;
    }

    /**
     * Runs on the main thread because it changes view visibility; only "UPDATE_MAP" is handled and
     * other messages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusMessage eventBusMessage) {
        switch (eventBusMessage.message) {
            case "UPDATE_MAP":
                if (MMKVUtils.getInstance().getMapType() == Constants.MAP_BAIDU) {
                    tvBaidu.setVisibility(View.VISIBLE);
                    tvGoogle.setVisibility(View.GONE);
                } else {
                    tvBaidu.setVisibility(View.GONE);
                    tvGoogle.setVisibility(View.VISIBLE);
                }
                break;

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
