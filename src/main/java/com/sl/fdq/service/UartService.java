/*
 * Runs as a foreground Android service that holds Bluetooth LE connections to several devices at
 * once, each keyed by MAC address, and turns their notifications and signal strength into alerts,
 * location records and UI broadcasts. A connection goes through connect, onConnectionStateChange,
 * discoverServices, onServicesDiscovered and enableTXNotification, which registers the GATT in
 * hashMapBluetoothGatt and starts the round-robin MSG_RSSI loop that estimates distance.
 * Notifications reach broadcastUpdate, which stores battery levels, handles a shutdown value and
 * turns button presses into single- or double-click actions. An unexpected drop puts the MAC into
 * mac_map, and handler message 7 feeds it to the AsynConnect worker thread, which scans, retries
 * and may schedule the lost alert of message 11. These paths share state through SharedPreferences
 * flags named by MAC plus a suffix, the device_set table and broadcast intents, so each step must
 * leave those flags consistent for the next.
 */
package com.sl.fdq.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sl.fdq.UILApplication;
import com.sl.fdq.activity.AlertDialogActivity;
import com.sl.fdq.activity.ConnectActivity;
import com.sl.fdq.activity.R;
import com.sl.fdq.activity.RadarInfomationActivity;
import com.sl.fdq.activity.StopSearchDialogActivity;
import com.sl.fdq.base.Constants;
import com.sl.fdq.db.DatabaseHelper;
import com.sl.fdq.utils.ClickState;
import com.sl.fdq.utils.DateUtil;
import com.sl.fdq.utils.GPSLocationUtil;
import com.sl.fdq.utils.MMKVUtils;
import com.sl.fdq.utils.NotificationUtil;
import com.sl.fdq.utils.RecordUtil;
import com.sl.fdq.utils.RingUtil;
import com.sl.fdq.utils.ScanRecordUtil;
import com.sl.fdq.utils.ToastUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UartService extends Service
{
	public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
	/**
	 * Set true by onCharacteristicChanged and false by onCharacteristicRead just before each calls
	 * broadcastUpdate, which advances the click count only while it is true, so a characteristic
	 * read is not taken for a button press.
	 */
	public boolean isuser=false;
	private final static String TAG = UartService.class.getSimpleName();
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * All per-device state lives in this one preferences file under keys made of a MAC plus a
	 * suffix such as "connecting" or "connect_state"; every write goes through edit with apply(),
	 * which updates the in-memory values at once, so later reads in this class see them
	 * immediately.
	 */
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit;
	private MyLocationListener myListener = new MyLocationListener();

	/**
	 * Cleared by the first non-null position, which is also when the reverse GeoCoder is created
	 * and given its result listener.
	 */
	private boolean isFirstLoc = true;// 是否首次定位
	private LocationClient mLocClient;
	/**
	 * True while a location request waits for its result; the reverse-geocode listener acts only
	 * while it is true and then clears it, so positions that arrive with no pending request, such
	 * as the first one after onCreate starts the client, write nothing.
	 */
	private boolean isLocation = false;
	private GeoCoder geoCoder;
	/**
	 * Filled by the lost-device and single-click paths and drained by whichever location path
	 * answers, which writes one detail_record row per entry and then clears the list.
	 */
	private List<String> location_mac = new ArrayList<String>();// 需要执行定位的地址
	/**
	 * Written into each detail_record row's "type" column: "1" for a button-requested location and
	 * "0" for one taken after a lost connection; in the reverse-geocode path only "1" also shows
	 * the success message.
	 */
	private String type="1";
	/**
	 * Scratch value for the smoothed RSSI; the value that matters is stored in preferences under
	 * the bare MAC key.
	 */
	private int rssiAverage=0;
	/**
	 * Per-MAC running sum of absolute RSSI readings, seeded with 0 by enableTXNotification and set
	 * back to 0 at the end of each eight-read round.
	 */
	private HashMap<String, Integer> totalRssi=new HashMap<String, Integer>();
	/**
	 * Holds the click count of the last press handled in broadcastUpdate; onReadRemoteRssi
	 * declares its own local count and does not touch this field.
	 */
	private int count=0;
	private ToastUtil toastUtil;
	/**
	 * True while no voice recording runs; double-click record mode and the "recordStop" broadcast
	 * flip it.
	 */
	private boolean isRecord=true;
	RecordUtil recordUtil;
	/**
	 * Number of RSSI reads per MAC; every eighth read runs the distance estimate and the
	 * out-of-range check.
	 */
	private HashMap<String, Integer> mHmCounts=new HashMap<String, Integer>();
	/**
	 * One flag for all devices: broadcastUpdate sets it true on every press, MSG_CANCEL clears it
	 * after a double click, and the delayed single-click task acts only if it is still true.
	 */
	private boolean singleClick=true;
	/**
	 * Static set of MACs waiting for reconnection, each key mapped to itself;
	 * DisConnectAndPutReconnectMap and the worker's 6 s check add to it, while loadAsynConnect,
	 * enableTXNotification and the shutdown and manual-disconnect paths remove from it.
	 */
	private static Map<String,String> mac_map = new HashMap<String,String>();
	/**
	 * Alert intents raised while the app is in the background, keyed by MAC: click alarms here and
	 * lost-connection alerts in backgroundLost.
	 */
	static HashMap<String, Intent> backgroundAlert = new HashMap<>();
	static HashMap<String, Intent> backgroundLost = new HashMap<>();
	private RingUtil ring;
	private GPSLocationUtil gUtil;
	/**
	 * True while a scan started by the AsynConnect worker is running, so stopScanBle is only
	 * called after startScanBle and the scan is stopped before the next connect attempt.
	 */
	private boolean isStart = false;

    /**
     * Service UUIDs the two scan callbacks look for in advertisements; a device advertising any of
     * the three is recorded in reconnectHashMap. ALARTUUID has the same value as RX_ALART_UUID,
     * and KEYUUID is parsed into RX_KEY_UUID.
     */
    public static String ALARTUUID="00001802-0000-1000-8000-00805f9b34fb";
    public static String KEYUUID="0000FFE0-0000-1000-8000-00805F9B34FB";
    public static String JIANRONG="00001803-0000-1000-8000-00805F9B34FB";
	private BluetoothGattCallback mGattCallback;
	/**
	 * Per-MAC 10 s watchdog runnables posted on STATE_CONNECTED and removed once service setup
	 * finishes; the map is created only in connect(), and the GATT callbacks read it without a
	 * null check, so connect must run before any connection callback.
	 */
	private static Map<String,Runnable> maprunable;
    UUID[] serviceUuids = new UUID[]{RX_KEY_UUID} ;
    private AsynConnect asynConnect;
	/**
	 * MACs seen advertising one of the three service UUIDs since the worker last cleared the map;
	 * the worker calls connect only for MACs found here.
	 */
	HashMap<String, String> reconnectHashMap = new HashMap<>();
	private BluetoothAdapter.LeScanCallback mLeScanCallback;


	/**
	 * Receives the reverse-geocode answer for a Baidu position and, if a request is pending,
	 * writes one location record per queued MAC.
	 */
	private class OnGetGeoCoderResultListenerImpl implements OnGetGeoCoderResultListener{

		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {
			if(isLocation){
				// A result without coordinates leaves isLocation and location_mac as they are, so
				// the request stays pending for a later result.
				if (arg0 != null && arg0.getLocation() != null) {
					isLocation = false;
					DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
					String name="";
					for(int i=0;i<location_mac.size();i++){
						Log.e(TAG, "ReverseGeoCodeResult"+location_mac.get(i));
						String mac = location_mac.get(i);
						// If several rows share the MAC, the loop keeps the last row's name.
						Cursor cAlarm = dbHelper.select("device_set", null, " mac = ? ",	new String[] { mac }, null, null, null, null);
						while (cAlarm.moveToNext()) {
							name = cAlarm.getString(cAlarm.getColumnIndex("name"));
						}
						cAlarm.close();
                        Map<String, String> map = new HashMap<>();
                        map.put("address", arg0.getAddress());
                        map.put("name", name);
                        map.put("time", DateUtil.getCurrentDatatime());
                        map.put("location", arg0.getLocation().latitude + " " + arg0.getLocation().longitude);
                        map.put("image_url", "default_image.jpg");
                        map.put("mac", mac);
                        map.put("type", type);
                        Cursor c = dbHelper.select("device_set", null, " mac = ?", new String[]{mac}, null, null,
                                null, null);
                        if (c.getCount() == 0) {
                            dbHelper.insert("detail_record", map);
                        } else {
                            dbHelper.insert("detail_record", map);
                        }
                        c.close();
					}
					// Cleared only after every queued MAC has its row, so MACs added later start a
					// new batch.
					location_mac.clear();
					if("1".equals(type)){
					            sendBroadcast(new Intent("locationrefresh"));
								toastUtil.getToast(getResources().getString(R.string.location_success));
					}else {
					            sendBroadcast(new Intent("locationrefresh"));
					}
				}
			}
		}

		public void onGetGeoCodeResult(GeoCodeResult arg0) {
		}

	}

	/**
	 * Position listener registered on mLocClient in onCreate.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// Created on the first non-null position and reused afterwards; onDestroy destroys it
			// only if it exists.
			if (isFirstLoc) {
				isFirstLoc = false;
				geoCoder = GeoCoder.newInstance();
				geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListenerImpl());
			}
			// 逆地理编码坐标转换
			onReceivePoi(location);
		}

		/**
		 * Sends the position to reverse geocoding and stops the client at once, so each start made
		 * by locationbyMap yields a single position even though the option asks for one every 1000
		 * ms; the answer arrives in OnGetGeoCoderResultListenerImpl.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
			double latitude = poiLocation.getLatitude();
			double longitude = poiLocation.getLongitude();
			LatLng latLng = new LatLng(latitude, longitude);
			ReverseGeoCodeOption reverseOption = new ReverseGeoCodeOption();
			reverseOption.location(latLng);
			geoCoder.reverseGeoCode(reverseOption);
			mLocClient.stop();
		}
	}
    /**
     * Delay in ms before the next MSG_RSSI tick, recomputed on every tick.
     */
    int timeDeley;
    /**
     * Besides these named codes the handler uses plain numbers: 7 runs the reconnect queue, 8
     * connects a list of MACs, 10 sends "com.cn.alarm" and 11 raises the lost alert.
     */
    public static final int MSG_CANCEL = 0x2712;
    public static final int MSG_RECORD_START = 0x2713;
    public static final int MSG_RECORD_STOP = 0x2714;
    private Context context;
    private String placename;
    private static final int MASK_UUID16 = 0xffff;
    private static final int MSG_RSSI = 2;
    private Handler mHandler;
    ScanCallback scanCallback;
    private static final String UUID_BASE = "0000-1000-8000-00805F9B34FB";
    /**
     * Index into the GATT key array for the next RSSI read; it is kept between ticks, so the
     * rotation carries on as devices come and go.
     */
    int currentPosition;

	/**
	 * Order matters here: the foreground notification comes first, then stale preference and
	 * database state is reset, and the GATT callback, receiver, scan callbacks, handler and
	 * location client are built in turn.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		logShow("onCreate");
		Resources resources = UILApplication.getInstance().getResources();
		String appName = resources.getString(R.string.app_name);
		String channelId = resources.getString(R.string.app_name);
		// On Android 8 and later the service runs in the foreground with notification id 100001 on
		// a channel named after the app, with its sound turned off; older versions skip both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId,
					appName,NotificationManager.IMPORTANCE_HIGH);
			channel.setSound(null,null);
			NotificationManager manager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
			startForeground(100001, new Notification.Builder(getApplicationContext(),
					channelId).build());
		}
	    context = getApplicationContext();
	    recordUtil = RecordUtil.getInstance(context);
	    toastUtil=new ToastUtil(context);
		share = super.getSharedPreferences("flyjiang_microcontroller", MODE_PRIVATE);
		edit = share.edit();
		// ALLRINGID is the id of the one ring playing in the background, with 0 meaning none; an
		// id left from an earlier run is reset so PlaySoundInBackground can start a new ring.
		int allringid = share.getInt("ALLRINGID", 0);
		if (allringid!=0) {
			edit.putInt("ALLRINGID", 0).apply();
		}
		// 0: map type not chosen yet
		if (MMKVUtils.getInstance().getMapType() == 0){
			// Only while no map type is stored (0): Google when Play services report SUCCESS,
			// Baidu otherwise; locationbyMap later reads this choice.
			turnLocation();
		}

        DatabaseHelper instance = DatabaseHelper.getInstance(this);
		Map<String, String> map = new HashMap<>();
		// state "0" marks a connected device and "1" a disconnected one, as ConnectAndBrocast and
		// disconnectAndBrocast write them; a new service instance holds no GATT, so every row left
		// at "0" is reset to "1" with connect_state false.
		Cursor c = instance.select("device_set", null, " state = ? ", new String[]{"0"}, null, null, null, null);
		while (c.moveToNext()) {
			String mac = c.getString(c.getColumnIndex("mac"));
		  	map.put("state","1");
			instance.update("device_set","mac",mac,map);
			edit.putBoolean(mac+"connect_state",false).apply();
		}
		c.close();

		c = instance.select("device_set", null, null,
				null, null, null, null, null);
		// Clears the transient flags for every known device, because a "connecting" left true
		// would make connect() return without calling connectGatt.
		while (c.moveToNext()) {
			String mac = c.getString(c.getColumnIndex("mac"));
			edit.putBoolean(mac + "connecting", false).apply();
			edit.putBoolean(mac + "disconnecting", false).apply();
			edit.putBoolean(mac + "autodisconnecting", false).apply();
		}
		c.close();

		ring = RingUtil.getInstance(context);

		// Must run before any connect, since connectGatt is handed mGattCallback, which is built
		// here.
		blueCallBack();

		registerBoradcastReceiver();

		// Used by startScanBle on API levels above 26: named devices whose advertisement lists any
		// of the three service UUIDs are noted as reachable in reconnectHashMap, which the worker
		// checks before reconnecting.
		scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);
				BluetoothDevice device = result.getDevice();
				if(device!=null && !TextUtils.isEmpty(device.getName()))
				{
					ScanRecord scanRecord = result.getScanRecord();
					if (scanRecord==null){
						return;
					}
					Log.d(TAG, "device: " + device.getName());

					if( scanRecord.getServiceUuids() != null
							&& ((scanRecord.getServiceUuids().contains(ParcelUuid.fromString(ALARTUUID))
							|| scanRecord.getServiceUuids().contains(ParcelUuid.fromString(KEYUUID))
							|| scanRecord.getServiceUuids().contains(ParcelUuid.fromString(JIANRONG)))) )
					{
						reconnectHashMap.put(device.getAddress(), device.getAddress());
					}
				}
			}
		};
		// Same check for the legacy scan used on API 26 and below, parsing the raw advertisement
		// bytes with ScanRecordUtil.
		mLeScanCallback = (BluetoothDevice device, int rssi, byte[] scanRecord) -> {
			if (device!=null && !TextUtils.isEmpty(device.getName())) {
				ScanRecordUtil scanRecordUtil = ScanRecordUtil.parseFromBytes(scanRecord);
				Log.d(TAG, "device: " + device.getName());
				if( scanRecordUtil != null && scanRecordUtil.getServiceUuids() != null
						&& ((scanRecordUtil.getServiceUuids().contains(ParcelUuid.fromString(ALARTUUID))
						|| scanRecordUtil.getServiceUuids().contains(ParcelUuid.fromString(KEYUUID))
						|| scanRecordUtil.getServiceUuids().contains(ParcelUuid.fromString(JIANRONG)))) )
				{
					reconnectHashMap.put(device.getAddress(), device.getAddress());
				}
			}
		};
        // Built with no Looper argument on the thread running onCreate, the main thread, so every
        // case below runs there, including work posted from the worker thread and from the GATT
        // callbacks.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
					case MSG_RSSI:
						/*遍历hashmap中的蓝牙连接进行readrssi*/
						Map<String,BluetoothGatt> gattSnapshot = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());
						gattSnapshot.putAll(hashMapBluetoothGatt);
						Object[] gattKeys = gattSnapshot.keySet().toArray();
						// Round-robin RSSI polling: one readRemoteRssi per tick, on the next GATT
						// in key order. The position wraps to 0 after the last one, and also when
						// a dropped device left it past the end.
						if (currentPosition >= gattSnapshot.size()){
							currentPosition = 0;
						}
						if (currentPosition < gattSnapshot.size()){
							gattSnapshot.get(gattKeys[currentPosition]).readRemoteRssi();
							currentPosition++;
							if (currentPosition == gattSnapshot.size()){
								currentPosition = 0;
							}
						}
						if (gattSnapshot.size() == 0){
							timeDeley = 1;
						}else {
							// One read per tick with a delay of 1000 / n ms gives each device
							// about one read per second; for example 4 GATTs give 250 ms ticks and
							// a full round every 1000 ms. With no GATT the tick repeats after 1
							// ms.
							timeDeley = 1000 / gattSnapshot.size();
						}
						mHandler.sendEmptyMessageDelayed(MSG_RSSI, timeDeley);
						break;
					// Sent by broadcastUpdate after a double click, so the pending single-click
					// task finds singleClick false and skips its action.
					case MSG_CANCEL:
						singleClick=false;
						break;
					case 7:
						Log.e(TAG,"开启任务队列，把连接断开的设备加入列表进行重新连接，3秒内进行重连");
						// Created on the first message 7 and reused afterwards; its constructor
						// starts the worker thread.
						if (asynConnect == null){
							asynConnect = new AsynConnect();
						}
						// This snapshot is needed because loadAsynConnect removes each mac from
						// mac_map while it is being walked.
						Map<String,String> macSnapshot = Collections.synchronizedMap(new HashMap<String, String>());
						macSnapshot.putAll(mac_map);
						Object[] keys = macSnapshot.keySet().toArray();
						for (int i = 0; i < macSnapshot.size(); i++) {
							asynConnect.loadAsynConnect(macSnapshot.get(keys[i]));
						}
						// Reschedules itself every 30 s, so MACs the worker puts back into mac_map
						// are retried; DisConnectAndPutReconnectMap removes pending 7s before
						// sending one, which keeps a single chain of these messages.
						mHandler.sendEmptyMessageDelayed(7, 30000);
						break;
					case MSG_RECORD_START:
						toastUtil.getToast(getResources().getString(R.string.record_start));
						break;
					case MSG_RECORD_STOP:
						toastUtil.getToast(getResources().getString(R.string.record_stop));
						break;

					case 10:
						sendBroadcast(new Intent("com.cn.alarm"));
						break;
					// Sent by the worker 10 s after it sees a device still marked connected but
					// auto-disconnected; enableTXNotification removes pending 11s, so a reconnect
					// within those 10 s shows no alert.
					case 11:
						String mac=msg.getData().getString("mac");
						// Cancels a pending find timer stored under this MAC's "msgid" in
						// ConnectActivity, resets the id to 0 and asks the UI to refresh its find
						// button.
						if (ConnectActivity.Timerhandler!=null){
							ConnectActivity.Timerhandler.removeMessages(share.getInt(mac + "msgid", 0));
						}
						if (ConnectActivity.handid!=null){
							ConnectActivity.handid.remove(Integer.valueOf(share.getInt(mac + "msgid", 0)));
						}
						edit.putInt(mac + "msgid", 0).apply();
						sendBroadcast(new Intent("update.find.device.button").putExtra("mac", mac ));
						String tones = msg.getData().getString("tones");
						Log.e("STATE_CONNECTED","task.mac"+mac);
						Log.e("life",share.getBoolean(mac + "is_alarm",true)+"");
						// "is_alarm" defaults to true and is set false after the alert, so a
						// device raises one lost alert until enableTXNotification sets it true
						// again on the next successful connection.
						if (share.getBoolean(mac + "is_alarm",true)) {
							Intent lostIntent = new Intent(getApplicationContext(), AlertDialogActivity.class);
							lostIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							lostIntent.putExtra("from", "lost");
							edit.putBoolean(mac + "lost", true).apply();
							DatabaseHelper dbHelper = DatabaseHelper.getInstance(UartService.this);
							Cursor cAlarm = dbHelper.select("device_set", null, " mac = ? ", new String[]{mac}, null, null, null, null);
							String name = "";
							int id=0;
							while (cAlarm.moveToNext()) {
								id = cAlarm.getInt(cAlarm.getColumnIndex("id"));
								name = cAlarm.getString(cAlarm.getColumnIndex("name"));
							}
							cAlarm.close();
							lostIntent.putExtra("msg", name+getResources().getString(R.string.txt_Has_lost_connection));
							lostIntent.putExtra("mac", mac);
							lostIntent.putExtra("tones", tones+"");
							lostIntent.putExtra("name", name+"");

							Intent intent = new Intent("handlesend");
							intent.putExtra("mac", mac);
							sendBroadcast(intent);

							Log.e(TAG, "location_mac_LOST11" + mac);
							wakeUpScreen();
							// In the foreground the dialog starts directly and "hasstart" is set,
							// which the worker later uses to finish the disconnect after its
							// 5-minute window; in the background a notification, the stored intent
							// and a ring take its place.
							if (!Constants.isApplicationBroughtToBackground(context)) {
								startActivity(lostIntent);
								edit.putBoolean(mac + "hasstart", true).apply();
							} else {
								backgroundLost.put(mac,lostIntent);
								NotificationUtil.showNotification(context, lostIntent,id);
								UILApplication.getInstance().setIntent(lostIntent);
								UILApplication.getInstance().setDialogShow(true);
								UILApplication.getInstance().setNotifyId(id);
								// Integer.valueOf parses the tones string, which the worker's
								// message carries as "1".
								PlaySoundInBackground(Integer.valueOf(tones));
							}
							edit.putBoolean(mac + "is_alarm", false).apply();
						}

							// Runs whether or not the alert was shown: queues a location record of
							// type "0", then marks the device disconnected while leaving
							// "autodisconnecting" set so the worker keeps retrying it.
							location_mac.add(mac);
							isLocation = true;
							type = "0";
							locationbyMap();
							edit.putString(mac+"mac",mac).apply();
							edit.putBoolean(mac + "LostNow", true).apply();
							logShow("失去连接发广播");
							LostDisconnectAndBrocast(mac);
						break;

                    // Sent by the "connecting.device" receiver so that connect runs on this
                    // thread.
                    case 8:
						ArrayList<String> connectedList = (ArrayList<String>) msg.getData()
								.getSerializable("data");
						// Each MAC not yet connected is either connected or skipped as already
						// connecting, then removed from the list; the i-- keeps the index on the
						// element that slid into its place. Example: ["A","B"] with A connected
						// keeps A at index 0, connects B, removes it and ends as ["A"].
						if (connectedList!=null){
							for (int i = 0; i < connectedList.size(); i++) {
								if (!share.getBoolean(connectedList.get(i) + "connect_state", false)) {
									if (!share.getBoolean(connectedList.get(i) + "connecting", false)) {
										boolean isTrueConnect = connect(connectedList.get(i));
										Log.e(TAG,"rao handler8 连接结果："+ isTrueConnect);
									} else {
                                        Log.e("STATE_CONNECTED", share.getBoolean(connectedList.get(i) + "connecting", false)+"");
										Log.e("STATE_CONNECTED", share.getBoolean(connectedList.get(i) + "disconnecting", false)+"");
										Log.e("STATE_CONNECTED", share.getBoolean(connectedList.get(i) + "autodisconnecting", false)+"");
										Log.e("STATE_CONNECTED", "手动重连发现已经正在连接");
									}
									connectedList.remove(i);
									i--;
								}
							}
						}
                        break;
                }
            }
        };
		// Started here whatever map type was chosen; the first position is reverse-geocoded but
		// dropped by the listener unless a location request is pending, and onReceivePoi stops the
		// client after it.
		LocationClientOption option = new LocationClientOption();
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();

	}

    private void turnLocation() {
		if (onCheckGooglePlayServices()) {
			MMKVUtils.getInstance().setMapType(Constants.MAP_GOOGLE);
		}else {
			MMKVUtils.getInstance().setMapType(Constants.MAP_BAIDU);
		}
    }

    private boolean onCheckGooglePlayServices() {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
		return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Removing all handler messages ends the RSSI loop, the reconnect loop and pending watchdogs.
     * The worker is stopped by clearing isRunning and notifying the monitor it waits on, though a
     * worker busy with queued tasks works through them first.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
        mHandler.removeCallbacksAndMessages(null);
		mLocClient.stop();
		if (geoCoder != null) {
			geoCoder.destroy();
		}
		if (asynConnect != null) {
			asynConnect.isRunning = false;
			synchronized (asynConnect.runnable) {
				asynConnect.runnable.notify();
			}
		}
		// Iterates over a copy because close removes each GATT from hashMapBluetoothGatt.
		Map<String,BluetoothGatt> gattSnapshot = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());
		gattSnapshot.putAll(hashMapBluetoothGatt);
		Object[] keys = gattSnapshot.keySet().toArray();
		for (int i = 0; i < gattSnapshot.size(); i++) {
			if (gattSnapshot.get(keys[i])!=null){
				close(gattSnapshot.get(keys[i]));
			}
		}
		logShow("onDestroy");
	}

	/**
	 * Builds the one BluetoothGattCallback shared by every connection; each callback tells devices
	 * apart only through gatt.getDevice().getAddress(). On a NoClassDefFoundError the failure
	 * string goes to toastUtil and mGattCallback stays null.
	 */
	private void blueCallBack() {
		try{


		mGattCallback = new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
											  int status) {
				super.onCharacteristicWrite(gatt, characteristic, status);
			}



			/*readrssi回调*/
			@Override
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
				// Smooths each reading against the value stored under the bare MAC key, where 0
				// means no reading yet: within 8 dB it stores the average, beyond that it stores
				// the point halfway between the new and the stored reading.
				super.onReadRemoteRssi(gatt, rssi, status);
				String mac_address = gatt.getDevice().getAddress();
				//获取保存的rssi
				int rssiShared = share.getInt(mac_address, 0);
				Integer count = mHmCounts.get(mac_address);
				if (count == null){
					count = 0;
					mHmCounts.put(mac_address, 0);
				}
				/*rssi计算方式*/
				if (rssiShared == 0){
					edit.putInt(mac_address, rssi).apply();
				}else {
					// Example: stored -60, read -80: difference 20, half 10, so -70 is stored.
					// Stored -60, read -71: half 5, so -66 is stored, one step from the -65 the
					// average branch would give.
					int diffRssi = rssiShared-rssi;
					if (Math.abs(diffRssi)<=8){
						rssiAverage = (rssiShared+rssi)/2;
						edit.putInt(mac_address, rssiAverage).apply();
					}else {
						diffRssi = Math.abs(diffRssi);
						diffRssi = diffRssi/2;
						if (rssiShared>rssi){
							edit.putInt(mac_address, rssi+diffRssi).apply();
						}else {
							edit.putInt(mac_address, rssi-diffRssi).apply();
						}
					}
				}
				// With the round-robin polling each device is read about once a second, so the
				// block below runs for it about every 8 seconds.
				count++;
				mHmCounts.put(mac_address,count);
				/*蓝牙泄露检测页面刷新*/
				if(count%8==0){
					if(UILApplication.getInstance().radarActivity!=null){
                        try {
                            RadarInfomationActivity.mHandler.sendEmptyMessage(0);
                        }catch (Exception e){

                        }

					}

					Object[] keys = hashMapBluetoothGatt.keySet().toArray();
					for (int i = 0; i < keys.length; i++) {
						/*更新每个设备的rssi值，用累加rssi/rssi次数*/
						if (keys[i].equals(mac_address)){
							totalRssi.put(mac_address, totalRssi.get(mac_address)+Math.abs(rssi));
						}
					}

					//根据设置的报警距离进行报警
					DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
					Cursor device_set = dbHelper.select("device_set", null, " mac = ? ",
							new String[] { mac_address }, null, null, null, null);
					// Defaults when the MAC has no row: threshold "2", not losting, distance 0.
					int alarm_distance = 0;
					String alarm_str = "2";
					int losting = 0;
					while (device_set.moveToNext()) {
						alarm_distance = device_set.getInt(device_set.getColumnIndex("alarm_distance"));
						alarm_str = device_set.getString(device_set.getColumnIndex("alarm_str"));
						losting = device_set.getInt(device_set.getColumnIndex("losting"));
					}
					device_set.close();

					/*距离算法*/
					int absRssi=Math.abs(share.getInt(mac_address, 0));
					Log.e(TAG, "a:"+absRssi);
					// Log-distance estimate d = 10^((|rssi| - 69) / 25), rounded by adding 0.5 and
					// truncating. Example: -79 gives 10^0.4 ≈ 2.51, stored as 3; -94 gives 10.5,
					// stored as 10; -69 gives 1.
					Float f = (float) ((absRssi-69)/(10*2.5));
					int distance = (int) (Math.pow(10, f)+0.5);
					Map<String, String> map = new HashMap<>();
					map.put("alarm_distance", distance+"");
					dbHelper.update("device_set", "mac", mac_address, map);

					// The checks below use alarm_distance as read before this update, which is the
					// value from the previous round, so a new estimate acts one round later.
					logShow("distance: " + alarm_distance);
					// Only a device not marked losting is checked; alarm_str "0", "1" and "2"
					// alert above 3, 8 and 15. Example: a stored distance of 10 alerts under "0"
					// and "1" but not under "2". Crossing sends the alarm-on broadcast, which this
					// service turns into an alert write to the device, and calls outOfDistance.
					if(losting==0){
						if (alarm_str.equals("0")) {
							if (alarm_distance > 3) {
								sendBroadcast(new Intent("find.devicel.alarm.on").putExtra("mac", mac_address ));
								sendBroadcast(new Intent("com.cn.alarm").putExtra("mac", mac_address ));
								outOfDistance(gatt);
								Log.d(TAG, "sendBroadcast FIND_DEVICE_ALARM_ON: 4");
							} else {
								// Clearing curDate lets the next crossing alert at once.
								curDate = null;
							}
						} else if (alarm_str.equals("1")){
							if (alarm_distance > 8) {
								sendBroadcast(new Intent("find.devicel.alarm.on").putExtra("mac", mac_address ));
								sendBroadcast(new Intent("com.cn.alarm").putExtra("mac", mac_address ));
								outOfDistance(gatt);
								Log.d(TAG, "sendBroadcast FIND_DEVICE_ALARM_ON: 5");
							} else {
								curDate = null;
							}
						} else if (alarm_str.equals("2")){
							if (alarm_distance > 15) {
								sendBroadcast(new Intent("find.devicel.alarm.on").putExtra("mac", mac_address ));
								sendBroadcast(new Intent("com.cn.alarm").putExtra("mac", mac_address ));
								outOfDistance(gatt);
								Log.d(TAG, "sendBroadcast FIND_DEVICE_ALARM_ON: 6");
							} else {
								curDate = null;
							}
						}
					}
					//置0，进行下一轮
					totalRssi.put(mac_address,0);
				}
			}

            // The first crossing (curDate null) alerts at once and starts the timer; later calls
            // alert again only after more than 5 s. Both are gated on the device's "is_alarm",
            // which each alert sets false, so a device gets one alert until that flag is set true
            // again.
            private void outOfDistance(BluetoothGatt gatt) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date endDate = new Date(System.currentTimeMillis());
                    Log.e("endDate", endDate +String.valueOf(curDate));
                    if (curDate == null) {
                        curDate = new Date(System.currentTimeMillis());
                        if(share.getBoolean(gatt.getDevice().getAddress()+"is_alarm",true)){
							int mCurrent_alarm_ring_id = share.getInt(gatt.getDevice().getAddress()+"current_alarm_ring_id",
									0);
							ring.stopSound(mCurrent_alarm_ring_id);
							Intent alertIntent = new Intent(getApplicationContext(), AlertDialogActivity.class);
							alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							alertIntent.putExtra("mac", gatt.getDevice().getAddress());
							alertIntent.putExtra("from", "outOfDistance");
                            String mac = gatt.getDevice().getAddress();
                            DatabaseHelper dbHelper = new DatabaseHelper(UartService.this, null, null, 1);
                            Cursor cAlarm = dbHelper.select("device_set", null, " mac = ? ", new String[]{mac}, null, null, null, null);
                            String name = "";
                            int id=0;
                            while (cAlarm.moveToNext()) {
                                id = cAlarm.getInt(cAlarm.getColumnIndex("id"));
                                name = cAlarm.getString(cAlarm.getColumnIndex("name"));
                            }
                            cAlarm.close();
							alertIntent.putExtra("msg", getResources().getString(R.string.txt_Your) + name + getResources().getString(R.string.txt_Left_the_safe_distance));
                            Log.e("msgU", getResources().getString(R.string.txt_Your) + name + getResources().getString(R.string.txt_Left_the_safe_distance));
							alertIntent.putExtra("name", name);
							alertIntent.putExtra("tones", "1");
							Log.e("curDate", String.valueOf(curDate));
							wakeUpScreen();
							if (!Constants.isApplicationBroughtToBackground(context)) {
								// In the foreground the dialog is skipped when this MAC's
								// "current_alarm_mac" already equals the MAC.
								if(!share.getString(mac+"current_alarm_mac", "").
                                        equals(mac)){
									startActivity(alertIntent);
								}
							} else {
								NotificationUtil.showNotification(context, alertIntent,id);
								UILApplication.getInstance().setIntent(alertIntent);
								UILApplication.getInstance().setDialogShow(true);
								UILApplication.getInstance().setNotifyId(id);
								PlaySoundInBackground(1);
							}
							edit.putBoolean(gatt.getDevice().getAddress()+"is_alarm", false).apply();
						}
                    }
                    // After the first block curDate is now, so the difference is 0 and this block
                    // never fires in the same call.
                    if (endDate.getTime() - curDate.getTime() > 5 * 1000) {
                        curDate = new Date(System.currentTimeMillis());
						if(share.getBoolean(gatt.getDevice().getAddress()+"is_alarm",true)){
							int mCurrent_alarm_ring_id = share.getInt(gatt.getDevice().getAddress()+"current_alarm_ring_id",
									0);
							ring.stopSound(mCurrent_alarm_ring_id);
							Intent alertIntent = new Intent(getApplicationContext(), AlertDialogActivity.class);
							alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							alertIntent.putExtra("mac", gatt.getDevice().getAddress());
							alertIntent.putExtra("from", "outOfDistance");
                            String mac = gatt.getDevice().getAddress();
                            DatabaseHelper dbHelper = new DatabaseHelper(UartService.this, null, null, 1);
                            Cursor cAlarm = dbHelper.select("device_set", null, " mac = ? ",
                                    new String[]{mac}, null, null, null, null);
                            String name = "";
                            int id=0;
                            while (cAlarm.moveToNext()) {
                                id = cAlarm.getInt(cAlarm.getColumnIndex("id"));
                                name = cAlarm.getString(cAlarm.getColumnIndex("name"));
                            }
                            cAlarm.close();
							alertIntent.putExtra("msg", getResources().getString(R.string.txt_Your) + name + getResources().getString(R.string.txt_Left_the_safe_distance));
							alertIntent.putExtra("name", name);
							Log.e("curDate", String.valueOf(curDate));
							wakeUpScreen();
							if (!Constants.isApplicationBroughtToBackground(context)) {
								startActivity(alertIntent);
							} else {
								NotificationUtil.showNotification(context, alertIntent,id);
								PlaySoundInBackground(1);
							}
							edit.putBoolean(gatt.getDevice().getAddress()+"is_alarm", false).apply();
						}
                    }
            }
                /*连接状态回调*/
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				// Only CONNECTED, CONNECTING and DISCONNECTED are handled; status is logged only.
				BluetoothDevice device = gatt.getDevice();
                Log.e("onConnectionStateChange",device.getAddress()+
						":status="+status+" ,newState="+newState);
				if (newState == BluetoothProfile.STATE_CONNECTED) {

					//停止链接倒计时重新连接
                    // 如果该设备是手动断开的，清楚
                    if(share.getBoolean(device.getAddress()+"disconnecting", false)){
						// A STATE_CONNECTED while "disconnecting" is set means a disconnect was
						// asked for during the attempt, so the device leaves the reconnect set and
						// is closed; the watchdog and discovery below still run for it.
						mac_map.remove(device.getAddress());
						close(gatt);
					}
					Log.e(TAG, "STATE_CONNECTED"+device.getAddress());
					// A 10 s watchdog is posted, replacing any earlier one for this MAC. If the
					// MAC is still "connecting" when it runs, setup never finished, and it resets
					// every device_set row: connected rows to "1", connect_state false and all
					// transient flags false, for all devices rather than this one alone.
					if(maprunable.get(device.getAddress())!=null){
                        Log.e("STATE_CONNECTED","重新触发发现服务"+device.getAddress());
						// 取消重连runable
						mHandler.removeCallbacks(maprunable.get(device.getAddress()));
						maprunable.remove(device.getAddress());
                        Runnable runnable = () -> {
							Log.e("STATE_CONNECTED","重新触发发现服务 connecting"+share.getBoolean(device.getAddress()+"connecting", false));
                            /*重连中*/
                            if (share.getBoolean(device.getAddress() + "connecting", false)) {
								Log.e("STATE_CONNECTED","discarservice fail22"+device.getAddress());
								getBluetoothAdapter();
                                DatabaseHelper dbHelper = DatabaseHelper.getInstance(UartService.this);
                                Cursor cAlarm = dbHelper.select("device_set", null, " state = ? ",
                                        new String[]{"0"}, null, null, null, null);
								Map<String, String> map = new HashMap<>();
                                while (cAlarm.moveToNext()) {
                                    String mac = cAlarm.getString(cAlarm.getColumnIndex("mac"));
                                    map.put("state", "1");
                                    dbHelper.update("device_set", "mac", mac, map);
                                    edit.putBoolean(mac + "connect_state", false).apply();
                                }
                                cAlarm.close();

                                cAlarm = dbHelper.select("device_set", null, null,
                                        null, null, null, null, null);
                                while (cAlarm.moveToNext()) {
                                    String mac = cAlarm.getString(cAlarm.getColumnIndex("mac"));
                                    edit.putBoolean(mac + "connecting", false).apply();
                                    edit.putBoolean(mac + "disconnecting", false).apply();
                                    edit.putBoolean(mac + "autodisconnecting", false).apply();
                                }
                                cAlarm.close();
								getBluetoothAdapter();
							}
						};
						maprunable.put(device.getAddress(),runnable);
						mHandler.postDelayed(runnable, 10000);

					}else {
						Log.e(TAG, "第一次重新触发发现服务"+device.getAddress());
                        Runnable runnable = () -> {
							Log.e("STATE_CONNECTED","重新触发发现服务 connecting"+share.getBoolean(device.getAddress()+"connecting", false));
                            /*重连中*/
                            if (share.getBoolean(device.getAddress() + "connecting", false)) {
								Log.e("STATE_CONNECTED","discarservice fail"+device.getAddress());
								getBluetoothAdapter();
                                DatabaseHelper dbHelper = DatabaseHelper.getInstance(UartService.this);
                                Cursor cAlarm = dbHelper.select("device_set", null, " state = ? ",
                                        new String[]{"0"}, null, null, null, null);
								Map<String, String> map = new HashMap<>();
                                while (cAlarm.moveToNext()) {
                                    String mac = cAlarm.getString(cAlarm.getColumnIndex("mac"));
                                    map.put("state", "1");
                                    dbHelper.update("device_set", "mac", mac, map);
                                    edit.putBoolean(mac + "connect_state", false).apply();
                                }
                                cAlarm.close();

                                cAlarm = dbHelper.select("device_set", null, null,
                                        null, null, null, null, null);
                                while (cAlarm.moveToNext()) {
                                    String mac = cAlarm.getString(cAlarm.getColumnIndex("mac"));
                                    edit.putBoolean(mac + "connecting", false).apply();
                                    edit.putBoolean(mac + "disconnecting", false).apply();
                                    edit.putBoolean(mac + "autodisconnecting", false).apply();
                                }
                                cAlarm.close();
								getBluetoothAdapter();
							}
						};
						maprunable.put(device.getAddress(),runnable);
						mHandler.postDelayed(runnable, 10000);
					}
					// Leads to onServicesDiscovered; on success enableTXNotification clears
					// "connecting" and cancels the watchdog.
					gatt.discoverServices();

				} else if (newState == BluetoothProfile.STATE_CONNECTING) {
					Log.e("STATE_CONNECTING",device.getAddress());
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Log.e("STATE_CONNECTED","STATE_DISCONNECTED"+device.getAddress());

					String mac = device.getAddress();
					Log.e("STATE_CONNECTED",mac+"手动断开成功发现了。。。服务,connecting"+share.getBoolean(mac
                            + "connecting",
                            false)+"autodisconnecting"+share.getBoolean(mac+"autodisconnecting",false));

					// gatt.close() happens only when no attempt is marked "connecting", so a GATT
					// still being connected stays open.
					if(!share.getBoolean(mac+"connecting",false)){
						autodisconnectclose(gatt);
						logShow("close gatt");
						gatt.close();
					}
					Log.e("STATE_CONNECTED",mac +"手动断开成功");
					edit.putString(mac+"mac",mac).apply();
					if (mac_map==null){
						mac_map = new HashMap<String,String>();
					}
					Log.e("onConnectionStateChange","disconnecting :"
							+share.getBoolean(mac+"disconnecting", false)+","+
							mac+","+share.getBoolean(mac+"connect_state",false));

                    /*断连广播发送*/
                    // 手动关闭，autodisconnecting为表示，特别处理
                    if(!share.getBoolean(mac+"disconnecting",false)
							&&share.getBoolean(mac+"connect_state",false)
                            &&!share.getBoolean(mac+"autodisconnecting",false))
                    {
						// Branches are tried in order and only the first match runs: an unexpected
						// drop of a connected device is queued for reconnection; a user disconnect
						// ends in disconnectAndBrocast; a failed attempt cancels its watchdog and
						// does the same; and a device that reported shutdown, whose connect_state
						// is already false, is queued for reconnection.
						DisConnectAndPutReconnectMap(gatt, mac);
					} else if(!share.getBoolean(mac + "connecting", false)
							&&!share.getBoolean(mac + "autodisconnecting", false)
							&&!share.getBoolean(mac + "hasshutdown", false)){
                        Log.e("STATE_CONNECTED", mac +"手动断开成功并刷新UI");
                        disconnectAndBrocast(mac);
						Log.e("onConnectionStateChange","手动断开成功"+mac);
					} else if(share.getBoolean(mac +"connecting", false)&&!share.getBoolean(mac +
                                    "hasshutdown", false)){
						if (maprunable.get(mac) != null) {
							// 取消重连runable
							mHandler.removeCallbacks(maprunable.get(mac));
						}
						disconnectAndBrocast(mac);
					} else if(share.getBoolean(mac + "hasshutdown", false)){
						DisConnectAndPutReconnectMap(gatt, mac);
					}
				}
			}

			// Marks the device "autodisconnecting" so later events take the reconnect path, and
			// sends message 7 now instead of waiting for the 30 s tick; removing pending 7s first
			// keeps one self-rescheduling chain.
			private void DisConnectAndPutReconnectMap(BluetoothGatt gatt, String mac) {
				autodisconnectclose(gatt);
				gatt.close();
				mac_map.put(mac,mac);
				Log.e("STATE_CONNECTED","自动断开加入重连队列"+ mac);
				edit.putBoolean(mac+"autodisconnecting",true).apply();
				Log.e(TAG, "rao 自动断开加入重连队列" + mac);
                mHandler.removeMessages(7);
                mHandler.sendEmptyMessage(7);
            }

            // A device with no device_set row is closed and dropped from reconnection; a failed
            // discovery does nothing here, leaving the 10 s watchdog to clear the "connecting"
            // flag.
            @Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.e("STATE_CONNECTED", gatt.getDevice().getAddress() +
                            "发现了。。。服务");

					DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
					Cursor cursor = dbHelper.select("device_set", null, " mac = ? ",
							new String[] { gatt.getDevice().getAddress() }, null, null, null, null);

					if (cursor.getCount() == 0){
						if (mac_map!=null){
							mac_map.remove(gatt.getDevice().getAddress());
						}
						close(gatt);
						return;
					}
					enableTXNotification(gatt);
				}
			}

			/*读数据*/
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
											 int status) {

				// enableTXNotification issues the battery read; isuser false keeps a read out of
				// click counting.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					Log.e("onCharacteristicRead",gatt.getDevice().getAddress()+" ,"+characteristic.getValue() );
                    isuser=false;
					broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt);
				}
			}

            /*如果使能成功,则会在这里收到通知*/
            @Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {


                Log.e("context",context.toString());
                Log.e("onCharacteristicChanged",characteristic.getValue().toString());
                // Notifications come from the key, battery and disconnect-reason characteristics
                // enabled in enableTXNotification; isuser true lets broadcastUpdate count them as
                // presses.
                isuser=true;
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt);
			}
		};
		}catch (NoClassDefFoundError e){
			toastUtil.getToast(context.getString(R.string.manage_device_cant_conn_blue));
		}
	}

    /**
     * UUID to triggle alertNotification
     */
    public static final UUID RX_ALART_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_CHAR_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");
	public static UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
	public static UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    public static UUID RX_KEY_UUID = UUID.fromString(KEYUUID);
	public static UUID RX_KEY_PRESS_UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    public static UUID User_Config = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB");
    public static UUID Disconnect_Reason = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
    public static UUID Ble_Name_Change = UUID.fromString("0000FFF3-0000-1000-8000-00805F9B34FB");
    /**
     * Static map of GATTs whose services are set up, filled by enableTXNotification and emptied by
     * close and autodisconnectclose; RSSI polling, alert writes and name changes all find devices
     * here.
     */
    private static Map<String,BluetoothGatt> hashMapBluetoothGatt = new HashMap<String,BluetoothGatt>();
    /**
     * Scratch slots for the characteristics of the device being set up; enableTXNotification
     * copies them into locals for its delayed tasks.
     */
    BluetoothGattCharacteristic KEYChar = null;
	BluetoothGattCharacteristic DisconnectChar = null;
    BluetoothGattCharacteristic BATTERYChar = null;
	/**
	 * Per-MAC press state for double-click detection, created on a device's first counted press.
	 */
	HashMap<String, ClickState> clickCount=new HashMap<String, ClickState>();

    /**
     * One timer for all devices: the time of the last out-of-distance alert, cleared whenever any
     * device is back within range.
     */
    private Date curDate;

    /**
     * Converts the value into upper-case hex with two digits per byte, for example {0x01, 0x5A}
     * becomes "015A", then compares that string; battery values end early, and every other value
     * goes on to the press counting below.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        final byte[] data = characteristic.getValue();
        StringBuilder stringBuilder = new StringBuilder(data.length);

        for (byte byteChar : data){
        	Log.e("防丢器关机","" + byteChar);
            stringBuilder.append(String.format("%02X", byteChar));
        }
        String mData = stringBuilder.toString();

        // Battery Level is the standard GATT battery characteristic. Its hex string is parsed back
        // to an int. Example: 0x64 → "64" → 100. A battery value ends here: 0x5A is 90 %, no shutdown.
        if (BATTERY_LEVEL.equals(characteristic.getUuid())) {

			Log.e("电量",""+Integer.parseInt(mData,16));
			Map<String, String> mBatteryMap = new HashMap<>();
			mBatteryMap.put("mBatteryLevel", ""+Integer.parseInt(mData,16));
			DatabaseHelper.getInstance(context).update("device_set", "mac", gatt.getDevice().getAddress(), mBatteryMap);
			sendBroadcast(new Intent("flyjiang.user.updatedevice_state").putExtra("mac", gatt.getDevice().getAddress()));
			return;
		}

		// The "5A" path cancels any pending find timer, drops the MAC from the reconnect set,
		// shows the shutdown alert, sets "hasshutdown" and marks the device disconnected; with
		// connect_state now false, the later STATE_DISCONNECTED reaches the "hasshutdown" branch
		// and the device is queued for reconnection.
		if("5A".equals(mData)){
			if (ConnectActivity.Timerhandler!=null){
				ConnectActivity.Timerhandler.removeMessages(share.getInt(gatt.getDevice().getAddress() + "msgid", 0));
			}
			if (ConnectActivity.handid!=null){
				ConnectActivity.handid.remove(Integer.valueOf(share.getInt(gatt.getDevice().getAddress() + "msgid", 0)));
			}
			edit.putInt(gatt.getDevice().getAddress() + "msgid", 0).apply();
			sendBroadcast(new Intent("update.find.device.button").putExtra("mac", gatt.getDevice().getAddress() ));
			mac_map.remove(gatt.getDevice().getAddress());
			String mac = gatt.getDevice().getAddress();
			Intent btShutdown = new Intent(getApplicationContext(), AlertDialogActivity.class);
			btShutdown.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			btShutdown.putExtra("mac", gatt.getDevice().getAddress());
			btShutdown.putExtra("from", "shutdown");
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
			Cursor cAlarm = dbHelper.select("device_set", null, " mac = ? ", new String[]{mac}, null, null, null, null);
			String name = "";
			int id=0;
			while (cAlarm.moveToNext()) {
				id = cAlarm.getInt(cAlarm.getColumnIndex("id"));
				name = cAlarm.getString(cAlarm.getColumnIndex("name"));
			}
			cAlarm.close();
			btShutdown.putExtra("msg", getResources().getString(R.string.txt_Equipment)+ name +getResources().getString(R.string.already_close));
			btShutdown.putExtra("mac", mac);
			btShutdown.putExtra("tones", "1");
			btShutdown.putExtra("name", name+"");
			wakeUpScreen();
			if (!Constants.isApplicationBroughtToBackground(context)) {
                    startActivity(btShutdown);
			} else {
				NotificationUtil.showNotification(context, btShutdown,id);
				UILApplication.getInstance().setIntent(btShutdown);
				UILApplication.getInstance().setDialogShow(true);
				UILApplication.getInstance().setNotifyId(id);
				PlaySoundInBackground(1);
			}
			edit.putBoolean(mac+"hasshutdown",true).apply();
			disconnectAndBrocast(mac);
		}
		String mac = gatt.getDevice().getAddress();
		ClickState states = clickCount.get(mac);
		Log.e(TAG, "按键进入");
		// Only a notification advances the count; a read leaves the device's state unchanged.
		if (isuser) {

			if(states==null){
				states = new ClickState(0, true, 0, 0);
				clickCount.put(mac, states);
			}
			count=states.getCount()+1;
			states.setCount(count);
		}

		// Example: presses at 0 ms and 600 ms make the count 2 with a gap under 1000 ms, so
		// doubleClick runs and MSG_CANCEL stops the single-click task; a lone press at 0 ms lets
		// that task run its single click at 1000 ms and reset the count, so a later press starts
		// again at 1.
		singleClick=true;
		if (states.getCount() == 1) {
			states.setFirClick(System.currentTimeMillis());
		} else if(states.getCount()==2) {
			states.setSecClick(System.currentTimeMillis());
			if (states.getSecClick() - states.getFirClick() < 1000) {
				states.setSingleClick(false);
				Log.e(TAG, "按键双击");
				doubleClick(gatt,mData);
				mHandler.sendEmptyMessage(MSG_CANCEL);
			}
			// Any second press resets the state, so a third quick press counts as a new first
			// press.
			states.setCount(0);
			states.setFirClick(0);
			states.setSecClick(0);
		}
		if (states.getCount() == 1) {
			// Scheduled by the first press only; after 1 s it runs the single-click action unless
			// a double click cleared singleClick, then zeroes the device's ClickState either way.
			mHandler.postDelayed(() -> {
				Log.e(TAG, "singleClick");
                if (singleClick) {
                    singleClick(gatt,mData);
                }
                String mac1 = gatt.getDevice().getAddress();
                ClickState states1 = clickCount.get(mac1);
                states1.setCount(0);
                states1.setFirClick(0);
                states1.setSecClick(0);
            }, 1000);
		}
	}

	/**
	 * Acts only on the value "01" and on the "page" preference, whose default 8 matches neither
	 * branch: page 2 broadcasts "photo.or.location" in camera mode and otherwise records a
	 * location, page 1 only records a location.
	 */
	private void singleClick(BluetoothGatt gatt,String mData) {
		if("01".equals(mData)&&2==share.getInt("page", 8)){
			// Runs first and sets "refruseLocation" true when the press silenced a running find
			// alarm, so the check below takes no location for that press.
			CancelAlarmandClearQueue(gatt);
			if (share.getBoolean("is_camera", false)||
					share.getBoolean(gatt.getDevice().getAddress()+"refruseLocation",false)){
				sendBroadcast(new Intent("photo.or.location"));
			}else{
                    location_mac.add(gatt.getDevice().getAddress());
                    isLocation = true;
                    type = "1";
                    locationbyMap();
							}
		}else if("01".equals(mData)&&1==share.getInt("page", 8)){
			CancelAlarmandClearQueue(gatt);
			Log.e("refruseLocation","rao"+share.getBoolean(gatt.getDevice().getAddress()+"refruseLocation",false));
			if (!share.getBoolean(gatt.getDevice().getAddress()+"refruseLocation",false)){
				Log.e("stopSoundinactivity","定位");
				location_mac.add(gatt.getDevice().getAddress());
				isLocation = true;
				type = "1";
				locationbyMap();
				}
		}
	}

	/**
	 * With Baidu, restarting the client lets MyLocationListener take one position and pass it to
	 * the reverse geocoder, whose listener writes the queued records. With Google, a new thread
	 * reads GPSLocationUtil.location, geocodes it and writes the records itself.
	 */
	private void locationbyMap() {
		int mapType = MMKVUtils.getInstance().getMapType();
		if (mapType == Constants.MAP_BAIDU){
			mLocClient.start();
		}else if (mapType == Constants.MAP_GOOGLE){
			new Thread(() -> {
				// Gives this thread a Looper before GPSLocationUtil is built; Looper.loop at the
				// end then blocks the thread on its message queue, while the early return for a
				// missing position skips it.
				Looper.prepare();
				gUtil = new GPSLocationUtil(getApplicationContext());
				Location gps = GPSLocationUtil.location;
				if (gps == null) {
					// Posted to mHandler so the message is shown from the main thread.
					mHandler.post(() -> toastUtil.getToast(getResources()
							.getString(R.string.local_fail)));
					return ;
				}
				double lat = gps.getLatitude();
				double lng = gps.getLongitude();
				Geocoder geocoder = new Geocoder(this);
				List<Address> addresses=null;
				try {
					// getFromLocation is a blocking call, kept off the main thread here; at most 5
					// addresses come back and only the first line of the first is used. An
					// exception or empty result leaves placename null, so no record is written and
					// location_mac keeps its entries.
					addresses = geocoder.getFromLocation(lat, lng, 5);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (addresses!=null&&addresses.size()!=0) {
					placename = addresses.get(0).getAddressLine(0);
				} else {
					placename = null;
					mHandler.post(() -> toastUtil.getToast(getResources()
							.getString(R.string.local_fail)));
				}
				// On success "flyjiang.toast.update" makes this service's receiver show the
				// success message, and the records are written as in the reverse-geocode listener.
				if (placename!=null){
					sendBroadcast(new Intent("flyjiang.toast.update"));
					isLocation=false;
					DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
					String name="";
					for(int i=0;i<location_mac.size();i++){
						String mac = location_mac.get(i);
						Cursor cAlarm = dbHelper.select("device_set", null, " mac = ? ",
								new String[] { mac }, null, null, null, null);
						while (cAlarm.moveToNext()) {
							name = cAlarm.getString(cAlarm.getColumnIndex("name"));
						}
						cAlarm.close();

						Map<String,String> map = new HashMap<String,String>();
						map.put("address", placename);
						map.put("name", name);
						map.put("time", DateUtil.getCurrentDatatime());
						map.put("location", lat+" "+lng);
						map.put("image_url", "default_image.jpg");
						map.put("mac", mac);
						map.put("type", type);
						Cursor c = dbHelper.select("device_set", null, " mac = ?",
								new String[] { mac }, null, null, null, null);
						if (c.getCount() == 0) {
							dbHelper.insert("detail_record", map);
						} else {
							dbHelper.insert("detail_record", map);
						}
						c.close();
					}
					location_mac.clear();
					if("1".equals(type)){
						sendBroadcast(new Intent("locationrefresh"));
					}else {
						sendBroadcast(new Intent("locationrefresh"));
					}
				}
				Looper.loop();
			}).start();
		}
}

	private void doubleClick(BluetoothGatt gatt,String mData) {
		// The "double" preference holds a string resource id choosing the mode; when it is unset,
		// this test's default selects alarm mode, while the record test's default 8 never matches.
		if( ("01".equals(mData))&&R.string.radar_setting_alarm==share.getInt("double",
                R.string.radar_setting_alarm)){
			AudioManager audioManager = (AudioManager) getSystemService(
                            Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(
					AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					0);

			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
			String mac = gatt.getDevice().getAddress();
			Cursor device_set = dbHelper.select("device_set", null, " mac = ? ",
					new String[] { mac }, null, null, null, null);
			// Defaults apply when the MAC has no row; anti_lost defaulting to 1 then makes the
			// method return at once.
			int tones = 1,anit_lost=1 ,losting=0;
			while (device_set.moveToNext()) {
				 tones = device_set.getInt(device_set.getColumnIndex("tones"));
				 anit_lost = device_set.getInt(device_set.getColumnIndex("anti_lost"));
				 losting = device_set.getInt(device_set.getColumnIndex("losting"));
			}
			device_set.close();

			// anti_lost 1 or losting 1 turns the double-click alarm off for this device.
			if(anit_lost==1||losting==1){
				return;
			}
			CancelAlarmandClearQueue(gatt);

			// "tones_flag" makes successive double clicks alternate: while it is true, and the
			// press did not silence a find alarm, the phone alarm starts and the flag goes false;
			// otherwise cancelAlarm stops the alarm and sets the flag true again.
			if(share.getBoolean(gatt.getDevice().getAddress()+"tones_flag",true)
					&&!share.getBoolean(gatt.getDevice().getAddress()+"refruseLocation",false)) {
				edit.putBoolean(gatt.getDevice().getAddress()+"tones_flag",false).apply();
				int mCurrent_alarm_ring_id = share.getInt(gatt.getDevice().getAddress()+"current_alarm_ring_id",
                        0);
				ring.stopSound(mCurrent_alarm_ring_id);

				if(share.getBoolean(mac+"alarm_on_or_off",true)){
					sendBroadcast(new Intent("com.cn.alarm.click"));
				}
				clickAlarm(gatt, tones);
			}else{
				cancelAlarm(gatt);
			}
		}else if(("01".equals(mData))&&R.string.radar_setting_record==share.getInt("double",
                8)){
			Log.e("isEmpty","record");
			// Record mode toggles: one double click starts recording, the next stops it, with
			// isRecord telling which comes next.
			if(isRecord){
				recordUtil.startVoice();
				mHandler.sendEmptyMessage(MSG_RECORD_START);
				sendBroadcast(new Intent("soundrefrash"));
				sendBroadcast(new Intent("soundStop"));
				isRecord=false;
				}else{
				recordUtil.stopVoice();
				mHandler.sendEmptyMessage(MSG_RECORD_STOP);
				sendBroadcast(new Intent("soundrefrash"));
				isRecord=true;
			}
			CancelAlarmandClearQueue(gatt);

		}
	}

	/**
	 * Shows the click alarm for this MAC: a dialog in the foreground, or in the background a
	 * stored intent, a notification under the device's row id and a ring with the device's tones.
	 */
	private void clickAlarm(BluetoothGatt gatt,int tones) {
		Intent alarmIntent = new Intent(getApplicationContext(), AlertDialogActivity.class);
		alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		alarmIntent.putExtra("from", "alarm");
		alarmIntent.putExtra("mac", gatt.getDevice().getAddress());
		String mac = gatt.getDevice().getAddress();
		DatabaseHelper dbHelper = new DatabaseHelper(this, null, null, 1);
		Cursor cAlarm = dbHelper.select("device_set", null, " mac = ? ", new String[]{mac}, null, null, null, null);
		String name = "";
		int id=0;
		while (cAlarm.moveToNext()) {
			id = cAlarm.getInt(cAlarm.getColumnIndex("id"));
			name = cAlarm.getString(cAlarm.getColumnIndex("name"));
		}
		cAlarm.close();
		alarmIntent.putExtra("msg", getResources().getString(R.string.txt_Click) + name + getResources().getString(R.string.txt_Bluetooth_control));
		alarmIntent.putExtra("mac", mac);
		alarmIntent.putExtra("tones", tones+"");
		alarmIntent.putExtra("name", name+"");
		wakeUpScreen();
		if (!Constants.isApplicationBroughtToBackground(context)) {
			startActivity(alarmIntent);
		} else {
			backgroundAlert.put(mac,alarmIntent);
			NotificationUtil.showNotification(context, alarmIntent,id);
			UILApplication.getInstance().setIntent(alarmIntent);
			UILApplication.getInstance().setDialogShow(true);
			UILApplication.getInstance().setNotifyId(id);
			PlaySoundInBackground(tones);
		}
	}

	/**
	 * Plays at most one background ring: it starts one only while ALLRINGID is 0 and stores the
	 * returned id. Example: two devices alert in the background; the first starts its ring and
	 * stores the id, the second finds ALLRINGID non-zero and plays nothing. cancelAlarm and
	 * appInBackInitRingAndDialog stop that ring and reset the id.
	 */
	private void PlaySoundInBackground(int tones){
		edit.putBoolean("playonBackground", true).apply();
		int allringId=0;
		if(share.getInt("ALLRINGID", 0)==0){
			allringId = ring.playSound(tones,-1,UartService.this);
		}
		if(share.getInt("ALLRINGID", 0)==0){
			edit.putInt("ALLRINGID", allringId).apply();
		}

	}

	/**
	 * Resets "tones_flag" so the next double click rings again, and stops this device's alarm
	 * sound only when AlertDialogActivity.maclist holds exactly one entry.
	 */
	private void cancelAlarm(BluetoothGatt gatt) {
		edit.putBoolean(gatt.getDevice().getAddress()+"tones_flag",true).apply();
		if(AlertDialogActivity.maclist!=null&&AlertDialogActivity.maclist.size()==1){
			int mCurrent_alarm_ring_id = share.getInt(gatt.getDevice().getAddress()+"current_alarm_ring_id",
					0);
			ring.stopSound(mCurrent_alarm_ring_id);
		}
		edit.putString(gatt.getDevice().getAddress() + "current_alarm_mac", "").apply();
		edit.putString("currented_alarm_mac", gatt.getDevice().getAddress()).apply();

		int id=0;
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
		Cursor	cursor = dbHelper.select("device_set", null, " mac = ? ",
				new String[] { gatt.getDevice().getAddress() }, null, null, null, null);
		String name = null;
		while (cursor.moveToNext()) {
			id = cursor.getInt(cursor.getColumnIndex("id"));
			name = cursor.getString(cursor.getColumnIndex("name"));
		}
		cursor.close();
		sendBroadcast(new Intent("com.cn.cancle.alarm").putExtra("mac", gatt.getDevice().getAddress() ));

		// In the background it replaces the notification with a stop-search one, re-arms
		// "is_alarm", clears "out_distance" and stops the shared background ring; in the
		// foreground it only starts StopSearchDialogActivity.
		if (Constants.isApplicationBroughtToBackground(context)) {
			NotificationUtil.cancleNotification(context,id);
			Intent intent = new Intent(getApplicationContext(), StopSearchDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("from", "cancel");
			intent.putExtra("msg", getResources().getString(R.string.txt_Click)+name+getResources().getString(R.string.notify_stop_search));
			intent.putExtra("mac", gatt.getDevice().getAddress());
			intent.putExtra("name", name+"");
			NotificationUtil.showNotification(context, intent,id);
			UILApplication.getInstance().setIntent(intent);
			UILApplication.getInstance().setDialogShow(true);
			UILApplication.getInstance().setNotifyId(id);
			UILApplication.getInstance().setCancel(true);

			edit.putBoolean(gatt.getDevice().getAddress()+"tones_flag",true).apply();
			edit.putBoolean(gatt.getDevice().getAddress()+"is_alarm",true).apply();
			edit.putBoolean(gatt.getDevice().getAddress()+"out_distance",false).apply();
			if(share.getInt("ALLRINGID", 0)!=0){
				ring.stopSound(share.getInt("ALLRINGID",0));
				edit.putInt("ALLRINGID", 0).apply();
			}
			edit.putBoolean("playonBackground", false).apply();

		}else {
			Intent intent = new Intent(getApplicationContext(), StopSearchDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("from", "cancel");
			intent.putExtra("msg", getResources().getString(R.string.txt_Click)+name+getResources().getString(R.string.notify_stop_search));
			intent.putExtra("mac", gatt.getDevice().getAddress());
			intent.putExtra("name", name+"");
			startActivity(intent);
		}

	}





	/**
	 * Formats bytes for the log only: each byte as lower-case hex without padding followed by two
	 * spaces, for example {0x02, 0x1F} gives "2  1f  ".
	 */
	private String byteArrayToString(byte[] arr) {
		StringBuilder sb = new StringBuilder();
		 for (byte anArr : arr) {
			 sb.append(Integer.toHexString(anArr&0xff)).append("  ");
		 }
		return sb.toString();
	}

	/**
	 * Writes to characteristic RX_CHAR_UUID of service RX_ALART_UUID; a null GATT, as when the MAC
	 * has no entry in hashMapBluetoothGatt, or a missing service or characteristic only logs. The
	 * value is set now but the write runs 200 ms later on mHandler.
	 */
	public void writeRXCharacteristic(byte[] value, final BluetoothGatt gatt) {
		Log.e(TAG, "writeRXCharacteristic: " + byteArrayToString(value));

		if (gatt == null) {
			logShow("Rx mBluetoothGatt not found!");
			return;
		}
		// 当前的service
		BluetoothGattService RxService = gatt.getService(RX_ALART_UUID);
		if (RxService == null) {
			logShow("Rx service not found!");
			return;
		}
		// 当前的characteristic
		BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
		if (RxChar == null) {
			logShow("Rx charateristic not found!");
			return;
		}

		RxChar.setValue(value);
		mHandler.postDelayed(() -> {
            boolean status = gatt.writeCharacteristic(RxChar);
            Log.d(TAG, gatt.getDevice().getAddress()+ "write TXchar - status=" + status );
        },200);
	}


	private final IBinder mBinder = new LocalBinder();

	/**
	 * Lets clients bound in the same process reach this service instance through getService.
	 */
	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Returns false only for a null address or device; reusing an existing GATT or finding the MAC
	 * already "connecting" also returns true, although no new connectGatt is made. getRemoteDevice
	 * throws IllegalArgumentException for a malformed address.
	 */
	public boolean connect(final String address) {
		logShow("connect: " + address);
		// Comes first because autodisconnectclose sets mBluetoothAdapter to null after each drop.
		getBluetoothAdapter();

		if (address == null) {
			return false;
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

		if (device == null) {
			Log.e(TAG,"rao BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
        // A GATT is in this map only after enableTXNotification, so this path reuses a set-up
        // connection; if its connect() returns false the code goes on to open a new one.
        if (hashMapBluetoothGatt.get(address) != null) {
            // Previously connected device. Try to reconnect.
			if (hashMapBluetoothGatt.get(address).connect()) {
                edit.putBoolean(address+"tones_flag", true).apply();
                logShow("alread connect");
                    return true;
            }
		}
        logShow("connectGatt: "+address);
        // The "connecting" flag stops a second connectGatt for the same MAC; ConnectAndBrocast,
        // disconnectAndBrocast, LostDisconnectAndBrocast and the 10 s watchdog clear it.
        if (share.getBoolean(address + "connecting", false)) {
            logShow("mac: " + address + " is alread connecting");
            return true;
        } else {
            // autoConnect false asks for a direct connection attempt rather than a background one.
            device.connectGatt(UartService.this, false, mGattCallback);
            edit.putBoolean(address+"connecting", true).apply();
		}

		if (maprunable==null){
			maprunable = new HashMap<>();
		}
		return true;
	}

	/**
	 * Removing the GATT from hashMapBluetoothGatt ends its RSSI polling and makes writes for its
	 * MAC find nothing; the cache is refreshed and disconnect requested, with gatt.close() left to
	 * the STATE_DISCONNECTED callback. If "disconnecting" is still true 10 s later, disconnect is
	 * requested again. A null argument does nothing and exceptions are only logged.
	 */
	public void close(BluetoothGatt mBluetoothGatt) {
		if (mBluetoothGatt == null) {
			return;
		}
		try {
			String macaddress = mBluetoothGatt.getDevice().getAddress();
			hashMapBluetoothGatt.remove(mBluetoothGatt.getDevice().getAddress());
			refreshDeviceCache(mBluetoothGatt);
			mBluetoothGatt.disconnect();
			Log.e("STATE_CONNECTED",macaddress + "closeGatt成功");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
                    if (share.getBoolean(macaddress + "disconnecting", false)) {
						mBluetoothGatt.disconnect();
						System.gc();
					}
				}
			}, 10*1000);


		} catch (Exception e) {
			logShow("close");
		}
		System.gc();
	}

	/**
	 * Removes the GATT from the map and refreshes its cache without disconnecting, then cancels
	 * discovery and drops mBluetoothAdapter, so the next getBluetoothAdapter fetches a fresh
	 * adapter from BluetoothManager.
	 */
	public void autodisconnectclose(BluetoothGatt gatt) {
		if (gatt == null) {
			return;
		}
		try {
			hashMapBluetoothGatt.remove(gatt.getDevice().getAddress());
			refreshDeviceCache(gatt);
			Log.e(TAG, "rao autodisconnectclose");
			if (mBluetoothAdapter!=null){
				Log.e("STATE_CONNECTED", "cancelDiscovery");
				mBluetoothAdapter.cancelDiscovery();
				mBluetoothAdapter=null;
				Log.e(TAG, "rao bulethAdapter置空");
			}


		} catch (Exception e) {
			logShow("close");
		}
		System.gc();
	}

	/**
	 * Enable TXNotification
	 */

	public void enableTXNotification(BluetoothGatt mBluetoothGatt) {
		// Key service and key characteristic are required: without them the method returns before
		// the GATT is registered, so the device never enters the polling map and the 10 s watchdog
		// later resets the connection flags. Battery and user-config services are optional and
		// only logged when absent.
		BluetoothDevice device = mBluetoothGatt.getDevice();
		Log.e("STATE_CONNECTED", device.getAddress()+"进入服务");
        BluetoothGattService KEYService;
        BluetoothGattService BATTERYService;
		BluetoothGattService User_ConfigService;
		KEYService = mBluetoothGatt.getService(RX_KEY_UUID);
		if (KEYService == null) {
			logShow("KEYService not found!");
			return;
		}

        KEYChar = KEYService.getCharacteristic(RX_KEY_PRESS_UUID);
        if (KEYChar == null) {
            logShow("KEYChar not found!");
            return;
        }

		BATTERYService = mBluetoothGatt.getService(BATTERY_SERVICE);
		if (BATTERYService == null) {
			logShow("BATTERYService not found!");
		}
		if (BATTERYService != null){
			BATTERYChar = BATTERYService.getCharacteristic(BATTERY_LEVEL);
			if (BATTERYChar == null) {
				logShow("BATTERYChar not found!");
			}
		}

		User_ConfigService = mBluetoothGatt.getService(User_Config);
		if (User_ConfigService == null) {
			logShow("User_ConfigService not found!");
		}
		if (User_ConfigService != null){
			DisconnectChar = User_ConfigService.getCharacteristic(Disconnect_Reason);
			if (DisconnectChar == null) {
				logShow("DisconnectChar not found!");
			}
		}

		Log.e("进来使能通知", "进来使能通知");
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		Cursor cursor = dbHelper.select("device_set", null, " mac = ? ",
				new String[] { device.getAddress() }, null, null, null, null);
		Map<String, String> map = new HashMap<>();
		// alarm_distance is set to 0 so the first distance check after connecting starts below
		// every threshold.
		map.put("alarm_distance","0");
		dbHelper.update("device_set", "mac", device.getAddress(), map);
        // The notification enables and the battery read are staggered (50, 60, 80, 200 ms),
        // because Android runs one GATT operation at a time per connection. Each descriptor write
        // turns on notifications via the standard CCCD value. The tasks keep this GATT's own
        // characteristics, since another device's setup may overwrite the fields meanwhile.
        final BluetoothGattCharacteristic KEYChar = this.KEYChar, BATTERYChar = this.BATTERYChar, DisconnectChar = this.DisconnectChar;
        mHandler.postDelayed(() -> {
            if (KEYChar != null) {
                mBluetoothGatt.setCharacteristicNotification(KEYChar, true);
                for (BluetoothGattDescriptor dp : KEYChar.getDescriptors()) {
                    dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(dp);
                }
            }
        }, 50);

		mHandler.postDelayed(() -> {
			if (BATTERYChar != null) {
				mBluetoothGatt.setCharacteristicNotification(BATTERYChar, true);
				for (BluetoothGattDescriptor dp : BATTERYChar.getDescriptors()) {
					dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mBluetoothGatt.writeDescriptor(dp);
				}
			}
		}, 60);

		mHandler.postDelayed(() -> {
			if (DisconnectChar != null) {
				mBluetoothGatt.setCharacteristicNotification(DisconnectChar, true);
				for (BluetoothGattDescriptor dp : DisconnectChar.getDescriptors()) {
					dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mBluetoothGatt.writeDescriptor(dp);
				}
			}
		}, 200);

		mHandler.postDelayed(() -> {
			if (BATTERYChar != null) {
				mBluetoothGatt.readCharacteristic(BATTERYChar);
			}
		}, 80);


		// Re-arms the per-device flags: "is_alarm" true allows new alerts and "tones_flag" true
		// makes the next double click ring.
		edit.putBoolean(device.getAddress() + "autodisconnecting", false).apply();
		edit.putBoolean(device.getAddress()+"is_alarm",true).apply();
		Log.e("STATE_CONNECTED", device.getAddress() +"服务连接成功");
		edit.putBoolean(device.getAddress() + "tones_flag", true).apply();
		if(mac_map!=null){
			mac_map.remove(device.getAddress());
		}
		// Registering here is what makes the device visible to RSSI polling, alert writes and the
		// name change.
		hashMapBluetoothGatt.put(device.getAddress(), mBluetoothGatt);
		totalRssi.put(device.getAddress(), 0);
		int current_alarm_ring_id = share.getInt(device.getAddress()+
				"current_alarm_ring_id",10000);

		ring.stopSound(current_alarm_ring_id);

        // Resets the worker's 5-minute reconnect window for this MAC.
        edit.putLong(device.getAddress()+"reconnect.time", 0L).apply();

		// Drops pending lost alerts for every device, not only this one, because message 11 is
		// removed by code alone.
		mHandler.removeMessages(11);
		edit.putBoolean(device.getAddress() + "HasShowLost", false).apply();
		edit.putBoolean(device.getAddress() + "refuselostalarm", false).apply();
		edit.putBoolean(device.getAddress() + "LostNow", false).apply();
		if (maprunable.get(device.getAddress()) != null) {
			// 取消重连runable
			mHandler.removeCallbacks(maprunable.get(device.getAddress()));
			maprunable.remove(device.getAddress());
		}

		ConnectAndBrocast(device.getAddress());
		// A lost or shutdown dialog for this MAC is closed through a broadcast, and in the
		// background the shared ring and dialog flag are reset.
		if (share.getBoolean(device.getAddress()+"lost",false)){
			edit.putBoolean(device.getAddress() + "lost", false).apply();
			sendBroadcast(new Intent("close.current.lostalertactivity")
                    .putExtra("mac",device
                    .getAddress()));
			if (Constants.isApplicationBroughtToBackground(context)) {
				appInBackInitRingAndDialog();
			}
		}

		if (share.getBoolean(device.getAddress()+"hasshutdown",false)){
			edit.putString(device.getAddress() + "current_shutdown_mac", "").apply();
			Intent intent = new Intent("com.cn.cancle.alarm");
			intent.putExtra("mac",device.getAddress());
			sendBroadcast(intent);
			if (Constants.isApplicationBroughtToBackground(context)) {
				appInBackInitRingAndDialog();
			}
		}
		edit.putBoolean(device.getAddress() + "hasshutdown", false).apply();
		// Removing pending MSG_RSSI before sending one keeps a single polling chain however many
		// devices connect.
		mHandler.removeMessages(MSG_RSSI);
		mHandler.sendEmptyMessageDelayed(MSG_RSSI,1000);
        Log.e(TAG, device.getAddress() + "Finish serivce");
	}

	/**
	 * Stops the shared background ring if one is recorded and clears the background flags.
	 */
	private void appInBackInitRingAndDialog() {
		if(share.getInt("ALLRINGID", 0)!=0){
            ring.stopSound(share.getInt("ALLRINGID", 0));
			edit.putInt("ALLRINGID", 0).apply();
		}
		edit.putBoolean("playonBackground", false).apply();
		UILApplication.getInstance().setDialogShow(false);
	}


	public void registerBoradcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("connecting.device");
		filter.addAction("disconnecting.device");
		filter.addAction("flyjiang.user.service.stop");
		filter.addAction("find.devicel.alarm.on");
		filter.addAction("find.devicel.alarm");
		filter.addAction("find.devicel.alarm.off");
		filter.addAction("get_battery");
		filter.addAction("flyjiang.toast.update");
		filter.addAction("edit_device_name");
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("recordStop");
		// Only this app's own broadcasts reach it: on Android 13 and later the receiver is not
		// exported, and before that ContextCompat asks senders for the app's signature permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}
    // 蓝牙关闭 重连
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e(TAG, "action: " + action);
			// mac and name are read from every intent and may be null; each branch uses only what
			// its own action supplies.
			String mac =intent.getStringExtra("mac");
			byte[] newName = intent.getByteArrayExtra("name");

			int adapterState = intent.getIntExtra(
					BluetoothAdapter.EXTRA_STATE, -1);

			// Only STATE_OFF raises an alert; other adapter states are ignored.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// 手机蓝牙已关闭
				if (adapterState == BluetoothAdapter.STATE_OFF) {
					// The alert uses the device_set row whose mac is "shouji" for its name and id.
					Intent alertIntent = new Intent(getApplicationContext(), AlertDialogActivity.class);
					alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					alertIntent.putExtra("mac", "shouji");
					alertIntent.putExtra("from", "btshutdown");
					DatabaseHelper dbHelper = DatabaseHelper.getInstance(UartService.this);
					Cursor cAlarm = dbHelper.select("device_set", null, " mac = ? ",
							new String[] { "shouji" }, null, null, null, null);
					String name = "";
					int id = 0;
					while (cAlarm.moveToNext()) {
						id = cAlarm.getInt(cAlarm.getColumnIndex("id"));
						name = cAlarm.getString(cAlarm.getColumnIndex("name"));
					}
					cAlarm.close();
					alertIntent.putExtra("msg", getResources()
                            .getString(R.string.txt_Equipment) + name+ getResources().getString(R
                            .string.Bluetooth_is_turned_off));
					alertIntent.putExtra("mac", "shouji");
					alertIntent.putExtra("tones", 1+"");
					alertIntent.putExtra("name", name+"");
					wakeUpScreen();
					if (!Constants.isApplicationBroughtToBackground(context)) {
						startActivity(alertIntent);
					} else {
						NotificationUtil.showNotification(context, alertIntent,id);
						PlaySoundInBackground(1);
					}
				}
			} else if ("edit_device_name".equals(action)){

				// Writes the raw name bytes from the intent to Ble_Name_Change on the user-config
				// service; an empty or unregistered MAC does nothing.
				if (!TextUtils.isEmpty(mac)&&hashMapBluetoothGatt.get(mac)!=null){
					BluetoothGattCharacteristic nameChar;
					BluetoothGattService User_ConfigService;
					User_ConfigService = hashMapBluetoothGatt.get(mac).getService(User_Config);
					if (User_ConfigService == null) {
						logShow("User_ConfigService not found!");
						return;
					}

					nameChar = User_ConfigService.getCharacteristic(Ble_Name_Change);
					if (nameChar == null) {
						logShow("DisconnectChar not found!");
						return;
					}

					nameChar.setValue(newName);
					 hashMapBluetoothGatt.get(mac).writeCharacteristic(nameChar);
					Log.e("writeCharacteristic","改名字成功");
				}
			} else if ("connecting.device".equals(action)) {
				// Handed to handler case 8 in a Bundle so that connect runs on the main thread.
				ArrayList<String> connectedList = (ArrayList<String>) intent.getSerializableExtra("connlists");
				Bundle data = new Bundle();
				data.putSerializable("data", connectedList);
				Message msgs= new Message();
				msgs.setData(data);
				msgs.what=8;
				mHandler.sendMessage(msgs);
			} else if ("disconnecting.device".equals(action)) {
                    // Keys map to themselves, so removing by the value removes this MAC; close
                    // then does nothing if the MAC has no GATT.
                    if (mac_map!=null&&mac_map.get(mac)!=null){
						mac_map.remove(mac_map.get(mac));
					}
					close(hashMapBluetoothGatt.get(mac));
			} else if ("flyjiang.user.service.stop".equals(action)) {
				stopSelf();
			}  else if ("find.devicel.alarm.on".equals(action)) {
				// A one-byte alert level goes to the device through writeRXCharacteristic, 0x02
				// for "find.devicel.alarm.on" and 0x00 for the "off" action; the distance check
				// and CancelAlarmandClearQueue send these broadcasts to this receiver.
				byte[] alertLevel = new byte[1];
				alertLevel[0] = 0x02;
				writeRXCharacteristic(alertLevel, hashMapBluetoothGatt.get(mac));
			} else if ("find.devicel.alarm.off".equals(action)) {
				byte[] alertLevel = new byte[1];
				alertLevel[0] = 0x00;
				writeRXCharacteristic(alertLevel, hashMapBluetoothGatt.get(mac));
			} else if ("get_battery".equals(action)) {
				// battery requests need no handling here
			} else if ("flyjiang.toast.update".equals(action)) {
	               toastUtil.getToast(context.getString(R.string.location_success));
            } else if("recordStop".equals(action)){

				// Stops only a recording that is running.
				if(!isRecord){
					recordUtil.stopVoice();
					mHandler.sendEmptyMessage(MSG_RECORD_STOP);
					sendBroadcast(new Intent("soundrefrash"));
					isRecord=true;
				}
			}
		}
	};

	/**
	 * Calls the hidden BluetoothGatt refresh() through reflection; if it cannot be found or
	 * invoked, the exception is ignored.
	 */
	private void refreshDeviceCache(BluetoothGatt mBluetoothGatt) {
		try {
			Method refresh = mBluetoothGatt.getClass().getMethod(
					"refresh");
			if (refresh != null) {
				boolean refreshed = (Boolean) refresh.invoke(mBluetoothGatt);
                logShow("回收蓝牙" + refreshed);
				return;
			}
		} catch (Exception e) {

		}
	}

    private void startScanBle() {
        // Scan results only fill reconnectHashMap. Above API 26 it uses BluetoothLeScanner with
        // low-latency, aggressive, all-matches settings and skips the scan when
        // getBluetoothLeScanner returns null; on 26 and below it uses the legacy startLeScan.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);                           //ScanSettings.SCAN_MODE_LOW_LATENCY 高功耗高精度 SCAN_MODE_LOW_POWER 低功耗低精度
            scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);                           //ScanSettings.MATCH_MODE_STICKY 更精确 MATCH_MODE_AGGRESSIVE 不太精确
            scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);            //立即返回发现的设备 CALLBACK_TYPE_FIRST_MATCH 不立即返回
            ScanSettings scanSettings = scanSettingsBuilder.build();
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            ParcelUuid mask_parcel = ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
            filterBuilder.setServiceUuid(null, mask_parcel);
            filters.add(filterBuilder.build());
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(filters, scanSettings, scanCallback);
            }
        } else {
            mBluetoothAdapter.startLeScan(null, mLeScanCallback);
        }
    }

	/**
	 * Must take the same API branch as startScanBle so the matching callback is stopped.
	 */
	private void stopScanBle() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
			mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
    // 连接成功
	private void ConnectAndBrocast(String macs) {
		// Marks the device connected: clears the transient flags, sets connect_state, writes state
		// "0" and connected "0", and broadcasts "flyjiang.user.connection".
		edit.putString(macs + "macs", macs).apply();
		edit.putBoolean(macs + "connecting", false).apply();
		edit.putBoolean(macs + "disconnecting", false).apply();
		edit.putBoolean(macs + "autodisconnecting", false).apply();
		edit.putBoolean(macs+"connect_state",true).apply();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        Map<String, String> map = new HashMap<>();
        map.put("state", "0");
        map.put("connected", "0");
        dbHelper.update("device_set", "mac", macs, map);
		sendBroadcast(new Intent("flyjiang.user.connection").putExtra("mac", macs));
	}

	private void disconnectAndBrocast(String macs) {
        // Clears all three transient flags, "autodisconnecting" included, so a device marked here
        // leaves the reconnect flow.
        logShow("DisconnectAndBrocast: "+macs);
		edit.putBoolean(macs + "connecting", false).apply();
		edit.putBoolean(macs + "disconnecting", false).apply();
		edit.putBoolean(macs + "autodisconnecting", false).apply();

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		edit.putBoolean(macs + "connect_state", false).apply();
        Map<String, String> map = new HashMap<>();
        map.put("state", "1");
		dbHelper.update("device_set", "mac", macs, map);
		Intent intent = new Intent("flyjiang.user.disconnection");
		intent.putExtra("mac", macs);
		sendBroadcast(intent);

	}

	private void LostDisconnectAndBrocast(String macs){
		// Unlike disconnectAndBrocast it leaves "autodisconnecting" set, so the worker's 6 s check
		// keeps requeuing the device, while connect_state false blocks a second lost alert.
		Log.e("Constants", "DisconnectAndBrocast:444"+macs+": ");
		edit.putBoolean(macs + "connecting", false).apply();
		edit.putBoolean(macs + "disconnecting", false).apply();

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		edit.putBoolean(macs + "connect_state", false).apply();
		Map<String ,String> map=new HashMap<>();
		map.put("state", "1");
		dbHelper.update("device_set", "mac", macs, map);
		Intent intent = new Intent("flyjiang.user.disconnection");
		intent.putExtra("mac", macs);
		sendBroadcast(intent);
	}
    // 声音提示消失
	private void CancelAlarmandClearQueue(BluetoothGatt gatt) {
        // A non-zero "msgid" marks a pending find-timer message in ConnectActivity.Timerhandler;
        // it is removed, the device's alert is turned off by broadcast, and "refruseLocation" is
        // set true so the same press records no location. With no timer the flag is set false.
        if (share.getInt(gatt.getDevice().getAddress() + "msgid", 0) != 0) {
            edit.putBoolean(gatt.getDevice().getAddress()+"refruseLocation",true).apply();
			if (ConnectActivity.Timerhandler!=null){
				ConnectActivity.Timerhandler.removeMessages(share.getInt(gatt.getDevice().getAddress() + "msgid", 0));
			}
            sendBroadcast(new Intent("find.devicel.alarm.off").putExtra("mac", gatt.getDevice().getAddress() ));
			if (ConnectActivity.handid!=null){
				ConnectActivity.handid.remove(Integer.valueOf(share.getInt(gatt.getDevice().getAddress() + "msgid", 0)));
			}
            edit.putInt(gatt.getDevice().getAddress() + "msgid", 0).apply();
            edit.putBoolean(gatt.getDevice().getAddress()+"alarm_on_or_off",false).apply();
            ConnectActivity.is_alarm = true;
            sendBroadcast(new Intent("update.find.device.button").putExtra("mac", gatt.getDevice().getAddress() ));
        }else {
			edit.putBoolean(gatt.getDevice().getAddress()+"refruseLocation",false).apply();
		}
	}
    // 唤醒屏幕
	private void wakeUpScreen() {
		// ACQUIRE_CAUSES_WAKEUP with SCREEN_BRIGHT_WAKE_LOCK turns the screen on when acquired,
		// before each alert dialog or notification.
		PowerManager powerManager =
                (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager
                .newWakeLock(PowerManager
                .ACQUIRE_CAUSES_WAKEUP
				|PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		// Held for 10 s, then released, so the screen can go off again.
		wakeLock.acquire(10 * 1000L);
	}
	/**
	 * 获取bluetoothAdapter对象
	 */
	private void getBluetoothAdapter() {
		// Fetches the adapter only when it is null; autodisconnectclose nulls it, so connect, the
		// worker and the watchdog call this first.
		if (mBluetoothAdapter == null) {
            logShow("重新获取蓝牙适配器");
			try {
				mBluetoothAdapter = ((BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE))
						.getAdapter();
			} catch (NoClassDefFoundError e) {
				toastUtil.getToast(getResources().getString(R.string.manage_device_cant_conn_blue));
			}
		}
	}

	private void logShow(String msg){
		Log.e(TAG,msg);
	}

	/**
	 * START_NOT_STICKY means the system does not recreate the service after killing it; the start
	 * intent is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return START_NOT_STICKY;
	}



	/**
	 * One worker thread takes MACs from a synchronized queue; the main-thread handler adds tasks
	 * through loadAsynConnect, and the thread waits on the runnable's monitor while the queue is
	 * empty.
	 */
	private class AsynConnect {
		private boolean isRunning = false;
		private List<Task> taskQueue = Collections.synchronizedList(new ArrayList<>());

		class Task {
			String mac;
		}

		public AsynConnect(){
			isRunning = true;
			new Thread(runnable).start();
		}

		public void loadAsynConnect(String mac) {

            Task task = new Task();
            task.mac = mac;
			// The MAC leaves mac_map once queued, so the 30 s tick does not queue it again while
			// it waits; a MAC already in the queue is not added twice.
			mac_map.remove(mac);
			boolean haveTask = false;
            for (int i = 0; i < taskQueue.size(); i++) {
                if (taskQueue.get(i).mac.equals(mac)) {
                    haveTask = true;
                }
            }
            if (!haveTask) {
                Log.e(TAG, "rao " + "loadAsynConnect" + " 唤醒任务下载队列");
                taskQueue.add(task);
                synchronized (runnable) {
                    runnable.notify();
                }
            }
		}

		private Runnable runnable = new Runnable() {

			@Override
			public void run() {

				// The loop ends only after isRunning is cleared and the thread wakes from wait.
				while (isRunning) {

					while (taskQueue.size() > 0) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
                        Task task = taskQueue.remove(0);
                        // A MAC already marked "connecting" is skipped.
                        if (!share.getBoolean(task.mac + "connecting", false)) {
                            Log.e("STATE_CONNECTED","失去连接重连");
                            getBluetoothAdapter();
                            // A scan left running by the previous task is stopped before
                            // connecting.
                            if (isStart) {
								getBluetoothAdapter();
								stopScanBle();
								isStart = false;
							}
                            // connect is tried only for a MAC one of the scans has seen since the
                            // seen set was last cleared.
                            if (reconnectHashMap.get(task.mac) != null) {
                                logShow("reconnect: " + task.mac);
								connect(task.mac);
							}
                            // Stamped on the first attempt only, so the window below is measured
                            // from the first retry; enableTXNotification resets it to 0.
                            if(share.getLong(task.mac+"reconnect.time", 0L)==0L){
                                edit.putLong(task.mac+"reconnect.time", System.currentTimeMillis()).apply();
							}
                            Log.e("STATE_CONNECTED","CONNECTION_STATE" + share.getBoolean(task.mac + "connect_state", false)
									+ " ," + "autodisconnecting: " + share.getBoolean(task.mac + "autodisconnecting", false)
									+ ",RECONNECT_TIME: " + share.getLong(task.mac + "reconnect.time", 0L));
							Log.e("STATE_CONNECTED","当前时间差" + (System.currentTimeMillis() - share.getLong(task.mac + "reconnect.time", 0L)));
                            // Within 300000 ms of the first attempt the worker clears the seen
                            // set, starts a scan and checks again after 6 s. Example: a device
                            // drops at 0 s; its first pass finds it unseen and starts a scan; at 6
                            // s it is still "autodisconnecting", so it goes back into mac_map and
                            // message 7 queues it again; on that pass, if the scan saw it, the
                            // scan stops and connect runs.
                            if (System.currentTimeMillis() - share.getLong(task.mac + "reconnect.time", 0L) < (5 * 60 * 1000)) {
                                    logShow("不足5分钟掉入重连队列");
                                    reconnectHashMap.clear();
                                    getBluetoothAdapter();
                                    startScanBle();
                                    isStart = true;
                                    mHandler.postDelayed(new Runnable() {
								final String mac = task.mac;

								@Override
								public void run() {
									// A successful connection clears "autodisconnecting" in
									// enableTXNotification, so this requeues only a device still
									// down; otherwise it just stops the scan.
									if (share.getBoolean(task.mac + "autodisconnecting", false)) {
										mac_map.put(mac,mac);
										Log.e(TAG, "第一次连接不上掉入重连队列" + mac);
										edit.putBoolean(mac + "autodisconnecting", true).apply();
										mHandler.removeMessages(7);
										mHandler.sendEmptyMessage(7);
									} else {
										if (isStart) {
											getBluetoothAdapter();
											stopScanBle();
											isStart = false;
										}

									}
								}
							}, 6 *
                                    1000);
                            } else {
                                // After 5 minutes, a device whose lost dialog was started in the
                                // foreground ("hasstart") is marked disconnected and its timer and
                                // flags are reset, which ends its retries.
                                if(share.getBoolean(task.mac+"hasstart", false)){
                                    disconnectAndBrocast(task.mac);
                                    edit.putLong(task.mac+"reconnect.time", 0L).apply();
									edit.putBoolean(task.mac+"hasstart", false).apply();
									edit.putBoolean(task.mac+"hasshutdown", false).apply();
								}
							}

                            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                            Cursor cAlarm = dbHelper.select("device_set", null, " mac = ? ",
                                    new String[]{task.mac}, null, null, null, null);
                            int losting = 0;
                            while (cAlarm.moveToNext()) {
                                losting = cAlarm.getInt(cAlarm.getColumnIndex("losting"));
							}
						cAlarm.close();

                            // The lost alert fires once per drop: it needs connect_state still
                            // true and "autodisconnecting", with neither "refuselostalarm" nor
                            // "HasShowLost" set; both are set here and cleared by
                            // enableTXNotification, and the 10 s delay lets a quick reconnect
                            // cancel the message.
                            if (share.getBoolean(task.mac + "connect_state", false)
                                    && share.getBoolean(task.mac + "autodisconnecting", false)
                                    && !share.getBoolean(task.mac + "refuselostalarm", false)
                                    && !share.getBoolean(task.mac + "HasShowLost", false)) {
                                    edit.putBoolean(task.mac + "refuselostalarm", true).apply();
                                    edit.putBoolean(task.mac + "HasShowLost", true).apply();
                                    String mac = task.mac;
                                    Message msg = new Message();
                                    msg.what = 11;
                                    Bundle b = new Bundle();
                                    b.putString("mac", mac);
                                    b.putString("tones", "1");
                                    msg.setData(b);
                                    mHandler.sendMessageDelayed(msg, 1000 * 10);
							}
						} else {
                            Log.e("STATE_CONNECTED", "自动重连发现已经正在连接");
						}

							try {
								Thread.sleep(500);//其他延时
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					}
					// The wait happens on the runnable's own monitor, because inside this
					// anonymous Runnable "this" is the runnable. That is the same object
					// loadAsynConnect notifies. If either side locked a different object, the
					// worker would sleep forever once the queue ran empty. The queue is checked
					// again under that monitor, so a task added just before the wait is not missed.
					synchronized (this) {
						try {
							if (taskQueue.isEmpty()) wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
	}
}
