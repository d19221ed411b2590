/*
 * Shows a two-entry list (feet and metres) for choosing the radar distance unit, saves the choice
 * to the app's private preferences and returns it to the calling screen. A tap records the row
 * index, the short unit code ("ft" or "m") and the displayed label, then finishes with RESULT_OK;
 * the back icon finishes with no result.
 */
package com.sl.fdq.activity;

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

import com.sl.fdq.R;
import com.sl.fdq.UILApplication;
import com.sl.fdq.adpater.UnitFragmentAdapter;
import com.sl.fdq.utils.NotificationUtil;

import java.util.ArrayList;

public class RadarUnitAcitivity extends Activity{
	
	private UnitFragmentAdapter adapter;
	private ImageView all_return_back;
	private ListView list_data;
	private TextView tvTitle;
	private SharedPreferences share;
	private SharedPreferences.Editor edit;
	private ArrayList<String>list;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_radar_frequency);
		list_data=(ListView)findViewById(R.id.list_data);
		share = super.getSharedPreferences("flyjiang_microcontroller",Context.MODE_PRIVATE);
		edit = share.edit();
		// Marks this screen as page 1 in the shared preferences as soon as it is created.
		edit.putInt("page", 1).commit();
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.radar_unit);
		all_return_back = (ImageView)findViewById(R.id.all_return_back1);
		list = new ArrayList<String>();
		list.add(getString(R.string.foot));
		list.add(getString(R.string.mi));
		// Row 0 is the feet label and row 1 the metre label; the index stored under "settagunit"
		// refers to this order.
		adapter = new UnitFragmentAdapter(list,this);
		list_data.setAdapter(adapter);
		list_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.putExtra("data", list.get(position));
				// Moves the adapter's selection to the tapped row and invalidates the list so the
				// highlight is redrawn before the screen closes.
				adapter.setselid(position);
				adapter.notifyDataSetInvalidated();
				edit.putInt("settagunit", position).commit();
				// The unit code is chosen by comparing the tapped label with the feet string, so
				// any row other than feet yields "m"; for example, position 1 stores "m".
				if(list.get(position).equals(getResources().getString(R.string.foot))){
					intent.putExtra("unit", "ft");
					edit.putString("unit","ft").commit();
				}else{
					intent.putExtra("unit", "m");
					edit.putString("unit","m").commit();
				}
				edit.putString("setunit", list.get(position)).commit();
				// The caller gets the label under "data" and the code under "unit" in the result
				// intent.
				setResult(RESULT_OK,intent);
				finish();
			}
			
		});
		all_return_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// If the application flags a pending dialog, its stored intent is started and the matching
		// notification is cancelled each time this screen comes to the front.
		if (UILApplication.getInstance().isDialogShow()) {
			startActivity(UILApplication.getInstance().getIntent());
			NotificationUtil.cancleNotification(this, UILApplication
					.getInstance().getNotifyId());
		}
	}

}
