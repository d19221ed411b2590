/*
 * Shows and edits the detail screen for one paired device, chosen by the "mac" intent extra: its
 * name, picture, battery level, connection state, lost-alarm switch, distance level and a
 * repeating find alarm. State is kept in two places, both read and written here: a private
 * SharedPreferences file, whose keys are mostly the mac followed by a suffix such as
 * "connect_state", "msgid" or "connecting", and the "device_set" table reached through
 * DatabaseHelper. Other components report changes by broadcast; mBroadcastReceiver drops
 * broadcasts for other macs and refreshes the views for this one. The find alarm reserves a slot
 * id from 1 to 8 in the static handid map and stores it under mac+"msgid". The static Timerhandler
 * then rebroadcasts "find.devicel.alarm.on" every 10 seconds until a message with that id is
 * removed. Name and picture edits are written back in onPause, and picture changes go through
 * TakePhoto once camera and storage permission is granted.
 */
package com.sl.fdq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sl.fdq.UILApplication;
import com.sl.fdq.base.Constants;
import com.sl.fdq.db.DatabaseHelper;
import com.sl.fdq.utils.BitmapUtil;
import com.sl.fdq.utils.DialogView;
import com.sl.fdq.utils.ExitManager2;
import com.sl.fdq.utils.NotificationUtil;
import com.sl.fdq.utils.StringUtil;
import com.sl.fdq.utils.ToastUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.app.TakePhotoImpl;
import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.InvokeParam;
import org.devio.takephoto.model.TContextWrap;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.model.TakePhotoOptions;
import org.devio.takephoto.permission.InvokeListener;
import org.devio.takephoto.permission.PermissionManager;
import org.devio.takephoto.permission.TakePhotoInvocationHandler;

/**
 * Besides the activity lifecycle, this class receives TakePhoto results, permission checks from
 * the TakePhoto proxy, and the button callbacks of the photo source popup.
 */
public class ConnectActivity extends Activity implements TakePhoto.TakeResultListener, InvokeListener, DialogView.ClickListener {

    private static final String TAG = ConnectActivity.class.getSimpleName();

    /**
     * Static, so the static preference helpers can reach it. It is assigned in onCreate, and
     * getPreferenceKey_MsgList needs that to have happened before it is called.
     */
    private static SharedPreferences share;
    /**
     * One editor kept for the activity's lifetime. Every put on it is followed by commit, so each
     * write is stored at once.
     */
    private SharedPreferences.Editor edit;
    private TextView tvelectricity, title, dialog_title, dialog_content;
    private Button btnConnectStatus, alarm, cancle, done;
    private ImageView detail_delete, ivDevice, all_return_back1;
    private TextView tvConnectStatus, search_or_dis_tv;
    private EditText txtname;
    private AlertDialog dialog;
    private Context mContext;
    private View dialog_view;
    /**
     * mac comes from the launching intent. name and image_url are loaded from the device_set row,
     * and image_url is replaced by a new photo in takeSuccess.
     */
    private String mac, image_url, name;
    private ToastUtil toast;

    private TakePhoto takePhoto;
    private InvokeParam invokeParam;
    private Uri imageUri;

    /**
     * Static and created only once per process, in the first onCreate. Pending alarm messages
     * therefore outlive this activity instance. Each message's what is the reserved slot id and
     * its obj is the mac.
     */
    public static Handler Timerhandler;
    /**
     * Set false when the find alarm starts or the device disconnects, and set true when the alarm
     * is stopped or the device connects.
     */
    public static boolean is_alarm = true;
    /**
     * Static because the receiver and the click listener both switch its background between
     * alarm_on and alarm_off.
     */
    public static Button alarm_on_off;
    /**
     * Macs that have reserved an alarm slot at least once. The list is persisted under "msglist"
     * so that a new process can zero their stale msgid keys.
     */
    public static List<String> msglist;
    /**
     * Maps a slot id (1 to 8) to the mac that holds it. A missing key means the slot is free for
     * the find button to take.
     */
    public static HashMap<Integer, String> handid;

    private static final int IMAGE_REQUEST_CODE = 1;
    private static final int RESULT_REQUEST_CODE = 3;


    /**
     * Mirrors the losting column of the device row: true when losting is 0, which is shown with
     * the alarm_on drawable.
     */
    private static boolean isChecked = true;
    public static final int CAMERA_REQUEST_CODE = 2;

    private SeekBar distance_seekbar;
    /**
     * Runs delayed UI work on the main thread, used by the disconnection re-check, the
     * cancel-alarm text reset and the switch-on steps.
     */
    public Handler handler = new Handler();
    /**
     * switchOnStep counts the delayed steps posted after the lost-alarm switch is turned on.
     */
    int switchOnStep,far;
    int mBatteryLevel;
    /**
     * lastpos is the last progress reported while dragging. startpos is the progress when the
     * touch began, and comparing the two picks which way the thumb snaps.
     */
    private int lastpos;
    private int startpos = 0;

