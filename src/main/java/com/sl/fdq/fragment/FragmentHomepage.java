/*
 * Shows the devices stored in the local device_set table as a swipe-to-delete list, runs a
 * Bluetooth LE scan through BluetoothManagerUtil and, when a scan ends, reconciles the scanned
 * addresses with the stored rows. The static lists_already_connect list is the shared model. The
 * scan end, the broadcast receiver and refreshdata rebuild it from the table, and the adapter, the
 * row click and the swipe delete read it. Per-device flags live in SharedPreferences under keys
 * made of the MAC address plus a suffix such as connect_state or msgid. Each change to the list is
 * followed by message 0 on mHandler, which runs setLinearLayout to switch between the empty layout
 * and the list.
 */
package com.sl.fdq.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.sl.fdq.activity.CameraActivity;
import com.sl.fdq.activity.ConnectActivity;
import com.sl.fdq.activity.R;
import com.sl.fdq.adpater.DeviceAdapter;
import com.sl.fdq.base.Constants;
import com.sl.fdq.db.DatabaseHelper;
import com.sl.fdq.entity.DeviceEntity;
import com.sl.fdq.utils.BluetoothManagerUtil;
import com.sl.fdq.utils.RingUtil;
import com.sl.fdq.utils.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentHomepage extends Fragment implements View.OnClickListener {
    /**
     * True from the moment a scan is started until the scan-end callback runs; onClick checks it
     * so the scan button cannot start a second scan while one is in progress.
     */
    private boolean isStart = false;
    /**
     * Reused by the device.update branch of the receiver as a scratch value for the battery level
     * read from the table, so it keeps its last value between broadcasts.
     */
    private int mBatteryLevel = 0;
    private int mBatteryScale = 100;
    private static final int REQUEST_ENABLE_BT = 1;
    private Button btBack;
    /**
     * Cached root view; once it is set, later onCreateView calls return it and skip all setup.
     */
    View view;
    TextView title;
    TextView tvCity;
    private Context mContext;
    private Handler mHandler;
    private LinearLayout lay_emt;
    private Button btn_scan, btn_takepic;
    private SwipeMenuListView lvdevice;
    /**
     * Addresses found during the current scan, kept free of duplicates by the per-device callback
     * and emptied when the scan ends.
     */
    private ArrayList<DeviceEntity> lists_scan;
    /**
     * Static and replaced with a new empty list in each onCreate. Every other path (scan end,
     * receiver, refreshdata, swipe delete) clears and refills or edits this same object rather
     * than assigning a new one.
     */
    public static ArrayList<DeviceEntity> lists_already_connect;
    private DeviceAdapter already_adapter;
    private BluetoothManagerUtil bluetoohManager;
    private SharedPreferences share = null;
    private SharedPreferences.Editor edit;
    private ToastUtil toast;
    private RingUtil ring;
    private String mac;
    /**
     * Scan progress dialog; a new one is shown only while this is null, and the scan-end callback
     * sets it back to null after dismissing it.
     */
    private ProgressDialog dialog;

    private ImageView connect_device;
    private Button connect_or_dis_btn;
    private Button releaseCtrl;

    View adView;
    ViewGroup group;

    /**
     * Creates both lists before onCreateView builds the adapter and the scan callbacks on top of
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toast = new ToastUtil(getActivity());
        lists_already_connect = new ArrayList<DeviceEntity>();
        lists_scan = new ArrayList<DeviceEntity>();
        ring = RingUtil.getInstance(getActivity());
    }

    /**
     * Builds the view only the first time. It wires the UI, creates the handler, sets up
     * Bluetooth, registers the receiver and, if isFlag() is true, starts an initial scan;
     * otherwise it shows the can't-connect toast and no scan runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.layout_fragment_hp, null);
            mContext = getActivity();
            // All per-device flags and page state in this class go through this one preferences
            // file; edit is a single shared editor and each write is committed immediately.
            share = mContext.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
            edit = share.edit();
            initUI(view);
            // Created on the thread running onCreateView, so it is bound to that thread's looper.
            // Message 0 is the only code handled, and both the receiver and the scan callbacks
            // send it to redraw the list.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0)
                        setLinearLayout();
                }
            };
            // initBlue must run before the isFlag check below because it creates bluetoohManager;
            // the receiver is registered before the scan starts, so broadcasts sent during the
            // first scan are handled.
            initBlue();
            registerBoradcastReceiver();
            if (bluetoohManager.isFlag()) {
                isStart = true;
                if (dialog == null)
                    dialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.app_tip), getResources().getString(R.string.In_scanning), false, false);
                // setDefaultData only appends, so the list is cleared first and then holds exactly
                // the table's rows.
                lists_already_connect.clear();
                lists_scan.clear();
                setDefaultData();
                // Constants receives this same list object, so later clears and refills here act
                // on the object it was given.
                Constants.setLists_connected(lists_already_connect);
                mHandler.sendEmptyMessage(0);
                // just emits once and observeOn delivers that item on an io-scheduler thread, so
                // the scan starts off the calling thread and onCreateView returns without waiting.
                // The redraw message above is sent first, so stored devices show while scanning.
                Observable.just("")
                        .observeOn(Schedulers.io())
                        .subscribe(c -> {
                            bluetoohManager.scanLeDevice(true);
                        });
            } else
                toast.getToast(getActivity().getResources()
                        .getString(R.string.manage_device_cant_conn_blue));
        }
        return view;
    }

    /**
     * Appends one entity per device_set row and never clears the list, so callers clear
     * lists_already_connect first. Unlike the other loaders it leaves is_anni at the entity's
     * default. The Log call prints each stored address.
     */
    private void setDefaultData() {
        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        Cursor cursor = db.select("device_set");
        while (cursor.moveToNext()) {
            Log.e("mac", cursor.getString(cursor.getColumnIndex("mac")));
            DeviceEntity entity = new DeviceEntity();
            entity.setName(cursor.getString(cursor.getColumnIndex("name")));
            entity.setMac(cursor.getString(cursor.getColumnIndex("mac")));
            entity.setImage_url(cursor.getString(cursor.getColumnIndex("image_url")));
            // Every numeric column is stored as text and parsed. A null or non-numeric value
            // throws NumberFormatException.
            entity.setState(Integer.valueOf(cursor.getString(cursor.getColumnIndex("state"))));
            entity.setmBatteryLevel(Integer.valueOf(cursor.getString(cursor.getColumnIndex("mBatteryLevel"))));
            entity.setmBatteryScale(Integer.valueOf(cursor.getString(cursor.getColumnIndex("mBatteryScale"))));
            entity.setAlarm_distance(Integer.valueOf(cursor.getString(cursor.getColumnIndex("alarm_distance"))));
            lists_already_connect.add(entity);
        }
        cursor.close();
    }

    /**
     * Listens for the app's own device actions and the system battery broadcast;
     * RECEIVER_NOT_EXPORTED keeps other apps from delivering the custom actions. Battery,
     * automatic.disconnect and com.cn.alarm have no work of their own in onReceive and only cause
     * a redraw.
     */
    private void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("flyjiang.user.connection");
        myIntentFilter.addAction("flyjiang.user.disconnection");
        myIntentFilter.addAction("com.cn.alarm");
        myIntentFilter.addAction("com.cn.cancle.alarm");
        myIntentFilter.addAction("delete.device");
        myIntentFilter.addAction("device.update");
        myIntentFilter.addAction("automatic.disconnect");
        myIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        myIntentFilter.addAction("flyjiang.user.updatedevice_state");
        myIntentFilter.addAction("flyjiang.user.update_homepage");
        ContextCompat.registerReceiver(getActivity(), mBroadcastReceiver, myIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 接收设备状态广播
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Each action updates lists_already_connect in memory, from the table, or both. Every path
        // ends at the sendEmptyMessage(0) below, so the list is redrawn even for actions with no
        // branch. The mac extra is read once up front and is null for actions that do not send it.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String mac = intent.getStringExtra("mac");
            if ("flyjiang.user.updatedevice_state".equals(action) || "flyjiang.user.update_homepage".equals(action)) {
                //刷新列表状态
                refreshdata();
            } else if ("flyjiang.user.connection".equals(action)) {
                // connection rebuilds the whole list from the table, with is_anni reset to false
                // on every entry.
                lists_already_connect.clear();
                Log.e("home","rao lists_already_connect.clear()3");
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                Cursor cursor = db.select("device_set");
                while (cursor.moveToNext()) {
                    Log.e("home","rao db.select(Constants.DEVICE_SET)3");
                    DeviceEntity entity = new DeviceEntity();
                    entity.setImage_url(cursor.getString(cursor.getColumnIndex("image_url")));
                    entity.setMac(cursor.getString(cursor.getColumnIndex("mac")));
                    entity.setName(cursor.getString(cursor.getColumnIndex("name")));
                    entity.setIs_anni(false);
                    entity.setState(Integer.valueOf(cursor.getString(cursor.getColumnIndex("state"))));
                    entity.setmBatteryLevel(Integer.valueOf(cursor.getString(cursor.getColumnIndex("mBatteryLevel"))));
                    entity.setmBatteryScale(Integer.valueOf(cursor.getString(cursor.getColumnIndex("mBatteryScale"))));
                    entity.setAlarm_distance(Integer.valueOf(cursor.getString(cursor.getColumnIndex("alarm_distance"))));
                    lists_already_connect.add(entity);
                }
                cursor.close();
            } else if ("flyjiang.user.disconnection".equals(action)) {
                //断开连接
                for (int i = 0; i < lists_already_connect.size(); i++) {
                    if (lists_already_connect.get(i).getMac().equals(mac)) {
                        // Drops the "<mac>mac" key and writes the cached name, image, battery and
                        // distance back to the row. State is not in values, so the stored state is
                        // kept. The list is then rebuilt from the table.
                        edit.remove(lists_already_connect.get(i).getMac() + "mac").commit();
                        edit.putBoolean("is_my_send", false).commit();
                        DatabaseHelper db = DatabaseHelper
                                .getInstance(context);
                        Cursor cursor = db.select("device_set", null, " mac = ? ", new String[]{lists_already_connect.get(i).getMac()}, null, null, null, null);
                        while (cursor.moveToNext()) {
                            Map<String, String> values = new HashMap<String, String>();
                            values.put("name", lists_already_connect.get(i).getName());
                            values.put("image_url", lists_already_connect.get(i).getImage_url());
                            values.put("mBatteryLevel", lists_already_connect.get(i).getmBatteryLevel() + "");
                            values.put("mBatteryScale", lists_already_connect.get(i).getmBatteryScale() + "");
                            values.put("alarm_distance", lists_already_connect.get(i).getAlarm_distance() + "");

                            db.update("device_set", "mac", lists_already_connect.get(i).getMac(), values);
                        }
                        cursor.close();
                    }
                }
                // After the write-back the list is rebuilt from the table as in the connection
                // branch, so is_anni is reset for all devices, not just the one that disconnected.
                lists_already_connect.clear();
                Log.e("home","rao lists_already_connect.clear()4");
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                Cursor cursor = db.select("device_set");
                while (cursor.moveToNext()) {
                    Log.e("home","rao db.select(Constants.DEVICE_SET)4");
                    DeviceEntity entity = new DeviceEntity();
                    entity.setImage_url(cursor.getString(cursor.getColumnIndex("image_url")));
                    entity.setMac(cursor.getString(cursor.getColumnIndex("mac")));
                    entity.setName(cursor.getString(cursor.getColumnIndex("name")));
                    entity.setIs_anni(false);
                    entity.setState(Integer.valueOf(cursor.getString(cursor.getColumnIndex("state"))));
                    entity.setmBatteryLevel(Integer.valueOf(cursor.getString(cursor.getColumnIndex("mBatteryLevel"))));
                    entity.setmBatteryScale(Integer.valueOf(cursor.getString(cursor.getColumnIndex("mBatteryScale"))));
                    entity.setAlarm_distance(Integer.valueOf(cursor.getString(cursor.getColumnIndex("alarm_distance"))));
                    lists_already_connect.add(entity);
                }
                cursor.close();
            } else if ("com.cn.alarm".equals(action)) {
                //防丢报警
            } else if ("com.cn.cancle.alarm".equals(action)) {
                //取消防丢报警
                for (int i = 0; i < lists_already_connect.size(); i++) {
                    // Clears only the alarm flag of matching entries; the table is not touched.
                    // mac is dereferenced here, so this action is expected to carry a mac extra.
                    if (mac.equals(lists_already_connect.get(i).getMac())) {
                        lists_already_connect.get(i).setIs_anni(false);
                    }
                }
            } else if ("delete.device".equals(action)) {
                //删除设备
                edit.putBoolean("send_dis_connect", true).commit();
                // Removes the device only from the in-memory list; the device_set row and
                // preference keys stay. send_dis_connect is set before the search, so it is set
                // even when no entry matches.
                for (int i = 0; i < lists_already_connect.size(); i++) {
                    if (mac.equals(lists_already_connect.get(i).getMac())) {
                        lists_already_connect.remove(i);
                    }
                }
            } else if ("device.update".equals(action)) {
                //设备产品更新事件
                String address = share.getString("device_update_mac", "");
                // The address comes from the device_update_mac preference, not from the intent. If
                // no row matches, the defaults apply (empty image, distance 0, name A007) and the
                // battery level keeps whatever mBatteryLevel held before. With several matching
                // rows the last one wins.
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                Cursor cursor = db.select("device_set", null, " mac = ? ", new String[]{address}, null, null, null, null);
                String imgUrl = "";
                int distance = 0;
                String name = "A007";
                while (cursor.moveToNext()) {
                    imgUrl = cursor.getString(cursor.getColumnIndex("image_url"));
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    mBatteryLevel = Integer.valueOf(cursor.getString(cursor.getColumnIndex("mBatteryLevel")));
                    distance = Integer.valueOf(cursor.getString(cursor.getColumnIndex("alarm_distance")));
                }
                cursor.close();
                // Edits matching entities in place; their state, battery scale and is_anni are not
                // changed.
                for (int j = 0; j < lists_already_connect.size(); j++) {
                    if (address.equals(lists_already_connect.get(j).getMac())) {
                        DeviceEntity entity = lists_already_connect.get(j);
                        entity.setImage_url(imgUrl);
                        entity.setName(name);
                        entity.setmBatteryLevel(mBatteryLevel);
                        entity.setAlarm_distance(distance);
                    }
                }
            }
            // Queues the redraw on the handler's looper rather than calling setLinearLayout
            // directly from the receiver.
            mHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Unregisters from the activity it was registered with and empties both lists. The static list
     * is emptied in place, so the object passed to Constants also becomes empty.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mBroadcastReceiver);
        lists_already_connect.clear();
        lists_scan.clear();
        super.onDestroy();
    }

    /**
     * Clears and reloads the list from device_set with is_anni reset; the updatedevice_state and
     * update_homepage actions use it. The null check covers the static field before any onCreate
     * has created the list.
     */
    private void refreshdata() {
        if (lists_already_connect != null) {
            lists_already_connect.clear();
            Log.e("home","rao lists_already_connect.clear()2");
            DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
            Cursor cursor = db.select("device_set");
            while (cursor.moveToNext()) {
                Log.e("home","rao db.select(Constants.DEVICE_SET)2");
                DeviceEntity entity = new DeviceEntity();
                entity.setImage_url(cursor.getString(cursor.getColumnIndex("image_url")));
                entity.setMac(cursor.getString(cursor.getColumnIndex("mac")));
                entity.setName(cursor.getString(cursor.getColumnIndex("name")));
                entity.setIs_anni(false);
                entity.setState(Integer.valueOf(cursor.getString(cursor.getColumnIndex("state"))));
                entity.setmBatteryLevel(Integer.valueOf(cursor.getString(cursor.getColumnIndex("mBatteryLevel"))));
                entity.setmBatteryScale(Integer.valueOf(cursor.getString(cursor.getColumnIndex("mBatteryScale"))));
                entity.setAlarm_distance(Integer.valueOf(cursor.getString(cursor.getColumnIndex("alarm_distance"))));
                lists_already_connect.add(entity);
            }
            cursor.close();
        }
    }

    /**
     * Chooses the visible view from the list size. With entries, the adapter is given the list and
     * the list is shown. With none, the empty layout is shown and the adapter keeps its previous
     * data behind the hidden list.
     */
    protected void setLinearLayout() {
        if (lists_already_connect != null) {
            if (lists_already_connect.size() > 0) {
                lay_emt.setVisibility(View.GONE);
                lvdevice.setVisibility(View.VISIBLE);
                already_adapter.setDataChange(lists_already_connect);
            } else {
                lay_emt.setVisibility(View.VISIBLE);
                lvdevice.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the Bluetooth helper with two callbacks. One receives a map with device_name and
     * device_address. The other clears isStart and closes out the scan by writing the results to
     * device_set and rebuilding the list. mHandler is passed to the helper as well.
     */
    private void initBlue() {
        bluetoohManager = new BluetoothManagerUtil(getActivity(), new BluetoothManagerUtil.BlueCallBack() {

            // Keeps lists_scan free of duplicate addresses. The first call with address A on an
            // empty list adds A through the size check; the loop then finds A, so alreadyListed is
            // true and A is not added again. A later call with B finds no match and appends B; a
            // repeat of A changes nothing. A null map only logs.
            @Override
            public void blueCallBack(HashMap<String, String> hashMap) {
                if (hashMap != null) {
                    int mSize = lists_scan.size();
                    if (mSize == 0) {
                        DeviceEntity deviceEntity = new DeviceEntity();
                        deviceEntity.setName(hashMap.get("device_name"));
                        deviceEntity.setMac(hashMap.get("device_address"));
                        lists_scan.add(deviceEntity);
                    }

                    boolean alreadyListed = false;
                    for (int i = 0; i < lists_scan.size(); i++) {
                        if (lists_scan.get(i).getMac().equals(hashMap.get("device_address"))) {
                            alreadyListed = true;
                        }
                    }
                    if (!alreadyListed) {
                        DeviceEntity deviceEntity = new DeviceEntity();
                        deviceEntity.setName(hashMap.get("device_name"));
                        deviceEntity.setMac(hashMap.get("device_address"));
                        lists_scan.add(deviceEntity);
                    }
                }
                Log.e("home","rao 扫描回调");
            }

            // Runs the end-of-scan work in three passes: insert newly seen devices, adjust each
            // stored row's state against the scan, then reload lists_already_connect, clear
            // lists_scan, dismiss the dialog and redraw.
            @Override
            public void blueCallBack() {
                isStart = false;
                for (int i = 0; i < lists_scan.size(); i++) {
                    // New rows get only these columns: anti_lost, light_alarm and losting start at
                    // 0 and tones at 1. The insert happens only when no row with this mac exists,
                    // so rescanning a stored device keeps its settings.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", lists_scan.get(i).getName());
                    map.put("mac", lists_scan.get(i).getMac());
                    map.put("anti_lost", "0");
                    map.put("light_alarm", "0");
                    map.put("tones", "1");
                    map.put("losting", "0");
                    DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
                    Cursor cursor = db.select("device_set", null, " mac = ? ", new String[]{lists_scan.get(i).getMac()}, null, null, null, null);
                    if (cursor.getCount() == 0)
                        db.insert("device_set", map);
                    cursor.close();
                }
                // Second pass over every stored row, parsing the text columns state and connected;
                // connected is parsed only when state is 1. A row with state 0 that is missing
                // from the scan and has <mac>connect_state false becomes state 2. A row with state
                // 1 and connected 1 that is missing is deleted along with four preference keys.
                // Any other row that was seen becomes state 1 with connect_state false.
                DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
                Cursor cursor = db.select("device_set");
                while (cursor.moveToNext()) {
                    boolean isHaving = false;
                    if (Integer.valueOf(cursor.getString(cursor.getColumnIndex("state"))) == 0) {
                        for (int i = 0; i < lists_scan.size(); i++) {
                            if (cursor.getString(cursor.getColumnIndex("mac")).equals(lists_scan.get(i).getMac())) {
                                isHaving = true;
                            }
                        }
                        if (!isHaving) {
                            if (!share.getBoolean(cursor.getString(cursor.getColumnIndex("mac")) + "connect_state", false)) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("state", "2");
                                db.update("device_set", "mac", cursor.getString(cursor.getColumnIndex("mac")), map);
                            }
                        }
                    } else if (Integer.valueOf(cursor.getString(cursor.getColumnIndex("state"))) == 1 && Integer.valueOf(cursor.getString(cursor.getColumnIndex("connected"))) == 1) {
                        for (int i = 0; i < lists_scan.size(); i++) {
                            if (cursor.getString(cursor.getColumnIndex("mac")).equals(lists_scan.get(i).getMac())) {
                                isHaving = true;
                            }
                        }
                        if (!isHaving) {
                            db.delete("device_set", "mac", cursor.getString(cursor.getColumnIndex("mac")));
                            share.edit().remove(cursor.getString(cursor.getColumnIndex("mac")) + "connect_state").commit();
                            share.edit().remove(cursor.getString(cursor.getColumnIndex("mac")) + "connecting").commit();
                            share.edit().remove(cursor.getString(cursor.getColumnIndex("mac")) + "disconnecting").commit();
                            share.edit().remove(cursor.getString(cursor.getColumnIndex("mac")) + "autodisconnecting").commit();
                        }
                    } else {
                        for (int i = 0; i < lists_scan.size(); i++) {
                            if (cursor.getString(cursor.getColumnIndex("mac")).equals(lists_scan.get(i).getMac())) {
                                isHaving = true;
                            }
                        }
                        if (isHaving) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("state", "1");
                            db.update("device_set", "mac", cursor.getString(cursor.getColumnIndex("mac")), map);
                            share.edit().putBoolean(cursor.getString(cursor.getColumnIndex("mac")) + "connect_state", false).commit();
                        }
                    }
                }
                cursor.close();
                // Third pass: the list is rebuilt from the updated table, so rows deleted above
                // drop out and newly inserted devices appear with the state the table holds for
                // them.
                lists_already_connect.clear();
                Log.e("home","rao lists_already_connect.clear()5");
                Cursor cursor2 = db.select("device_set");
                while (cursor2.moveToNext()) {
                    Log.e("home","rao db.select(Constants.DEVICE_SET)5");
                    DeviceEntity entity = new DeviceEntity();
                    entity.setImage_url(cursor2.getString(cursor2.getColumnIndex("image_url")));
                    entity.setMac(cursor2.getString(cursor2.getColumnIndex("mac")));
                    entity.setName(cursor2.getString(cursor2.getColumnIndex("name")));
                    entity.setIs_anni(false);
                    entity.setState(Integer.valueOf(cursor2.getString(cursor2.getColumnIndex("state"))));
                    entity.setmBatteryLevel(Integer.valueOf(cursor2.getString(cursor2.getColumnIndex("mBatteryLevel"))));
                    entity.setmBatteryScale(Integer.valueOf(cursor2.getString(cursor2.getColumnIndex("mBatteryScale"))));
                    entity.setAlarm_distance(Integer.valueOf(cursor2.getString(cursor2.getColumnIndex("alarm_distance"))));
                    lists_already_connect.add(entity);
                    Log.e("home","rao lists_already_connect.add(entity):"+entity.getMac());
                }
                cursor2.close();
                // Emptied so the next scan's duplicate check starts from no addresses.
                lists_scan.clear();
                // Dismisses only while the dialog is showing and the activity is still alive.
                // Setting it to null lets the next scan show a fresh dialog, since the show calls
                // run only when dialog is null.
                if (dialog != null && dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                mHandler.sendEmptyMessage(0);

            }

        }, mHandler);

    }

    /**
     * Binds the views, attaches the adapter to lists_already_connect, and sets up row clicks and
     * the swipe-to-delete menu; the scan and camera buttons go to onClick.
     */
    private void initUI(View view) {
        connect_or_dis_btn = (Button) view.findViewById(R.id.connect_or_dis_btn);
        connect_device = (ImageView) view.findViewById(R.id.connect_device);
        btn_scan = (Button) view.findViewById(R.id.btn_scan);
        btn_takepic = (Button) view.findViewById(R.id.btn_takepic);
        lvdevice = (SwipeMenuListView) view.findViewById(R.id.lvdevice);
        lay_emt = (LinearLayout) view.findViewById(R.id.lay_emt);
        btn_scan.setOnClickListener(this);
        btn_takepic.setOnClickListener(this);

        //已连接的设备
        already_adapter = new DeviceAdapter(lists_already_connect, getActivity());
        lvdevice.setAdapter(already_adapter);

        lvdevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Opens the device screen for the tapped row, passing its name as title plus state,
            // image, address and battery level. position indexes lists_already_connect directly,
            // so the adapter must show that list in the same order.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ConnectActivity.class);
                intent.putExtra("title", lists_already_connect.get(position).getName());
                intent.putExtra("state", lists_already_connect.get(position).getState());
                intent.putExtra("img_url", lists_already_connect.get(position).getImage_url());
                intent.putExtra("mac", lists_already_connect.get(position).getMac());
                intent.putExtra("mBatteryLevel", lists_already_connect.get(position).getmBatteryLevel());
                startActivity(intent);
            }
        });

        // 已连接设备左滑更多操作
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // One delete item per row: red background, delete icon, and a width of 80 dp converted
            // to pixels.
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                deleteItem.setWidth(dp2px(80));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };

        lvdevice.setMenuCreator(creator);
        lvdevice.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            // Removes a device in a fixed order. It cancels its pending timer message and alarm,
            // resets its msgid, tells other screens to update, deletes its table row and
            // preference keys, sets send_dis_connect, broadcasts the disconnect, and only then
            // removes it from the list. Every get(position) must stay before remove(position),
            // because after removal that index refers to the next device.
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // delete
                if (ConnectActivity.Timerhandler != null) {
                    // The message code for the device's timer is stored under <mac>msgid; 0 is
                    // used when no value is stored.
                    ConnectActivity.Timerhandler.removeMessages(share.getInt(lists_already_connect
                            .get(position).getMac() + "msgid", 0));
                }
                getActivity().sendBroadcast(
                        new Intent("find.devicel.alarm.off").putExtra("mac",
                                lists_already_connect.get(position).getMac()));
                if (ConnectActivity.handid != null)
                    ConnectActivity.handid.remove(share.getInt(lists_already_connect.get(position)
                            .getMac() + "msgid", 0));
                // msgid is written as 0 rather than removed, so a later lookup reads 0 just as for
                // a device that never had one.
                share.edit().putInt(lists_already_connect.get(position).getMac() + "msgid", 0)
                        .commit();
                getActivity().sendBroadcast(
                        new Intent("update.find.device.button").putExtra("mac",
                                lists_already_connect.get(position).getMac()));

                DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
                db.delete("device_set", "mac",
                        lists_already_connect.get(position).getMac());

                share.edit().remove(lists_already_connect.get(position).getMac() + "connecting").commit();
                share.edit().remove(lists_already_connect.get(position).getMac() + "connecting").commit();
                share.edit().remove(lists_already_connect.get(position).getMac() + "disconnecting").commit();
                share.edit().remove(lists_already_connect.get(position).getMac() + "autodisconnecting").commit();
                share.edit().remove(lists_already_connect.get(position).getMac() + "connect_state").commit();
                System.out.println("发送断开连接" + lists_already_connect.get(position).getMac());
                Log.e("发送断开连接", lists_already_connect.get(position).getMac());
                edit.putBoolean("send_dis_connect", true).commit();
                getActivity().sendBroadcast(new Intent("disconnecting.device").putExtra("mac", lists_already_connect.get(position).getMac()));
                lists_already_connect.remove(position);
                already_adapter.setDataChange(lists_already_connect);
                // Returning false lets the swipe list close the menu after the item is handled.
                return false;
            }
        });
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Records page 1 in preferences each time the fragment resumes; edit exists here because
     * onCreateView runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        edit.putInt("page", 1).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The scan button is ignored while isStart is true; the camera button opens CameraActivity,
     * and any other id does nothing.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_scan:
                if (!isStart)
                    scanLeDevice();
                break;
            case R.id.btn_takepic:
                intent = new Intent(getActivity(), CameraActivity.class);
                break;
        }
        if (intent != null)
            startActivity(intent);
    }

    /**
     * Public entry point for a rescan. Unlike the first scan in onCreateView, it calls the scan on
     * the caller's thread, does not clear lists_scan or pass the list to Constants, and reloads
     * only lists_already_connect from the table before redrawing.
     */
    public void scanLeDevice() {
        if (bluetoohManager.isFlag()) {
            isStart = true;
            if (dialog == null)
                dialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.app_tip),
                        getResources().getString(R.string.In_scanning), false,
                        false);
            lists_already_connect.clear();
            Log.e("home", "rao lists_already_connect.clear()6");
            setDefaultData();
            Log.e("home","rao 扫描前");
            bluetoohManager.scanLeDevice(true);
            mHandler.sendEmptyMessage(0);
        } else
            toast.getToast(getActivity().getResources().getString(R.string.manage_device_cant_conn_blue));
    }

    /**
     * Converts density-independent pixels to pixels using the screen density and truncates the
     * float result; 80 dp is 120 px at density 1.5 and 160 px at density 2.0.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

}
