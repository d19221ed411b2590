/*
 * Finishes almost at once after silencing alerts. It clears the app's dialog flag, resets the
 * per-device flags for the mac, stops the shared ring recorded under ALLRINGID and resets that key
 * to 0, clears playonBackground, and finishes itself 100 ms later.
 */
package com.sl.fdq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import com.sl.fdq.UILApplication;
import com.sl.fdq.utils.RingUtil;

public class ClearNotificationActivity extends Activity  {
    private SharedPreferences share;
    public RingUtil ring;
    /**
     * Static, so an Intent without "mac" reuses the previous launch's value. On a first launch
     * without the extra it is null, and the keys become "nulltones_flag" and so on.
     */
    static String mac;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        UILApplication.getInstance().setDialogShow(false);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(getIntent().getStringExtra("mac")!=null) {
            mac = getIntent().getStringExtra("mac");
        }
        share = getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
        ring = RingUtil.getInstance(this);
        share.edit().putBoolean(mac + "tones_flag", true).commit();
        share.edit().putBoolean(mac + "is_alarm", true).commit();
        share.edit().putBoolean(mac + "out_distance", false).commit();
        // Stops the ring however many alerts are listed in AlertDialogActivity.maclist, and leaves
        // that list untouched.
        if(share.getInt("ALLRINGID",0)!=0){
            ring.stopSound(share.getInt("ALLRINGID",0));
            share.edit().putInt("ALLRINGID",0 ).commit();
        }
		share.edit().putBoolean("playonBackground",false).commit();

		// The 100 ms delay runs on a Handler bound to the main looper.
		new Handler().postDelayed(this::finish, 100);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back, so the activity ends only through the delayed finish.
        if(keyCode==KeyEvent.KEYCODE_BACK)
            return true;
        else
            return false;
    }

}
