/*
 * Shows a radar screen: two scan-line images loop upward over a Coordinates view. A background
 * thread reads "device_set" rows whose state is 0 into DeviceBean objects, replaces the
 * application's device list with them, and posts to a static Handler that redraws the view. The
 * activity registers itself on the application object while alive and clears that reference in
 * onDestroy. A second thread loops once a second until onDestroy clears running.
 */
package com.sl.fdq.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sl.fdq.R;
import com.sl.fdq.UILApplication;
import com.sl.fdq.bean.DeviceBean;
import com.sl.fdq.db.DatabaseHelper;
import com.sl.fdq.event.RadarEvent;
import com.sl.fdq.utils.NotificationUtil;
import com.sl.fdq.widget.Coordinates;

import java.util.ArrayList;

public class RadarInfomationActivity extends Activity {
	String name;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private RelativeLayout relativeLayout1;
	private boolean result;
	private ImageView animation0,animation1;
	boolean flag=false;
	/**
	 * Built with the Callback-only constructor, so it binds to the Looper of the thread that
	 * initializes this class. Every message, whatever its what value, just invalidates myview on
	 * that thread.
	 */
	public static Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			myview.invalidate();
			return false;
		}
	});


	float rssi=0f;

	/**
	 * Last Y target; it starts at 1030, the same value rssi is reset to.
	 */
	Float y = 1030f;

	/**
	 * Static so the static Handler can reach it; it refers to the view of the most recently
	 * created instance.
	 */
	private static Coordinates myview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymessage);

		UILApplication.getInstance().radarActivity = this;
		setUpView();
		setDefaultData();
	}

	private void setDefaultData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread because it queries the database; only rows with state 0
				// become beans.
				Cursor  cursor = DatabaseHelper.getInstance(RadarInfomationActivity.this).select("device_set");
				// Clears the existing list in place before replacing it with the new one.
				if(UILApplication.getInstance().getInfos()!=null){
					UILApplication.getInstance().getInfos().clear();
				}
				ArrayList<DeviceBean> infos = new ArrayList<>();
				while (cursor.moveToNext()) {
					if (cursor.getInt(cursor.getColumnIndex("state")) == 0) {
						DeviceBean bean = new DeviceBean();
						bean.setDevicename(cursor.getString(cursor.getColumnIndex("name")));
						bean.setAddress(cursor.getString(cursor.getColumnIndex("mac")));
						bean.setimg(cursor.getString(cursor.getColumnIndex("image_url")));
						infos.add(bean);
					}
				}
				cursor.close();
				UILApplication.getInstance().setInfos(infos);
				// Message 0 carries no data; it only makes the Handler redraw myview after the
				// list changes.
				mHandler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	public void setUpView(){
		animation0 = (ImageView)findViewById(R.id.animation);
		animation1 = (ImageView)findViewById(R.id.animation2); 
		myview = (Coordinates) findViewById(R.id.myView1);
		// Moves on Y from 500 to -670 in 2000 ms after a 2200 ms delay, and repeats forever.
		TranslateAnimation scanAnim0 = new TranslateAnimation(0, 0, 500, -670);
		scanAnim0.setDuration(2000); //设置动画持续时间
		scanAnim0.setStartOffset(2200);//执行前的等待时间
		scanAnim0.setRepeatCount(Animation.INFINITE);
		scanAnim0.setRepeatMode(Animation.RESTART);
		
		// The second line runs shorter (1600 ms), ends higher (-650) and starts after 2000 ms, so
		// the two lines sweep out of step.
		TranslateAnimation scanAnim1 = new TranslateAnimation(0, 0, 500, -650);
		scanAnim1.setDuration(1600); //设置动画持续时间
		scanAnim1.setStartOffset(2000);//执行前的等待时间
		scanAnim1.setRepeatCount(Animation.INFINITE);
		scanAnim1.setRepeatMode(Animation.RESTART);
		animation1.setAnimation(scanAnim1);
		animation0.setAnimation(scanAnim0);
		scanAnim0.startNow();
		scanAnim1.startNow();


		running=true;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Checks running about once a second. An rssi of 0 or above 1030 is reset to 1030
				// and the step is skipped. Otherwise a translation runs from y to rssi; for
				// example, y 1030 and rssi 800 give 1030 to 800, and y becomes 800.
				while(running){
					try {
						Thread.sleep(1000);
						
						if(rssi==0.00 || rssi>1030.00){
							rssi = 1030f;
							continue;
						}
						TranslateAnimation moveAnim = new TranslateAnimation(200, 200, y, rssi);
						y=rssi;
						Log.e("r",String.valueOf(y));

						moveAnim.setDuration(2000); //设置动画持续时间
						moveAnim.setStartOffset(2200);//执行前的等待时间
						moveAnim.setRepeatCount(Animation.INFINITE);
						moveAnim.setRepeatMode(Animation.RESTART);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}  	
	@Override
	protected void onResume() {
		super.onResume();
		if(UILApplication.getInstance().isDialogShow()){
			startActivity(UILApplication.getInstance().getIntent());
			NotificationUtil.cancleNotification(this, UILApplication.getInstance().getNotifyId());
		}
	}

	/**
	 * volatile so the loop thread sees the false written in onDestroy.
	 */
	private volatile boolean running;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the loop thread started in setUpView.
		running = false;
		UILApplication.getInstance().radarActivity = null;
	}

	/**
	 * Redraws the radar view through the static myview, so it acts on the view of the most
	 * recently created screen.
	 */
	public void onRadarEvent(RadarEvent radarEvent){
		myview.invalidate();
	}
}
