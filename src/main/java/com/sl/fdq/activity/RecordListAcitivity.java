/*
 * Shows the recorded sound files found by RecordUtil, newest first by file modification time, in a
 * swipeable list whose adapter handles playback. Swiping a row stops playback, broadcasts
 * "recordStop", deletes the file and rebuilds the list from disk. While the activity is started, a
 * receiver listens for "soundrefrash" to reload the list and "soundStop" to halt playback. The
 * adapter holds the same recordings list that loadData fills in place.
 */
package com.sl.fdq.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.sl.fdq.R;
import com.sl.fdq.UILApplication;
import com.sl.fdq.adpater.RecordListAdapter;
import com.sl.fdq.utils.DateInfo;
import com.sl.fdq.utils.DeleteUtil;
import com.sl.fdq.utils.NotificationUtil;
import com.sl.fdq.utils.RecordUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class RecordListAcitivity extends Activity implements View.OnClickListener {

	private SwipeMenuListView recordList;
	private RecordListAdapter recordAdapter;
	private ImageView imgBack;
	private TextView tvTitle;

	private MediaPlayer mPlayer = null;
	private HashMap<Integer, Boolean> hmPlay = new HashMap<Integer, Boolean>();
	private Context mContext;
	private ArrayList<DateInfo> recordings = new ArrayList<DateInfo>();
	private List<String> mVoicesList;
	private ArrayList<File> fileList = new ArrayList<File>();
	private RecordUtil recordUtil;
	private long dateInfo;
	private SearchReceiver receiver;
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_list);
		share = super.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
		edit = share.edit();
		edit.putInt("page", 1).commit();
		mContext = this;
		recordList = (SwipeMenuListView) findViewById(R.id.list_data);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.radar_record_list);
		imgBack = (ImageView) findViewById(R.id.all_return_back1);
		imgBack.setOnClickListener(this);
		// The swipe menu is installed before data is loaded; loadData must run before the adapter
		// is built because it assigns recordUtil, which the adapter receives.
		initDelListView();
		loadData();
		recordAdapter = new RecordListAdapter(recordings, mContext, recordUtil);
		recordList.setAdapter(recordAdapter);
	}

	private void loadData() {
		// Both lists are cleared first because this runs again after each delete and each
		// "soundrefrash" broadcast. recordings is the list the adapter shows.
		fileList.clear();
		recordings.clear();
		// Each path from getFileDir is wrapped in a File so its last-modified time can be read for
		// sorting.
		recordUtil = RecordUtil.getInstance(this);
		mVoicesList = recordUtil.getFileDir();
		for (int i = 0; i < mVoicesList.size(); i++) {
			fileList.add(new File(mVoicesList.get(i)));
		}
		for (int i = 0; i < fileList.size(); i++) {
			File f = fileList.get(i);
			recordings.add(new DateInfo(f.lastModified(), f.getPath()));
		}
		// newest first
		Collections.sort(recordings, new Comparator<DateInfo>() {
			public int compare(DateInfo arg0, DateInfo arg1) {
				// Arguments are swapped to sort descending: with times 100 and 200, compare
				// returns a positive value for (100, 200), so the 200 entry comes first.
				return Long.compare(arg1.getDate(), arg0.getDate());
			}
		});
	}

	private void initDelListView() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
						37)));
				// set item width
				deleteItem.setWidth(dp2px(80));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};

		// set creator
		recordList.setMenuCreator(creator);

		// step 2. listener item click event
		recordList
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position,
							SwipeMenu menu, int index) {
						// Playback is stopped and "recordStop" broadcast before the file is
						// deleted, so nothing keeps playing the removed recording.
						recordAdapter.stopPlayback();
						sendBroadcast(new Intent("recordStop"));
						DeleteUtil.deleteFile(mContext,
								recordings.get(position).getPath());
						// The list is rebuilt from the file system rather than removing one entry,
						// so it reflects whatever files remain on disk.
						loadData();
						recordAdapter.setDate(recordings);
						return false;
					}
				});
	}

	@Override
	protected void onStart() {
		// Registered here and unregistered in onStop, so refresh and stop broadcasts are only
		// handled while the screen is started.
		receiver = new SearchReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("soundrefrash");
		intentFilter.addAction("soundStop");
		ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		super.onStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(receiver);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (UILApplication.getInstance().isDialogShow()) {
			startActivity(UILApplication.getInstance().getIntent());
			NotificationUtil.cancleNotification(this, UILApplication
					.getInstance().getNotifyId());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops any playing recording before the activity is torn down.
		recordAdapter.stopPlayback();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_return_back1:
			finish();
			break;
		default:
			break;
		}
	}

	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	class SearchReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("soundrefrash")) {
				loadData();
				recordAdapter.setDate(recordings);
			} else if ("soundStop".equals(intent.getAction())) {
				recordAdapter.stopPlayback();
				recordAdapter.notifyDataSetChanged();
			}
		}
	}

}
