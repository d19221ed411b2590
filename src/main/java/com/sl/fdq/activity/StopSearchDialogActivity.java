/*
 * Shows a message in a title-less screen and closes it on OK or on the closesearchdialog
 * broadcast. The receiver is registered in onCreate and removed in onDestroy, so it lives exactly
 * as long as the screen.
 */
package com.sl.fdq.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sl.fdq.UILApplication;

/**
 * Tells the user that the find alarm of a tag was stopped (the "msg" extra). OK closes it, and so
 * does the "closesearchdialog" broadcast a new alert sends.
 */
public class StopSearchDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stop_search_dialog);
		IntentFilter filter = new IntentFilter();
		filter.addAction("closesearchdialog");
		// Not exported, so only broadcasts sent from inside this app close the screen.
		ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		TextView msg_tv = (TextView) findViewById(R.id.stop_search_msg);
		Button ok = (Button) findViewById(R.id.stop_search_ok);
		// A missing msg extra gives null, which setText shows as empty text.
		msg_tv.setText(getIntent().getStringExtra("msg"));
		ok.setOnClickListener(v -> finish());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shown now, so it is no longer the pending alert (as in AlertDialogActivity).
		UILApplication.getInstance().setDialogShow(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("closesearchdialog".equals(intent.getAction())) {
				finish();
			}
		}
	};
}
