/*
 * Full-screen alert dialog for one device, driven by the Intent extras name, msg, mac, from and
 * tones. onCreate suppresses duplicates through per-device marker keys in the
 * "flyjiang_microcontroller" preferences. It starts the shared ring only when none is playing and
 * records the mac in the static maclist that all open instances share. Confirming (clickDone) can
 * mark the device as "losting" in the database, then clears the marker and finishes; onDestroy
 * stops the shared ring only when this is the last listed device. A receiver registered in
 * onCreate and unregistered in onDestroy lets other components close the dialog for one mac, or
 * close every instance.
 */
package com.sl.fdq.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sl.fdq.UILApplication;
import com.sl.fdq.db.DatabaseHelper;
import com.sl.fdq.utils.RingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlertDialogActivity extends Activity {
	private String msg;
	private String name;
	private TextView msg_tv;
	private TextView confirm_btn;
	private String mac;
	private CheckBox cb_ignore;
	/**
	 * Static, so it is shared by every open alert and outlives each instance; onDestroy uses a
	 * size of 1 to detect the last open alert.
	 */
	public static List<String> maclist;
	private SharedPreferences share;
	public RingUtil ring;
	/**
	 * Parsed with Integer.valueOf before playing, so a non-numeric "tones" extra throws
	 * NumberFormatException.
	 */
	String tones = "1";
	/**
	 * Mirrors the ignore checkbox; when true, clickDone marks the device as losting.
	 */
	private boolean islosting = false;
	LinearLayout all_dialog;
	int ring_id = 0;
	private String from;
	private static final int sendid = 100;
	private static final String TAG = "AlertDialogActivity";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertdialog_activity);
		Log.e(TAG,"onCreate");
		// Sent before this instance registers its own receiver, so it is aimed at alert instances
		// that are already open. Each of those clears its marker and finishes.
		Intent intent1 = new Intent();
		intent1.setAction("closesearchdialog");
		this.sendBroadcast(intent1);
		if(maclist == null){
			maclist = new ArrayList<String>();
		}

		// Registered before the early finish() returns below, so onDestroy's unregisterReceiver is
		// balanced on every path.
		registerBoradcastReceiver();
		share = super.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
		ring = RingUtil.getInstance(this);

		all_dialog = (LinearLayout)findViewById(R.id.all_dialog);
		msg_tv = (TextView)findViewById(R.id.msg_tv);
		confirm_btn = (TextView)findViewById(R.id.confirm_btn);
		cb_ignore = (CheckBox)findViewById(R.id.cb_ignore);
		name = getIntent().getStringExtra("name");
		msg = getIntent().getStringExtra("msg");
		mac = getIntent().getStringExtra("mac");
		from = getIntent().getStringExtra("from");
		if(getIntent().getStringExtra("tones")!=null){
			 tones = getIntent().getStringExtra("tones");
		}
		// A marker equal to the mac means an alert of this kind is already open for the device, so
		// this one closes. For example, mac "AA" with from "alarm" finds "AAcurrent_alarm_mac" =
		// "AA" and finishes. "lost" has no such check. A missing "from" extra throws
		// NullPointerException here.
		if(share.getString(mac+ "current_alarm_mac", "").equals(mac) && from.equals("alarm")){
			finish();
			return;
		}
		if(share.getString(mac+ "current_outofdistance_mac", "").equals(mac) && from.equals("outOfDistance")){
			Log.e(TAG,"finish");
			finish();
			return;
		}
		if(share.getString(mac+ "current_shutdown_mac", "").equals(mac) && from.equals("shutdown")){
			finish();
			return;
		}
		if(share.getString(mac+ "current_btshutdown_mac", "").equals(mac) && from.equals("btshutdown")){
			finish();
			return;
		}
		// Sets the marker for this kind. clickDone clears it, or onDestroy does for outOfDistance.
		if(from.equals("alarm")){
			share.edit().putString(mac+ "current_alarm_mac", mac).commit();
		}
		if(from.equals("lost")){
			share.edit().putString(mac+ "current_lost_mac", mac).commit();
		}
		if(from.equals("outOfDistance")){
			share.edit().putString(mac+ "current_outofdistance_mac", mac).commit();
		}

		if(from.equals("shutdown")){
			share.edit().putString(mac+ "current_shutdown_mac", mac).commit();
		}

		if(from.equals("btshutdown")){
			share.edit().putString(mac+ "current_btshutdown_mac", mac).commit();
		}
		// ALLRINGID holds the one ring that all alerts share, and 0 means none is playing. Only
		// the first alert starts a sound; later alerts leave ring_id at 0.
		int allRingId = share.getInt("ALLRINGID", 0);
		Log.e(TAG,"sound: "+allRingId);
		if(allRingId==0){
			ring_id =ring.playSound(Integer.valueOf(tones),-1,this);
		}
		// The key is read again so the new id is stored only while no ring is recorded.
		if(share.getInt("ALLRINGID", 0)==0){
			share.edit().putInt("ALLRINGID",ring_id).commit();
		}
		if (!maclist.contains(mac)) {
			maclist.add(mac);
		}
		// When a ring was already playing, this stores 0 for the device, because ring_id was never
		// assigned.
		share.edit().putInt(mac + "current_alarm_ring_id", ring_id).apply();
		islosting = false;
		// The ignore checkbox shows only when msg exactly equals txt_Your + name +
		// txt_Left_the_safe_distance, the leave-safe-distance message.
		if(msg.equals(getResources().getString(R.string.txt_Your) + name
				+ getResources().getString(R.string.txt_Left_the_safe_distance))) {
			cb_ignore.setVisibility(View.VISIBLE);
		} else {
			cb_ignore.setVisibility(View.GONE);
		}

		cb_ignore.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if(isChecked){
					islosting = true;
				}else{
					islosting = false;
				}
			}
		});
		// Together with the click-consuming dialog body and onKeyDown, this means the dialog
		// closes only through the confirm button or the broadcasts.
		this.setFinishOnTouchOutside(false);
		all_dialog.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Consumes clicks on the dialog body
			}
		});
		msg_tv.setText(msg);
		confirm_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickDone();
			}
		});
	}

	/**
	 * Order matters: the database flag and broadcasts go out first, then the markers and
	 * per-device flags are reset, and finish() comes last so onDestroy sees the updated
	 * preferences.
	 */
	private void clickDone() {
		if (islosting) {
			// Sets losting=1 on the device_set row whose mac matches. The following cancel
			// broadcast also matches this class's own receiver, so every alert for the same mac
			// closes.
			DatabaseHelper db_helper = DatabaseHelper
					.getInstance(AlertDialogActivity.this);
			Map<String, String> strmap = new HashMap<String, String>();
			strmap.put("losting", "1");
			db_helper.update("device_set",
					"mac", mac, strmap);

			Intent intent1 = new Intent();
			intent1.setAction("flyjiang.user.update");
			Intent lostintent = new Intent();
			lostintent.setAction("com.cn.cancle.alarm");
			intent1.putExtra("mac", mac);
			lostintent.putExtra("mac", mac);

			sendBroadcast(intent1);
			sendBroadcast(lostintent);
			Toast.makeText(AlertDialogActivity.this, R.string.open_again,
					Toast.LENGTH_SHORT).show();
		}
		// The outOfDistance marker is not cleared here; onDestroy clears it for every kind.
		if(from.equals("alarm")){
			share.edit().putString(mac+ "current_alarm_mac", "").commit();
		}
		if(from.equals("lost")){
			share.edit().putString(mac+ "current_lost_mac", "").commit();
		}
		if(from.equals("shutdown")){
			share.edit().putString(mac+ "current_shutdown_mac", "").commit();
		}
		if(from.equals("btshutdown")){
			share.edit().putString(mac+ "current_btshutdown_mac", "").commit();
		}
		share.edit().putBoolean(mac + "tones_flag", true).commit();
		share.edit().putBoolean(mac + "is_alarm", true).commit();
		share.edit().putBoolean(mac + "out_distance", false).commit();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag stops other screens' onResume from relaunching the stored Intent while
		// this dialog is in front.
		UILApplication.getInstance().setDialogShow(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("Constants","maclist remove pre"+maclist.toString());
		// Cleared whatever the kind, so the next outOfDistance alert for this mac can open.
		share.edit().putString(mac+ "current_outofdistance_mac", "").apply();

		// Checked before the remove below. With maclist [A, B], closing A leaves the ring playing
		// and the list becomes [B]. Closing B then sees size 1, stops the ring, clears the list
		// and resets ALLRINGID to 0.
		if(share.getInt("ALLRINGID",0)!=0&&maclist.size()==1){
			ring.stopSound(share.getInt("ALLRINGID",0));
			Log.e("Constants","maclist  stopsound"+maclist.toString());
			maclist.clear();
			share.edit().putInt("ALLRINGID",0 ).commit();
		}

		// Does nothing if the list was just cleared above.
		maclist.remove(mac);

		Log.e("Constants","maclist remove afer"+maclist.toString());

		Log.e("onConnectionStateChange", "AlertDialogActivityonDestroy");
		share.edit().putBoolean(mac + "is_alarm", true).commit();
		unregisterReceiver(mBroadcastReceiver);
		// For a lost alert, refuselostalarm and HasShowLost are reset to false only while the
		// device's connecting or autodisconnecting flag is set.
		if(from.equals("lost")){
			if(share.getBoolean(mac + "connecting",false) || share.getBoolean(mac+"autodisconnecting", false)){
				share.edit().putBoolean(mac + "refuselostalarm", false).commit();
				share.edit().putBoolean(mac + "HasShowLost",false).commit();
			}
		}
		// Sent on every close, including the early finish in onCreate.
		Intent intentanimation = new Intent();
		intentanimation.setAction("animation");
		sendBroadcast(intentanimation);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key; every other key returns false and is not handled here.
		if(keyCode==KeyEvent.KEYCODE_BACK)
			return true;
		else
			return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed, which finishes the activity.
		share.edit().putBoolean(mac + "is_alarm", true).commit();
	}

	/**
	 * Because the receiver is not exported, it gets only broadcasts from this app.
	 */
	private void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.cn.cancle.alarm");
		myIntentFilter.addAction("flyjiang.user.update");
		myIntentFilter.addAction("close.current.lostalertactivity");
		myIntentFilter.addAction("closesearchdialog");
		// 注册广播
		ContextCompat.registerReceiver(this, mBroadcastReceiver, myIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String extraMac = intent.getStringExtra("mac");
			// Cancel and close actions finish only the alert whose mac matches.
			// "closesearchdialog" finishes every instance, clearing its marker (the key that
			// onCreate set for this kind) so this device's next alert of the kind still opens.
			if ("com.cn.cancle.alarm".equals(action) && mac.equals(extraMac)) {
				finish();
			}else if("close.current.lostalertactivity".equals(action)&&mac.equals(extraMac)){
				finish();
			}else if(action.equals("closesearchdialog")){
				// The key is built from the lowercased kind. For example, "outOfDistance" gives
				// mac + "current_outofdistance_mac" and "alarm" gives mac + "current_alarm_mac",
				// matching the keys onCreate writes.
				share.edit().putString(mac + "current_" + from.toLowerCase(Locale.ROOT) + "_mac", "").commit();
				finish();
			}
		}
	};
}
