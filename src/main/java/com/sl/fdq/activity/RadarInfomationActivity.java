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

/**
 * Radar view. The device list loads on a worker thread and two looping scan animations run on
 * create.
 */
public class RadarInfomationActivity extends Activity {
	String name;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private RelativeLayout relativeLayout1;
	private boolean result;
	private ImageView animation0,animation1;
	boolean flag=false;
	/**
	 * Static handler that redraws the static view; background threads post to it so the drawing
	 * runs on its looper thread.
	 */
	public static Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			myview.invalidate();
			return false;
		}
	});


	float rssi=(float) 0.0;

	Float y = (float) (1030.00);

	/**
	 * Static so the static handler can reach it; it refers to the view of the most recently
	 * created instance.
	 */
	private static Coordinates myview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymessage);

		// Published on the application so other code can reach this screen; onDestroy clears it so
		// the destroyed activity is not kept.
		UILApplication.getInstance().radarActivity = this;
		setUpView();
		setDefaultData();
	}

	private void setDefaultData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only rows with state 0 become beans. The old list is cleared in place, then
				// replaced with the new one.
				Cursor  list = DatabaseHelper.getInstance(RadarInfomationActivity.this).select("device_set");
				if(UILApplication.getInstance().getInfos()!=null){
					UILApplication.getInstance().getInfos().clear();
				}
				ArrayList<DeviceBean> infos = new ArrayList<>();
				while (list.moveToNext()) {
					if (list.getInt(list.getColumnIndex("state")) == 0) {
						DeviceBean bean = new DeviceBean();
						bean.setDevicename(list.getString(list.getColumnIndex("name")));
						bean.setAddress(list.getString(list.getColumnIndex("mac")));
						bean.setimg(list.getString(list.getColumnIndex("image_url")));
						infos.add(bean);
					}
				}
				list.close();
				UILApplication.getInstance().setInfos(infos);
				// Redraw goes through mHandler, since the view must not be touched from this
				// thread.
				mHandler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	public void setUpView(){
		animation0 = (ImageView)findViewById(R.id.animation);
		animation1 = (ImageView)findViewById(R.id.animation2); 
		myview = (Coordinates) findViewById(R.id.myView1);
		// Moves on Y from 500 to -670 in 2000 ms after a 2200 ms delay; a repeat count of -1
		// repeats forever.
		TranslateAnimation Animation1 = new TranslateAnimation(0, 0, 500, -670);
		Animation1.setDuration(2000); //设置动画持续时间
		Animation1.setStartOffset(2200);//执行前的等待时间
		Animation1.setRepeatCount(-1);
		Animation1.setRepeatMode(Animation.RESTART);
		
		TranslateAnimation Animation2 = new TranslateAnimation(0, 0, 500, -650);
		Animation2.setDuration(1600); //设置动画持续时间
		Animation2.setStartOffset(2000);//执行前的等待时间
		Animation2.setRepeatCount(-1);
		Animation2.setRepeatMode(Animation.RESTART);
		animation1.setAnimation(Animation2);
		animation0.setAnimation(Animation1);
		Animation1.startNow();
		Animation2.startNow();


		// Set before the loop thread starts, which checks it once every 1000 ms.
		flg=true;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(flg){
					try {
						Thread.sleep(1000);
						
						// An rssi of 0 or above 1030 resets to 1030, the same start value as y,
						// and skips that round.
						if(rssi==0.00 || rssi>1030.00){
							rssi = (float) 1030.0;
							continue;
						}
						TranslateAnimation Animation3 = new TranslateAnimation(200, 200, y, rssi);
						y=rssi;
						Log.e("r",String.valueOf(y));

						Animation3.setDuration(2000); //设置动画持续时间
						Animation3.setStartOffset(2200);//执行前的等待时间
						Animation3.setRepeatCount(-1);
						Animation3.setRepeatMode(Animation.RESTART);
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

	private volatile boolean flg;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the loop thread started in setUpView.
		flg = false;
		UILApplication.getInstance().radarActivity = null;
	}

	public void onRadarEvent(RadarEvent radarEvent){
		myview.invalidate();
	}
}
