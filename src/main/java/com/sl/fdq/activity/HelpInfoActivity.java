/*
 * Shows a static help screen. On creation it records page 1 in the "flyjiang_microcontroller"
 * preferences and wires the back icon to close the screen. On each resume, if UILApplication
 * reports a dialog showing, it starts the intent the application holds and cancels that
 * notification.
 */
package com.sl.fdq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

import com.sl.fdq.R;
import com.sl.fdq.UILApplication;
import com.sl.fdq.utils.NotificationUtil;

public class HelpInfoActivity extends Activity {

	ImageView all_return_back;
	private SharedPreferences share;
	private SharedPreferences.Editor edit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_info_activity);
		share = super.getSharedPreferences("flyjiang_microcontroller",  Context.MODE_PRIVATE);
		edit = share.edit();
		// commit writes synchronously, so the page value is stored before the view is built.
		edit.putInt("page",1).commit();
		all_return_back = (ImageView)findViewById(R.id.all_return_back);
		all_return_back.setOnClickListener(v -> finish());
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    if(UILApplication.getInstance().isDialogShow()){
            startActivity(UILApplication.getInstance().getIntent());
            NotificationUtil.cancleNotification(this,UILApplication.getInstance().getNotifyId());
          }
	}
	
}
