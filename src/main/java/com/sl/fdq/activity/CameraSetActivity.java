/*
 * Settings dialog for the burst picture count and the interval, shown as two SeekBars backed by
 * the "picture_number" and "interval_time" preferences. onCreate commits page=2, then init wires
 * the views and listeners before setDefaultData loads the saved values into the bars and labels.
 * Values move into the fields only when a touch drag ends, and reach the preferences only when OK
 * is pressed. Both buttons commit the shared editor and finish.
 */
package com.sl.fdq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class CameraSetActivity extends Activity {
	private Button cancle, ok;
	private SeekBar conti;
	private SeekBar interval;
	private TextView conti_title;
	private TextView interval_title;
	/**
	 * One Editor taken in onCreate and reused by every write in this screen.
	 */
	private SharedPreferences.Editor edit;

	/**
	 * 默认拍摄连拍数1张
	 */
	private int pictureNumber = 1;
	/**
	 * 默认间隔时间0s
	 */
	private int intervalTime = 1;
	private SharedPreferences share = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.camera_set);
		this.share = super.getSharedPreferences("flyjiang_microcontroller",
				Context.MODE_PRIVATE);
		this.edit = share.edit();
		this.edit.putInt("page", 2).commit();
		init();
		setDefaultData();
	}

	private void setDefaultData() {
		pictureNumber = share.getInt("picture_number", 1);
		intervalTime = share.getInt("interval_time", 0);
		// The bar is offset by one, so a stored count of 3 becomes progress 2 and progress 0 means
		// one picture.
		conti.setProgress(pictureNumber - 1);
		interval.setProgress(intervalTime);
		this.conti_title.setText(getResources().getString(
				R.string.camera_dialog_conti_title1)
				+ pictureNumber
				+ getResources().getString(
						R.string.camera_dialog_conti_title2));
		this.interval_title.setText(getResources().getString(
				R.string.camera_dialog_interval_title1)
				+ intervalTime
				+ getResources().getString(
						R.string.camera_dialog_interval_title2));
	}

	private void init() {
		this.cancle = (Button) super
				.findViewById(R.id.camera_dialog_cancle);
		this.ok = (Button) super.findViewById(R.id.camera_dialog_ok);
		this.conti = (SeekBar) super.findViewById(R.id.seek_bar_conti);
		this.interval = (SeekBar) super.findViewById(R.id.seek_bar_interval);
		this.conti_title = (TextView) super
				.findViewById(R.id.camera_dialog_conti_title);
		this.interval_title = (TextView) super
				.findViewById(R.id.camera_dialog_interval_title);
		this.cancle.setOnClickListener(new OnClickListenerImpl());
		this.ok.setOnClickListener(new OnClickListenerImpl());
		this.conti.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The field changes only when a touch drag ends; onProgressChanged only refreshes
				// the label.
				pictureNumber = seekBar.getProgress() + 1;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				conti_title
						.setText(getResources().getString(
								R.string.camera_dialog_conti_title1)
								+ (progress + 1)
								+ getResources().getString(
										R.string.camera_dialog_conti_title2));
			}
		});
		this.interval
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The interval is stored as the raw progress, with no offset.
						intervalTime = seekBar.getProgress();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						interval_title
								.setText(getResources()
										.getString(
												R.string.camera_dialog_interval_title1)
										+ progress
										+ getResources()
												.getString(
														R.string.camera_dialog_interval_title2));
					}
				});
	}

	private class OnClickListenerImpl implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			// Only OK puts new values; Cancel's commit writes nothing new, because page was
			// already committed in onCreate.
			if (id == R.id.camera_dialog_ok) {
				edit.putInt("picture_number", pictureNumber);
				edit.putInt("interval_time", intervalTime);
			}
			edit.commit();
			finish();
		}
	}
}
