/*
 * Lists recorded audio files by date, each with a play/stop button, and plays them through one
 * shared MediaPlayer. hmPlay maps a row position to whether its icon shows stop, and lastPos is
 * the last row clicked. A click first clears every flag. It then starts the tapped file if that
 * row differs from lastPos, or toggles pause and resume on the same row. When playback ends, the
 * completion listener stops the player and resets all icons. Starting a file sends a "recordStop"
 * broadcast.
 */
package com.sl.fdq.adpater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sl.fdq.activity.R;
import com.sl.fdq.utils.DateInfo;
import com.sl.fdq.utils.RecordUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("InflateParams")
public class RecordListAdapter extends BaseAdapter implements
		OnCompletionListener {

	private ArrayList<DateInfo> file = new ArrayList<DateInfo>();
	private Context mContext;
	private RecordUtil recordUtil;
	/**
	 * At most one player exists; null means nothing is loaded, which the click handler reads as
	 * not started.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Position to playing flag; a missing entry is treated as not playing.
	 */
	private HashMap<Integer, Boolean> hmPlay = new HashMap<Integer, Boolean>();

	/**
	 * -1 before any click, so the first click always goes down the new-row branch.
	 */
	private int lastPos =-1;

	public RecordListAdapter(ArrayList<DateInfo> file, Context mContext,
			RecordUtil recordUtil) {
		this.mContext = mContext;
		this.file = file;
		this.recordUtil = recordUtil;
	}

	/**
	 * Replaces the flag map from outside and redraws the icons.
	 */
	public void resUI(HashMap<Integer, Boolean> hmPlay) {
		this.hmPlay = hmPlay;
		notifyDataSetChanged();
	}

	/**
	 * Swaps in a new file list; the flags stay keyed by position.
	 */
	public void setDate(ArrayList<DateInfo> file) {
		this.file = file;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return file.size();
	}

	@Override
	public Object getItem(int i) {
		return file.get(i);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_record_list, null);
			holder = new ViewHolder();
			holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			holder.imgPlay = (ImageView) convertView.findViewById(R.id.imgPlay);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvDate.setText(getDate(file.get(position).getDate()));
		// Missing positions are filled with false, so unboxing the flag below cannot throw.
		if (hmPlay.get(position) == null) {
			hmPlay.put(position, false);
		}

		if (hmPlay.get(position)) {
			holder.imgPlay.setImageResource(R.drawable.ic_play_stop);
		} else {
			holder.imgPlay.setImageResource(R.drawable.ic_play_start);
		}
		holder.imgPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears every flag so that, after this click, at most the tapped row shows stop.
				resHM();
				if(lastPos!=position){
					// stopPlayback always leaves mPlayer null, so the next check passes and the
					// tapped file starts.
					stopPlayback();
					if (mPlayer == null) {
						startPlayback(new File(file.get(position).getPath()));
						// The flag is true only if startPlayback got a player going; a failed
						// start leaves the row showing play.
						hmPlay.put(position, mPlayer != null);
					}
				}else{
					if (mPlayer == null) {
						startPlayback(new File(file.get(position).getPath()));
						hmPlay.put(position, mPlayer != null);
					} else {
						// On the same row a click toggles: playing pauses and shows play, paused
						// resumes and shows stop.
						if (mPlayer.isPlaying()) {
							pausePlayback();
							hmPlay.put(position, false);
						} else {
							resumePlayback();
							hmPlay.put(position, true);
						}
					}
				}
				lastPos=position;
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	class ViewHolder {
		TextView tvDate;
		ImageView imgPlay;
	}

	/**
	 * This is the listener set on each player in startPlayback.
	 */
	OnCompletionListener mPlayerCompletionListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer arg0) {
			stopPlayback();
			resHM();
			notifyDataSetChanged();
		}
	};

	/**
	 * Any earlier player is stopped before the broadcast. If setDataSource or prepare throws
	 * IllegalArgumentException or IOException, the player is released and mPlayer stays null.
	 */
	private void startPlayback(File file) {
		stopPlayback();
		mContext.sendBroadcast(new Intent("recordStop"));
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(file.getPath());
			mPlayer.setOnCompletionListener(mPlayerCompletionListener);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			mPlayer.release();
			mPlayer = null;
		} catch (IOException e) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Does nothing when no player exists or it is already paused.
	 */
	private void pausePlayback() {
		if (mPlayer == null) {
			return;
		}
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	/**
	 * Does nothing when no player exists or it is already playing.
	 */
	private void resumePlayback() {
		if (mPlayer == null) {
			return;
		}
		if (!mPlayer.isPlaying()) {
			mPlayer.start();
		}
	}

	/**
	 * Public so the owner can end playback; the flags are cleared even when no player exists, but
	 * the view is not redrawn here.
	 */
	public void stopPlayback() {
		resHM();
		if (mPlayer == null) // we were not in playback
			return;
		mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
	}

	public void stop() {
		stopPlayback();
	}

	/**
	 * Does the same as mPlayerCompletionListener: stops, clears the flags and redraws.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
		resHM();
		notifyDataSetChanged();
	}

	/**
	 * Only replaces the values of existing keys, which is not a structural change, so the loop can
	 * keep iterating while it puts.
	 */
	private void resHM() {
		for (Map.Entry<Integer, Boolean> entry : hmPlay.entrySet()) {
			Integer key = entry.getKey();
			hmPlay.put(key, false);
		}
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Formats milliseconds since the epoch in the device's default time zone, with seconds.
	 */
	private String getDate(long date) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return formatter.format(date);
	}

	/**
	 * 根据字符串转变成Date
	 * 
	 * @param dateString
	 *            填写的事件字符串
	 * @return 返回转变完成的Date 类型
	 */
	public static Date stringToDate(String dateString) {
		// Parsing with a ParsePosition returns null on text that does not match instead of
		// throwing; the pattern stops at minutes.
		ParsePosition position = new ParsePosition(0);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return dateFormat.parse(dateString, position);
	}
}
