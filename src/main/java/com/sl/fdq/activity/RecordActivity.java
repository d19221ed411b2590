/*
 * Lists saved location records from the detail_record table, filtered by a type chosen from the
 * launching intent ("0" for lost records, "1" otherwise), newest first. Each record is enriched
 * with an image path looked up in device_set by its mac. Tapping a row returns its coordinates,
 * address, image and name to the caller with result code 100 and also writes them to the shared
 * preferences; swiping shows a delete button that removes database rows. A "locationrefresh"
 * broadcast, received while the activity exists, reloads the list by calling setDefaultData again.
 */
package com.sl.fdq.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.sl.fdq.R;
import com.sl.fdq.UILApplication;
import com.sl.fdq.adpater.RecordAdapter;
import com.sl.fdq.db.DatabaseHelper;
import com.sl.fdq.entity.RecordEntity;
import com.sl.fdq.utils.NotificationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 历史记录
 */
public class RecordActivity extends Activity {
	private SwipeMenuListView lv_record;
	private ArrayList<RecordEntity> lists;
	private RecordAdapter adapter;
	private ImageView return_back;
	private RelativeLayout lay_emt;
	/**
	 * Selects the delete mode of the swipe button: 1 deletes only the swiped record, any other
	 * value deletes every record of the current type.
	 */
	private int positions = 1;
	private TextView title;
	private Button done;
	private Button cancle;
	private View dialog_view;
	private TextView dialog_title;
	private TextView dialog_content;
	LocationReceiver mReceiver;
	/**
	 * Filter value for the type column, set in setDefaultData; also used when deleting all records
	 * of this type.
	 */
	private String type;
	private int position;
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		share = super.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
		edit = share.edit();
		edit.putInt("page", 1).commit();
		init();
		setDefaultData();
		registerBroadcast();
	}

	/**
	 * Registered as not exported, so the receiver gets only broadcasts sent from inside this app;
	 * it is unregistered in onDestroy.
	 */
	private void registerBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("locationrefresh");
		mReceiver = new LocationReceiver();
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void setDefaultData() {
		/**
		 * 设置默认数据：
		 */
		String title_type = getIntent().getStringExtra("type");
		// Any type extra other than "lost", including a missing one, selects the location list and
		// type "1".
		if ("lost".equals(title_type)) {
			title.setText(getResources().getString(R.string.list_lost));
			type = "0";
		} else {
			title.setText(getResources().getString(R.string.list_location));
			type = "1";
		}
		Map<String, String> drawerMap = new HashMap<String, String>();

		drawerMap.put("address", "深圳市，宝安区，西乡地铁");
		drawerMap.put("name", "防丢器");
		drawerMap.put("time", "2014-12-14 17:12:36");
		drawerMap.put("location", "20.123515 23.124456");
		drawerMap.put("image_url", "tianxia.jpg");
		drawerMap.put("mac", "00:21:54:21");
		drawerMap.put("type", "1");

		DatabaseHelper dh = DatabaseHelper.getInstance(this);
		// Query is filtered by type and ordered by time descending, so the newest record is at
		// index 0.
		Cursor cursor_detail = dh.select("detail_record", null,
				" type = ? ", new String[] { type }, null, null,
				"time desc", null);
		// Cleared because this method runs again on every refresh broadcast; without it rows would
		// be duplicated.
		lists.clear();

		while (cursor_detail.moveToNext()) {
			RecordEntity record = new RecordEntity();
			record.setAddress(cursor_detail.getString(cursor_detail
					.getColumnIndex("address")));
			record.setName(cursor_detail.getString(cursor_detail
					.getColumnIndex("name")));
			record.setLocation(cursor_detail.getString(cursor_detail
					.getColumnIndex("location")));
			record.setMac(cursor_detail.getString(cursor_detail
					.getColumnIndex("mac")));
			record.setTime(cursor_detail.getString(cursor_detail
					.getColumnIndex("time")));
			record.setId(cursor_detail.getString(cursor_detail
					.getColumnIndex("id")));
			// Looks up device_set by the record's mac to take its image path. The record is listed
			// once, also when its device was removed (then without an image).
			Cursor cursor = dh.select("device_set", null, " mac = ? ",
					new String[] { cursor_detail.getString(cursor_detail
							.getColumnIndex("mac")) }, null, null, null, null);
			// If several device_set rows share the mac, the image of the last row read is kept.
			while (cursor.moveToNext()) {
				record.setImage_url(cursor.getString(cursor
						.getColumnIndex("image_url")));
			}
			lists.add(record);
			cursor.close();
		}
		cursor_detail.close();

		// A new adapter is built on each load but only attached when there are rows; with none,
		// the empty-state layout is shown instead of the list.
		adapter = new RecordAdapter(lists, this);
		if (lists.size() > 0) {
			lay_emt.setVisibility(View.GONE);
			lv_record.setVisibility(View.VISIBLE);
			lv_record.setAdapter(adapter);
		} else {
			lay_emt.setVisibility(View.VISIBLE);
			lv_record.setVisibility(View.GONE);
		}

	}

	/**
	 * 初始化数据
	 */
	private void init() {
		lists = new ArrayList<RecordEntity>();
		lv_record = (SwipeMenuListView) findViewById(R.id.lv_record);
		title = (TextView) findViewById(R.id.record_title);
		lay_emt = (RelativeLayout) findViewById(R.id.lay_emt);
		return_back = (ImageView) findViewById(R.id.all_return_back);

		return_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_record.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The location is stored as "latitude longitude" separated by one space, e.g.
				// "20.123515 23.124456" gives 20.123515 and 23.124456; a value with no space makes
				// str[1] throw.
				String[] str = lists.get(position).getLocation().split(" ");
				Log.e("str", "" + str.toString());
				intent.putExtra("latitude", Double.parseDouble(str[0]));
				intent.putExtra("longitude", Double.parseDouble(str[1]));
				intent.putExtra("address", lists.get(position).getAddress());
				intent.putExtra("image_url", lists.get(position).getImage_url());
				intent.putExtra("name", lists.get(position).getName());
				edit.putString("address", lists.get(position).getAddress()).commit();
				edit.putString("image_url", lists.get(position).getImage_url()).commit();
				edit.putString("latitude", str[0]).commit();
				edit.putString("longitude", str[1]).commit();
				edit.putString("name", lists.get(position).getName()).commit();
				// Result code 100 rather than RESULT_OK; the caller must check for 100 to read
				// these extras.
				setResult(100, intent);
				finish();
			}
		});

		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				{
					SwipeMenuItem deleteItem = new SwipeMenuItem(
							RecordActivity.this);
					// set item background
					deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
							37)));
					// set item width
					deleteItem.setWidth(dp2px(80));
					// set a icon
					deleteItem.setIcon(R.drawable.ic_delete);
					// add to menu
					menu.addMenuItem(deleteItem);
				}
			}
		};

		// set creator
		lv_record.setMenuCreator(creator);

		// step 2. listener item click event
		lv_record.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Deletes the swiped row by its id from both the database and the in-memory list,
				// keeping their indices aligned for later taps.
				if (positions == 1) {
					DatabaseHelper d = DatabaseHelper
							.getInstance(RecordActivity.this);
					d.delete("detail_record", "id", lists.get(position).getId());
					lists.remove(position);
					adapter.setDataChange(lists);
				} else {
					DatabaseHelper d = DatabaseHelper
							.getInstance(RecordActivity.this);
					// Removes every detail_record row whose type matches the current filter and
					// empties the list in one step.
					d.delete("detail_record", "type", type);
					lists.clear();
					adapter.setDataChange(lists);
				}
				return false;
			}
		});

	}

	/**
	 * Converts density-independent pixels to screen pixels, e.g. 80 dp at density 2.0 gives 160 px
	 * for the delete button width.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (UILApplication.getInstance().isDialogShow()) {
			startActivity(UILApplication.getInstance().getIntent());
			NotificationUtil.cancleNotification(this, UILApplication.getInstance().getNotifyId());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onCreate; the receiver lives for the whole activity
		// lifetime, not only while visible.
		unregisterReceiver(mReceiver);
		// Resets the page marker to 1 on the way out.
		share.edit().putInt("page", 1).commit();
	}

	public class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads records from the database on the in-app "locationrefresh" action.
			if (intent.getAction().equals("locationrefresh")) {
				Log.e("RecordActivity", "刷新数据");
				setDefaultData();
			}
		}
	}
}
