/*
 * Screen for choosing what a double click does, from two entries: alarm and record. A tap saves
 * the entry's string resource id under "double" and its index under "doubleItem", then moves the
 * adapter's highlight. Choosing record requests storage and audio permissions; choosing alarm
 * broadcasts "recordStop". onResume relaunches a pending alert Intent, the same way HelpActivity
 * does.
 */
package com.sl.fdq.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sl.fdq.UILApplication;
import com.sl.fdq.adpater.DoubleClickAdapter;
import com.sl.fdq.utils.NotificationUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;

/**
 * 双击设置
 *
 */
public class DoubleClickAcitivity extends Activity {
	private ImageView all_return_back;
	private TextView tvTitle;
	private ListView list_data;
	private DoubleClickAdapter adapter;
	private SharedPreferences share;
	private SharedPreferences.Editor edit;
	private ArrayList<Integer> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_radar_frequency);
		share = super.getSharedPreferences("flyjiang_microcontroller",Context.MODE_PRIVATE);
		edit = share.edit();
		// Writes page=1, the same value HelpActivity uses; CameraSetActivity writes 2.
		edit.putInt("page", 1).commit();
		list_data = (ListView) this.findViewById(R.id.list_data);
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.radar_double_click);
		all_return_back = (ImageView) findViewById(R.id.all_return_back1);

		list = new ArrayList<>();
		// Order matters: position 0 is alarm and 1 is record, which is the split that
		// listListener's branch relies on.
		list.add(R.string.radar_setting_alarm);
		list.add(R.string.radar_setting_record);
		adapter = new DoubleClickAdapter(list,this);
		list_data.setAdapter(adapter);
		list_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listListener(position);
			}
		});
		all_return_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void listListener(int position) {
			// Stores the string resource id itself, for example R.string.radar_setting_record, not
			// the position; the position goes separately under "doubleItem".
			edit.putInt("double", list.get(position)).commit();
			adapter.setselid(position);
			// Makes the list redraw so the new selection index set on the adapter takes effect.
			adapter.notifyDataSetInvalidated();
			edit.putInt("doubleItem", position).commit();
			if(position==0){
				sendBroadcast(new Intent("recordStop"));
			} else {
				// Both preference keys are already committed, so a refused permission still leaves
				// record selected, with only a toast shown.
				RxPermissions rxPermissions = new RxPermissions(this);
				rxPermissions
						.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
						.subscribe(granted -> {
							if (!granted) {
								Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();

							}
						});
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If an alert was flagged as pending, this restarts the stored Intent and cancels the
		// notification with the stored id.
		if(UILApplication.getInstance().isDialogShow()) {
			startActivity(UILApplication.getInstance().getIntent());
			NotificationUtil.cancleNotification(this, UILApplication.getInstance().getNotifyId());
		}
	}
}