    /**
     * Serializes the list with keyList2String and stores it under "msglist". If serialization
     * throws IOException, the stack trace is printed and the stored value stays as it was.
     */
    public void setPreferenceKey_MsgList(Context context,List<String> msglist){
        try {
            String msgString = keyList2String(msglist);
            share.edit().putString("msglist", msgString).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Java-serializes the list, so its elements must be Serializable. The bytes are then
     * Base64-encoded with the DEFAULT flag. String2KeyList is the inverse.
     */
    public static String keyList2String(List msglist) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(msglist);
        String msgString = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        oos.close();
        return msgString;
    }

    /**
     * Reverses keyList2String: Base64-decodes the string, then reads one object back through
     * ObjectInputStream and casts it to List without checking the element type.
     */
    public static List String2KeyList(String keyString) throws StreamCorruptedException, IOException, ClassNotFoundException{
        byte[] mobileBytes = Base64.decode(keyString.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(mobileBytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        List keyList = (List) ois.readObject();
        ois.close();
        return keyList;
    }

    /**
     * Returns an empty list when decoding fails. For example, on first use the stored value is "",
     * which decodes to no bytes; the ObjectInputStream constructor then hits end of stream while
     * reading its header, the resulting IOException is caught, and the empty ArrayList made above
     * is returned.
     */
    public static List<String> getPreferenceKey_MsgList(Context context) {
        List<String> msglist = new ArrayList<>();
        String msgString = share.getString("msglist","");
        try {
            msglist = String2KeyList(msgString);
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return msglist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect);
        mContext = this;
        // Assigning the static share here is what the static preference helpers depend on. The
        // "page" key is set to 1 on each creation.
        share = super.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
        edit = share.edit();
        edit.putInt("page", 1).commit();
        // Registers with ExitManager2, whose exit() is called after the device is deleted in the
        // confirm dialog.
        ExitManager2.getInstance().addActivity(this);
        // The static collections are created only when missing, so the alarm slots and mac list
        // survive new instances of this screen within the same process.
        if (msglist == null) {
            msglist = new ArrayList<>();
        }

        if (handid==null){
            handid=new HashMap<>();
        }

        /**
         * 清零上一次退出时保存的msgid
         */
        if (Timerhandler == null) {
            //获取保存的消息ID
            List<String> templist = getPreferenceKey_MsgList(ConnectActivity.this);
            // This loop runs only when Timerhandler is still null, which is the first creation in
            // this process. Any msgid saved by an earlier process belongs to messages that no
            // longer exist, so zeroing it keeps the find button from showing a stop state for an
            // alarm that is not running.
            for (int i = 0; i < templist.size(); i++) {
                //获得与mac地址相关的msgid，清零
                share.edit().putInt(templist.get(i) + "msgid", 0).commit();
            }
            // Created on the thread running onCreate (the main thread), so handleMessage and its
            // broadcasts run there.
            Timerhandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    /**
                     * 每隔10秒发送一条报警消息
                     */
                    sendBroadcast(new Intent().setAction("find.devicel.alarm.on").putExtra("mac", (String) msg.obj));
                    Log.e("Constants","sendmsg");
                    // A message being dispatched is still marked in use by the queue and cannot be
                    // sent again, so a copy is posted instead. The copy keeps the same what, so
                    // removeMessages with the slot id still ends the loop.
                    Message message = new Message();
                    message.what = msg.what;
                    message.obj = msg.obj;
                    sendMessageDelayed(message, 10000);
                }
            };
        }
        // init must run first because setDefaultData writes to the views it finds. The receiver is
        // registered afterwards, so updateData cannot run before the views exist. TakePhoto then
        // restores any saved state from the bundle.
        init();
        setDefaultData();
        registerBoradcastReceiver();
        getTakePhoto().onCreate(savedInstanceState);
    }

    /**
     * Listens for the connection, alarm and device-update actions that onReceive handles.
     * Registered as not exported, so only broadcasts from within this app are delivered.
     */
    private void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("flyjiang.user.connection");
        myIntentFilter.addAction("flyjiang.user.disconnection");
        myIntentFilter.addAction("flyjiang.user.update");
        myIntentFilter.addAction("com.cn.cancle.alarm");
        myIntentFilter.addAction("device.update");
        myIntentFilter.addAction("com.cn.alarm.click");
        myIntentFilter.addAction("flyjiang.user.updatedevice_state");
        myIntentFilter.addAction("update.find.device.button");
        myIntentFilter.addAction("handlesend");
        ContextCompat.registerReceiver(this, mBroadcastReceiver, myIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        // Saving on every pause writes name and picture edits to the database before another
        // screen can read the row.
        saveData();
        super.onPause();
    }

    /**
     * 保存name和image_url到数据库
     */
    private void saveData() {
        //把新修改的数据存储到数据库
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        // An empty name field keeps the name loaded from the database, so clearing the text never
        // blanks the stored name.
        Map<String, String> values = new HashMap<>();
        //等于空保存原来的值
        if ("".equals(txtname.getText().toString())) {
            values.put("name", name);
        } else {
            values.put("name", txtname.getText().toString());
        }
        values.put("image_url", image_url);
        dbHelper.update("device_set", "mac", mac, values);
        try {
            // The rename is broadcast to the device only when it is connected and the name
            // actually changed. The new name is sent as ISO-8859-1 bytes, and any exception here
            // is printed and ignored.
            if (share.getBoolean(mac + "connect_state",false)) {
                if(!(name).equals (txtname.getText().toString())){
                    sendBroadcast(new Intent().setAction("edit_device_name").putExtra("mac",mac).putExtra("name", values.get("name").getBytes("ISO-8859-1")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "device_update_mac" tells the "device.update" receivers which row to reload; this
        // activity's own receiver reads that key as well.
        edit.putString("device_update_mac", mac).commit();
        sendBroadcast(new Intent().setAction("device.update").putExtra("mac", mac));
    }

    private void setDefaultData() {
        // Reads the mac again from the intent, because every later lookup and preference key in
        // this method depends on it.
        mac = this.getIntent().getStringExtra("mac");
        if (!share.getBoolean(mac + "connect_state", false)) {
            alarm.setEnabled(false);
        }else {
            alarm.setEnabled(true);
        }
        // If the shared connection list still holds this mac, a connection attempt is pending, so
        // the status shows connecting. Later branches in this method can overwrite that text.
        if (Constants.getConlist()!=null) {
            for (int i = 0; i < Constants.getConlist().size(); i++) {
                if (Constants.getConlist().get(i).equals(mac)) {
                    tvConnectStatus.setText(R.string.connect_text_start_connecting);
                }
            }
        }
        //默认关闭闹钟开关
        edit.putBoolean(mac + "alarm_on_or_off",false).commit();
        //设置按钮默认是可用的
        btnConnectStatus.setEnabled(true);
        search_or_dis_tv.setText(getResources().getString(R.string.search_device_start_tv));
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        // A msgid of 0 means no find alarm slot is held for this mac, so the button offers start.
        // Any other value offers stop.
        if (share.getInt(mac + "msgid", 0) == 0) {
            search_or_dis_tv.setText(getResources().getString(R.string.search_device_start_tv));
        } else {
            search_or_dis_tv.setText(getResources().getString(R.string.search_device_stop_tv));
        }

        if (share.getBoolean(mac + "connect_state", false)) {
            Constants.showPrintlnLog(mac + "断开连接");
            tvConnectStatus.setText(getResources().getString(R.string.connect_text_stop_connected));
            btnConnectStatus.setBackgroundResource(R.drawable.home_detail_connected);
        } else {
            Constants.showPrintlnLog(mac + "开始连接");
            tvConnectStatus.setText(getResources().getString(R.string.connect_text_start_connected));
            btnConnectStatus.setBackgroundResource(R.drawable.home_detail_disconnected);
        }

        // Each matching row overwrites name, picture, battery and switch state, so the last row
        // read is what stays on screen.
        Cursor cursor = dbHelper.select("device_set", null, " mac = ? ", new String[]{mac}, null, null, null, null);
        while (cursor.moveToNext()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
            image_url = cursor.getString(cursor.getColumnIndex("image_url"));
            mBatteryLevel = cursor.getInt(cursor.getColumnIndex("mBatteryLevel"));
            // Falls back to the default head image when the stored path yields no bitmap, for
            // example when image_url is null or the file is gone.
            Bitmap bm = BitmapUtil.getBitmap(image_url);
            if (bm != null) {
                ivDevice.setImageBitmap(bm);
            }else {
                ivDevice.setImageResource(R.drawable.edit_headimg);
            }
            title.setText(name);
            txtname.setText(name);
            tvelectricity.setText("" + mBatteryLevel + "%");

            if (cursor.getInt(cursor.getColumnIndex("losting")) == 0) {
                isChecked = true;
                alarm_on_off.setBackgroundResource(R.drawable.alarm_on);
            } else {
                alarm_on_off.setBackgroundResource(R.drawable.alarm_off);
                isChecked=false;
            }
            // alarm_str "0", "1" and "2" select progress 0, 50 and 100. Any other value leaves the
            // bar as it was. setProgress calls onProgressChanged when the value changes, which
            // writes the same alarm_str back and updates distanceLevel.
            String str=cursor.getString(cursor.getColumnIndex("alarm_str"));
            if (!TextUtils.isEmpty(str)) {
                if (str.equals("0")) {

                    distance_seekbar.setProgress(0);
                } else if (str.equals("1")) {

                    distance_seekbar.setProgress(50);
                } else if (str.equals("2")) {

                    distance_seekbar.setProgress(100);
                }
            }
        }
        cursor.close();
        // The transient disconnecting and connecting flags are applied last so that they override
        // the status set above. Both disable the connect and find buttons until the operation
        // ends, and if both flags are set, the connecting check runs second and wins.
        if (share.getBoolean(mac + "disconnecting", false)) {
            tvConnectStatus.setText(getResources().getString(R.string.connect_text_stop_disconnecting));
            btnConnectStatus.setBackgroundResource(R.drawable.home_detail_connected);
            btnConnectStatus.setEnabled(false);
            alarm.setEnabled(false);
        }

        if (share.getBoolean(mac + "connecting", false)) {
            tvConnectStatus.setText(getResources().getString(R.string.connect_text_start_connecting));
            btnConnectStatus.setBackgroundResource(R.drawable.home_detail_disconnected);
            btnConnectStatus.setEnabled(false);
            alarm.setEnabled(false);
        }

    }

    /**
     * Repeats the state part of setDefaultData for the "updatedevice_state" broadcast. Name,
     * picture and the alarm_on_or_off key are left alone, so text typed into the name field
     * survives the refresh.
     */
    private void updateData() {
        mac = this.getIntent().getStringExtra("mac");
        alarm.setEnabled(share.getBoolean(mac + "connect_state", false));
        if (Constants.getConlist()!=null) {
            for (int i = 0; i < Constants.getConlist().size(); i++) {
                if (Constants.getConlist().get(i).equals(mac)) {
                    tvConnectStatus.setText(R.string.connect_text_start_connecting);
                }
            }
        }
        btnConnectStatus.setEnabled(true);
        if (share.getInt(mac + "msgid", 0) == 0) {
            search_or_dis_tv.setText(getResources().getString(R.string.search_device_start_tv));
        } else {
            search_or_dis_tv.setText(getResources().getString(R.string.search_device_stop_tv));
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        if (share.getBoolean(mac + "connect_state", false)) {
            Constants.showPrintlnLog(mac + "断开连接");
            tvConnectStatus.setText(getResources().getString(R.string.connect_text_stop_connected));
            btnConnectStatus.setBackgroundResource(R.drawable.home_detail_connected);
        } else {
            Constants.showPrintlnLog(mac + "开始连接");
            tvConnectStatus.setText(getResources().getString(R.string.connect_text_start_connected));
            Log.e("STATE_CONNECTED","界面刷新为开始连接!");
            btnConnectStatus.setBackgroundResource(R.drawable.home_detail_disconnected);
        }

        Cursor cursor = dbHelper.select("device_set", null, " mac = ? ", new String[]{mac}, null, null, null, null);
        while (cursor.moveToNext()) {
            mBatteryLevel = cursor.getInt(cursor.getColumnIndex("mBatteryLevel"));
            tvelectricity.setText("" + mBatteryLevel + "%");

            if (cursor.getInt(cursor.getColumnIndex("losting")) == 0) {
                isChecked = true;
                alarm_on_off.setBackgroundResource(R.drawable.alarm_on);
            } else {
                alarm_on_off.setBackgroundResource(R.drawable.alarm_off);
                isChecked=false;
            }
            String str=cursor.getString(cursor.getColumnIndex("alarm_str"));
            // Comparing with the literal first makes a null alarm_str fall through every branch
            // without throwing.
            if ("0".equals(str)) {

                distance_seekbar.setProgress(0);
            } else if ("1".equals(str)) {

                distance_seekbar.setProgress(50);
            } else if ("2".equals(str)) {

                distance_seekbar.setProgress(100);
            }
        }
        cursor.close();
        if (share.getBoolean(mac + "disconnecting", false)) {
            tvConnectStatus.setText(getResources().getString(R.string.connect_text_stop_disconnecting));
            btnConnectStatus.setBackgroundResource(R.drawable.home_detail_connected);
            btnConnectStatus.setEnabled(false);
            alarm.setEnabled(false);
        }

        if (share.getBoolean(mac + "connecting", false)) {
            tvConnectStatus.setText(getResources().getString(R.string.connect_text_start_connecting));
            btnConnectStatus.setBackgroundResource(R.drawable.home_detail_disconnected);
            btnConnectStatus.setEnabled(false);
            alarm.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //有报警弹窗待显示时重新打开并取消通知
        if (UILApplication.getInstance().isDialogShow()) {
            startActivity(UILApplication.getInstance().getIntent());
            NotificationUtil.cancleNotification(this, UILApplication.getInstance().getNotifyId());
        }
    }

    /**
     * 广播，监听当前设备的状态变化
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String getMac = intent.getStringExtra("mac");
            // Broadcasts for other devices are ignored, and so are those with no mac extra,
            // because equals(null) is false.
            if (mac.equals(getMac)) {
                if ("flyjiang.user.updatedevice_state".equals(action)) {
                    /**
                     * 如果是更新设备状态
                     */
                    updateData();
                } else if ("update.find.device.button".equals(action)) {
                    search_or_dis_tv.setText(getResources().getString(R.string.search_device_start_tv));
                } else if ("com.cn.alarm.click".equals(action)) {
                    //点击报警时不做处理
                } else if ("flyjiang.user.connection".equals(action)) {
                    /**
                     * 如果是连接成功
                     */
                    Log.e("onConnectionStateChange","连接成功UI"+share.getBoolean(mac + "connect_state", false));
                    //获取数据库对象
                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
                    alarm.setEnabled(true);
                    btnConnectStatus.setEnabled(true);
                    // After a connection, the switch icon and isChecked are re-read from the
                    // losting column. This keeps them in step with the database even if another
                    // screen changed the value.
                    Cursor cursor = databaseHelper.select("device_set", null, " mac = ? ", new String[]{mac}, null, null, null, null);
                    while (cursor.moveToNext()) {
                        if (cursor.getInt(cursor.getColumnIndex("losting")) == 0) {
                            isChecked = true;
                            alarm_on_off.setBackgroundResource(R.drawable.alarm_on);
                        } else {
                            isChecked = false;
                            alarm_on_off.setBackgroundResource(R.drawable.alarm_off);
                        }
                    }
                    cursor.close();
                    is_alarm=true;
                    Log.e("Constants","device set is_alarm_ true");
                    if (share.getInt(mac + "msgid", 0) == 0) {
                        search_or_dis_tv.setText(getResources().getString(R.string.search_device_start_tv));
                    } else {
                        search_or_dis_tv.setText(getResources().getString(R.string.search_device_stop_tv));
                    }
                    // The status and button flip to connected only if connect_state is already
                    // true by the time this broadcast arrives.
                    if (share.getBoolean(mac + "connect_state",false)){
                        tvConnectStatus.setText(getResources().getString(R.string.connect_text_stop_connected));
                        btnConnectStatus.setBackgroundResource(R.drawable.home_detail_connected);
                    }
                } else if ("flyjiang.user.disconnection".equals(action)) {
                    Log.e("onConnectionStateChange","断开通知UI"+share.getBoolean(mac + "connect_state", false));
                    alarm.setEnabled(false);
                    btnConnectStatus.setEnabled(true);
                    is_alarm=false;
                    Log.e("Constants","device set is_alarm_ false");
                    Log.e("STATE_CONNECTED","LostNow"+share.getBoolean("LostNow",false));
                        // Only the device-specific LostNow key decides this branch. The log line
                        // above reads the plain "LostNow" key instead.
                        if (share.getBoolean(mac + "LostNow",false)) {
                            search_or_dis_tv.setText(getResources().getString(R.string.search_device_start_tv));
                            // As the find button does: the alarm stops and its key is freed
                            // while msgid still holds the key, then msgid is zeroed.
                            Timerhandler.removeMessages(share.getInt(mac + "msgid", 0));
                            handid.remove(share.getInt(mac + "msgid", 0));
                            share.edit().putInt(mac + "msgid", 0).commit();//发送断开通知时，闹钟停止响
                            tvConnectStatus.setText(getResources().getString(R.string.connect_text_start_connected));
                            btnConnectStatus.setBackgroundResource(R.drawable.home_detail_disconnected);
                        }
                    // Two seconds later the state is checked again. If the device is still not
                    // connected, the find alarm is stopped and the UI shows disconnected, which
                    // covers disconnections where LostNow was not set.
                    handler.postDelayed(() -> {
                        if (!share.getBoolean(mac + "connect_state", false)) {
                            search_or_dis_tv.setText(getString(R.string.search_device_start_tv));
                            Timerhandler.removeMessages(share.getInt(mac + "msgid", 0));
                            handid.remove(share.getInt(mac + "msgid", 0));
                            share.edit().putInt(mac + "msgid", 0).commit();//发送断开通知时，闹钟停止响
                                tvConnectStatus.setText(getResources().getString(R.string.connect_text_start_connected));
                                btnConnectStatus.setBackgroundResource(R.drawable.home_detail_disconnected);
                        }
                    },2000);

                } else if ("com.cn.cancle.alarm".equals(action)) {
                    // Only reacts when the alarm being cancelled belongs to this mac. The button
                    // text returns to start after one second.
                    if (mac.equals(share.getString("currented_alarm_mac",""))) {
                        edit.putBoolean(mac + "alarm_on_or_off", false).commit();
                        handler.postDelayed(() -> search_or_dis_tv.setText(getString(R.string.search_device_start_tv)),1000);

                    }
                } else if ("device.update".equals(action)) {
                    //修改或添加设备数据后更新设备信息
                    String mac = share.getString("device_update_mac", "");
                    Cursor cursor = DatabaseHelper.getInstance(context).select("device_set", null, " mac = ? ", new String[]{mac}, null, null, null, null);
                    // These defaults are used when no row matches: alarm "2" with distance 0, so
                    // no alarm is sent and the views keep their current values.
                    String imageUrl = "", deviceName = "ITAG", alarm="2";
                    int battery = 0, distance=0;
                    while (cursor.moveToNext()) {
                        imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
                        deviceName = cursor.getString(cursor.getColumnIndex("name"));
                        battery = Integer.valueOf(cursor.getString(cursor.getColumnIndex("mBatteryLevel")));
                        distance=cursor.getInt(cursor.getColumnIndex("alarm_distance"));
                        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("alarm_str")))) {
                            alarm=cursor.getString(cursor.getColumnIndex("alarm_str"));
                        }
                    }
                    cursor.close();
                    // Each alarm_str level has its own threshold: "0" fires above 5, "1" above 10,
                    // and anything else above 15, matching the distanceLevel values 5, 10 and 15
                    // set by the seek bar. For example, alarm "1" with alarm_distance 12 sends the
                    // alarm, while 8 does not.
                    if (alarm.equals("0")) {
                        if (distance > 5) {
                            sendBroadcast(new Intent().setAction("find.devicel.alarm.on").putExtra("mac", ConnectActivity.this.mac));
                            Log.d(TAG, "sendBroadcast FIND_DEVICE_ALARM_ON: 1");
                        }
                    } else if (alarm.equals("1")) {
                        if (distance > 10) {
                            sendBroadcast(new Intent().setAction("find.devicel.alarm.on").putExtra("mac", ConnectActivity.this.mac));
                            Log.d(TAG, "sendBroadcast FIND_DEVICE_ALARM_ON: 2");
                        }
                    } else {
                        if (distance > 15) {
                            sendBroadcast(new Intent().setAction("find.devicel.alarm.on").putExtra("mac", ConnectActivity.this.mac));
                            Log.d(TAG, "sendBroadcast FIND_DEVICE_ALARM_ON: 3");
                        }
                    }
                    if(!StringUtil.isEmpty(imageUrl)){
                        if (BitmapUtil.getBitmap(imageUrl) != null) {
                            ivDevice.setImageBitmap(BitmapUtil.getBitmap(imageUrl));
                        }
                    }
                    if (deviceName != null) {
                        title.setText(deviceName);
                    }
                    // A battery of 0 is treated as unknown and leaves the shown percentage
                    // unchanged.
                    if(battery!=0) {
                        tvelectricity.setText(battery + "%");
                    }

                }else if("flyjiang.user.update".equals(action)){
                        // Shows the switch as off without changing isChecked or the losting
                        // column.
                        alarm_on_off.setBackgroundResource(R.drawable.alarm_off);
                }
            }
        }
    };

    /**
     * Finds the views and wires their listeners. onCreate must call this before setDefaultData or
     * the receiver can touch any view.
     */
    private void init() {
        toast = new ToastUtil(ConnectActivity.this);
        detail_delete = (ImageView) findViewById(R.id.detail_delete);
        tvelectricity = (TextView) findViewById(R.id.tvelectricity);
        ivDevice = (ImageView) findViewById(R.id.connect_device);
        btnConnectStatus = (Button) findViewById(R.id.connect_or_dis_btn);
        title = (TextView) findViewById(R.id.connect_title);
        txtname = (EditText) findViewById(R.id.editText1);
        alarm = (Button) findViewById(R.id.detail_search);
        alarm_on_off = (Button) findViewById(R.id.connect_start_or_stop_lost);
        all_return_back1 = (ImageView) findViewById(R.id.all_return_back1);
        tvConnectStatus = (TextView) findViewById(R.id.tv_connect_start_or_stop);
        search_or_dis_tv = (TextView) findViewById(R.id.tv_search_start_or_stop);
        distance_seekbar = (SeekBar) findViewById(R.id.distance_seekbar);
        distance_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the three rest positions map to values: 0 gives distanceLevel 5 and
                // alarm_str "0", 50 gives 10 and "1", 100 gives 15 and "2". Any position in
                // between leaves distanceLevel alone and passes a null alarm_str to the update.
                lastpos = progress;
                String s=null;
                if (progress == 0) {
                    edit.putInt("distanceLevel", 5).commit();
                    s="0";
                } else if (progress == 50) {
                    edit.putInt("distanceLevel", 10).commit();
                    s="1";
                } else if (progress == 100) {
                    edit.putInt("distanceLevel", 15).commit();
                    s="2";
                }
                DatabaseHelper mDbHelper = DatabaseHelper.getInstance(ConnectActivity.this);
                Map<String, String> values = new HashMap<>();
                values.put("alarm_str", s);
                mDbHelper.update("device_set", "mac", mac, values);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Remembers where the drag started so onStopTrackingTouch can tell the direction
                // of the move.
                startpos = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                    //松手后吸附到0、50或100档
                    if (startpos - lastpos >= 0) {
                        if (lastpos >= 0 && lastpos < 50) {
                            distance_seekbar.setProgress(0);
                            startpos = 0;
                        } else if (lastpos >= 50 && lastpos <= 100) {
                            distance_seekbar.setProgress(50);
                            startpos = 50;
                        }
                    } else {
                        if (lastpos >= 0 && lastpos < 50) {
                            distance_seekbar.setProgress(50);
                            startpos = 50;
                        } else if (lastpos >= 50 && lastpos <= 100) {
                            distance_seekbar.setProgress(100);
                            startpos = 100;
                        }
                    }

            }
        });
        // Clicks on these four views go through OnClickListenerImpl, which switches on the view
        // id.
        btnConnectStatus.setOnClickListener(new OnClickListenerImpl());
        ivDevice.setOnClickListener(new OnClickListenerImpl());
        tvelectricity.setOnClickListener(new OnClickListenerImpl());
        detail_delete.setOnClickListener(new OnClickListenerImpl());
        // The find button uses msgid as its state. 0 means no alarm is running, so a click starts
        // one; any other value is the held slot id, so a click stops it.
        alarm.setOnClickListener(view -> {
            //在编辑界面发送查找设备
            if (share.getInt(mac + "msgid", 0) == 0) {
                edit.putBoolean(mac + "alarm_on_or_off", true).commit();
                search_or_dis_tv.setText(getResources().getString(R.string.search_device_stop_tv));
                // The first alarm sounds at once. Timerhandler repeats it every 10 seconds after
                // that.
                sendBroadcast(new Intent().setAction("find.devicel.alarm.on").putExtra("mac", mac));
                Log.e(TAG,"sendBroadcast FIND_DEVICE_ALARM_ON: " + mac);
                is_alarm = false;
                //占用一个空闲的消息id（1到8）
                Message msg = new Message();
                // Takes the lowest slot from 1 to 8 that is not in handid. For example, with slots
                // 1 and 2 held, this mac gets 3, which is stored in handid and in mac+"msgid". If
                // all eight are held, the loop ends with what set to 0 and msgid unchanged.
                for (int i = 1; i < 9; i++) {
                    if(!handid.containsKey(i)) {
                        msg.what = i;
                        handid.put(i, mac);
                        msg.obj = mac;
                        // The mac is added and the list persisted only on its first use, so the
                        // list holds each mac once.
                        if (!msglist.contains(mac)) {
                            msglist.add(msg.obj.toString());
                            setPreferenceKey_MsgList(ConnectActivity.this, msglist);
                        }
                        share.edit().putInt(mac + "msgid", i).commit();
                        break;
                    }else
                        msg.what = 0;
                }
                msg.obj = mac;
                Timerhandler.sendMessageDelayed(msg, 10000);
                Log.e("Constants","sendmsg");
            } else {
                //停止闹钟
                if (Timerhandler != null) {
                    Timerhandler.removeMessages(share.getInt(mac + "msgid", 0));
                }

                sendBroadcast(new Intent().setAction("find.devicel.alarm.off").putExtra("mac", mac));
                //移除对应消息id以及数据
                handid.remove(share.getInt(mac + "msgid", 0));
                share.edit().putInt(mac + "msgid", 0).commit();
                Log.e("Constants","removemsg");
                edit.putBoolean(mac + "alarm_on_or_off", false).commit();
                search_or_dis_tv.setText(R.string.search_device_start_tv);
                is_alarm = true;

            }
        });
        //退出界面
        all_return_back1.setOnClickListener(view -> finish());
        alarm_on_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the switch on stores losting 0 and turning it off stores 1, matching how
                // the receiver and setDefaultData read the column back.
                int alarm = 0;
                if (!isChecked) {
                    isChecked = true;
                    alarm = 0;
                    alarm_on_off.setBackgroundResource(R.drawable.alarm_on);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Counts switchOnStep from 0 to 2 at 200 ms steps, then stops posting.
                            // Turning the switch off resets switchOnStep to 0.
                            if (switchOnStep == 0) {
                                handler.postDelayed(this, 200);
                                switchOnStep++;
                            } else if (switchOnStep == 1) {
                                handler.postDelayed(this, 200);
                                switchOnStep++;
                            } else if (switchOnStep == 2) {
                            } else {
                                switchOnStep = 0;
                                handler.removeCallbacks(this);
                            }
                        }
                    }, 200);

                } else {
                    isChecked = false;
                    alarm = 1;
                    switchOnStep = 0;
                    alarm_on_off.setBackgroundResource(R.drawable.alarm_off);
                }
                // Writes the new losting value to this mac's row in both cases.
                DatabaseHelper mDbHelper = DatabaseHelper.getInstance(ConnectActivity.this);
                Map<String, String> values = new HashMap<>();
                values.put("losting", "" + alarm);
                mDbHelper.update("device_set", "mac", mac, values);
            }
        });

    }

    /**
     * Dispatches the clicks set in init by view id. A view whose id has no case does nothing.
     */
    private class OnClickListenerImpl implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.detail_delete:
                    // showDialog must run first, because it inflates the dialog views whose texts
                    // are set next. The device title comes from the intent's "title" extra.
                    showDialog();
                    dialog_title.setText(getResources().getString(R.string.record_dialog_title));
                    String title = getIntent().getStringExtra("title");
                    String dialog_content_str = String.format(getResources().getString(R.string.record_dialog_content), title);
                    dialog_content.setText(dialog_content_str);
                    dialog.show();
                    break;
                case R.id.connect_or_dis_btn:
                    //手动断开连接或者开启连接
                    alarm.setEnabled(false);
                    if (!share.getBoolean(mac + "connect_state", false)) {
                        Constants.showPrintlnLog(mac + "发送请求连接");
                        tvConnectStatus.setText(getResources().getString(R.string.connect_text_start_connecting));
                        Intent intent = new Intent("flyjiang.user.update_homepage");
                        sendBroadcast(intent);
                        btnConnectStatus.setBackgroundResource(R.drawable.home_detail_disconnected);
                        //如果当前的服务连接内容里没有含有这个mac地址就加上
                        if (!Constants.getConlist().contains(mac)) {
                            Constants.getConlist().add(mac);
                        }
                        sendBroadcast(new Intent().setAction("connecting.device").putExtra("connlists", Constants.getConlist()));
                        Constants.getConlist().remove(mac);
                    } else {
                        //断开连接
                        Log.e("STATE_CONNECTED",mac + "断开中");
                        Constants.showPrintlnLog(mac +"发送断开连接");
                        // Before disconnecting, any running find alarm for this mac is stopped and
                        // its slot freed. As with the find button, msgid is read before it is
                        // zeroed.
                        Timerhandler.removeMessages(share.getInt(mac + "msgid", 0));
                        sendBroadcast(new Intent().setAction("find.devicel.alarm.off").putExtra("mac",mac));
                        handid.remove(share.getInt(mac + "msgid", 0));
                        share.edit().putInt(mac + "msgid", 0).commit();
                        edit.putBoolean("send_dis_connect", true).commit();
                        share.edit().putBoolean(mac + "disconnecting", true).commit();
                        // The "devicelost" flag is used up here: if it is set, the status shows
                        // connecting and the flag is cleared; otherwise the status shows
                        // disconnecting.
                        if (!share.getBoolean("devicelost", false)) {
                            tvConnectStatus.setText(getResources().getString(R.string.connect_text_stop_disconnecting));
                        } else {
                            tvConnectStatus.setText(getResources().getString(R.string.connect_text_start_connecting));
                            share.edit().putBoolean("devicelost", false).commit();
                        }
                        Intent intent = new Intent("flyjiang.user.update_homepage");
                        sendBroadcast(intent);
                        btnConnectStatus.setBackgroundResource(R.drawable.home_detail_connected);
                        sendBroadcast(new Intent().setAction("disconnecting.device").putExtra("mac", mac));
                    }
                    // The button stays disabled until the receiver or updateData enables it after
                    // the state changes.
                    btnConnectStatus.setEnabled(false);
                    break;

                case R.id.connect_device:
                    getPermission();
                    break;
            }
        }
    }

    /**
     * Inflates the confirm-delete views and wires their buttons. The dialog is built only once: it
     * is shown so its window exists, its content is replaced with the inflated view, and it is
     * dismissed until the caller sets the texts and shows it.
     */
    private void showDialog() {
        dialog_view = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
        cancle = (Button) dialog_view.findViewById(R.id.dialog_cancle);
        done = (Button) dialog_view.findViewById(R.id.dialog_done);
        dialog_title = (TextView) dialog_view.findViewById(R.id.dialog_title);
        dialog_content = (TextView) dialog_view.findViewById(R.id.dialog_content);
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this).create();
            dialog.show();
            dialog.getWindow().setContentView(dialog_view);
        }
        dialog.dismiss();
        // Confirming deletes the device. It sends the disconnect request, deletes the row, removes
        // this mac's connection keys, broadcasts "delete.device", then closes the screens held by
        // ExitManager2.
        done.setOnClickListener(view -> {
            alarm.setEnabled(true);
            Constants.showPrintlnLog(mac + "发送断开连接");
            edit.putBoolean("send_dis_connect", true).commit();
            share.edit().putBoolean(mac + "disconnecting", true).commit();
            sendBroadcast(new Intent().setAction("disconnecting.device").putExtra("mac", mac));
            DatabaseHelper mDbHelper = DatabaseHelper.getInstance(this);
            mDbHelper.delete("device_set", "mac", mac);
            share.edit().remove(mac + "connecting").commit();
            share.edit().remove(mac + "disconnecting").commit();
            share.edit().remove(mac + "autodisconnecting").commit();
            share.edit().remove(mac + "connect_state").commit();
            sendBroadcast(new Intent().setAction("delete.device").putExtra("mac", mac));
            ExitManager2.getInstance().exit();
            dialog.dismiss();
        });
        cancle.setOnClickListener(view -> dialog.dismiss());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the camera, gallery and crop screens are passed to TakePhoto, which reports
        // back through takeSuccess, takeFail or takeCancel.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first so no broadcast reaches views of a finishing
        // activity. The "animation" broadcast is sent after the superclass teardown.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
        Intent intentBR = new Intent();
        intentBR.setAction("animation");
        sendBroadcast(intentBR);
    }


    /**
     * Creates the TakePhoto instance lazily and wraps it in TakePhotoInvocationHandler, so its
     * calls go through invoke() for permission checks. onCreate calls this, which is why the
     * takePhoto field is set by the time the photo methods use it.
     */
    private TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    /**
     * After both permissions are granted, the output file is placed at temp/<mac>.jpg in the cache
     * directory, so each device has its own image path. The popup then calls albumClick,
     * takePhotoClick or cancelClick.
     */
    private void getPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE")
                .subscribe(granted -> {
                    if (granted) {
                        File file = new File(getCacheDir(), "/temp/" + mac + ".jpg");
                        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
                        imageUri = Uri.fromFile(file);
                        //设置压缩规则
                        configCompress(takePhoto);
                        //设置是否使用自己的相册
                        configTakePhotoOption(takePhoto);
                        DialogView popupDialog = new DialogView(this, findViewById(R.id.layout_root), this);
                        popupDialog.showPw();
                    } else {
                        Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * 压缩配置
     * 头像压至100KB
     */
    private void configCompress(TakePhoto takePhoto) {
        // Compressed images are limited to 100 KB (100 * 1024 bytes) and at most 800 pixels, and
        // the uncompressed file is not kept.
        int maxSize = 100 * 1024;
        int width = 800;
        CompressConfig config = new CompressConfig.Builder().setMaxSize(maxSize).setMaxPixel(width).enableReserveRaw(false).create();
        takePhoto.onEnableCompress(config, false);
    }

    /**
     * 相册配置
     */
    private void configTakePhotoOption(TakePhoto takePhoto) {
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        // Uses the system gallery instead of TakePhoto's own, and asks TakePhoto to correct the
        // photo's rotation.
        builder.setWithOwnGallery(false);
        //纠正矫正照片
        builder.setCorrectImage(true);
        takePhoto.setTakePhotoOptions(builder.create());
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the saved invokeParam so that a TakePhoto call that was waiting for permission
        // can resume once the permission result arrives.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // The call is kept only when the check returns WAIT, which means it must wait for the
        // permission dialog. onRequestPermissionsResult resumes it later.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @Override
    public void takeSuccess(TResult result) {
        // Only the compressed path is used. The new image_url reaches the database the next time
        // saveData runs in onPause.
        if (result.getImage() != null) {
            if (!TextUtils.isEmpty(result.getImage().getCompressPath())) {
                image_url = result.getImage().getCompressPath();
                ivDevice.setImageBitmap(BitmapUtil.getBitmap(image_url));
            }
        }
    }

    @Override
    public void takeFail(TResult result, String msg) {
    }

    @Override
    public void takeCancel() {
    }

    @Override
    public void cancelClick() {

    }

    @Override
    public void albumClick() {
        // Both sources write their cropped result to the per-device imageUri set in getPermission.
        takePhoto.onPickFromGalleryWithCrop(imageUri, getCropOptions());
    }

    @Override
    public void takePhotoClick() {
        takePhoto.onPickFromCaptureWithCrop(imageUri, getCropOptions());
    }

    /**
     * Asks TakePhoto's own cropper for a square 800 by 800 image.
     */
    private CropOptions getCropOptions() {
        int width = 800;
        int height = width;
        CropOptions.Builder builder = new CropOptions.Builder();
        builder.setOutputX(width).setOutputY(height).setWithOwnCrop(true);
        return builder.create();
    }
}
