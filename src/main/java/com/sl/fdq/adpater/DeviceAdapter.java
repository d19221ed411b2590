/*
 * Binds a list of DeviceEntity items to device rows that show name, connection state, battery
 * level, alarm distance in feet or metres, and a button that asks for a connection. Each row's
 * state text comes from entity.getState() and is then overridden by the shared-preference flags
 * "<mac>connecting" and "<mac>disconnecting". A click on the button puts the row into the
 * connecting look, passes connlists to Constants.setConlist and sends it in a "connecting.device"
 * broadcast. It then posts a 20-second callback on handle that restores the row unless
 * "<mac>connect_state" has become true.
 */
package com.sl.fdq.adpater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sl.fdq.activity.R;
import com.sl.fdq.base.Constants;
import com.sl.fdq.entity.DeviceEntity;
import com.sl.fdq.utils.BitmapUtil;
import com.sl.fdq.utils.UnitUtil;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {

	private ProgressDialog dialog;
	private Activity context;
	private ArrayList<DeviceEntity> lists;
	private LayoutInflater inflater;
	private String name;
	private SharedPreferences share;
	private SharedPreferences.Editor edit;
	/**
	 * MACs of devices that were not connected when their button was clicked; a MAC is added on
	 * click and removed right after the broadcast that carries it.
	 */
	private ArrayList<String> connlists;

	/**
	 * A null list is replaced by an empty one so getCount and getView never see null; the
	 * preferences file is the one the other adapters in this package read too.
	 */
	public DeviceAdapter(ArrayList<DeviceEntity> lists, Activity context) {
		if (lists != null) {
			this.lists = lists;
		} else {
			this.lists = new ArrayList<DeviceEntity>();
		}
		this.context = context;
		this.connlists=new ArrayList<String>();
		share = context.getSharedPreferences("flyjiang_microcontroller",
				Context.MODE_PRIVATE);
		inflater = LayoutInflater.from(context);
		edit = share.edit();
	}

	/**
	 * Takes the caller's list as its own and then empties it, so the caller's list is emptied too
	 * and both sides share one instance afterwards; the view is not refreshed here.
	 */
	public void clearlist(ArrayList<DeviceEntity> lists) {
		this.lists=lists;
		lists.clear();
	}

	/**
	 * Appends to the current list without notifying, so the caller must call notifyDataSetChanged
	 * for rows to change.
	 */
	public void addlist(ArrayList<DeviceEntity> lists) {
		this.lists.addAll(lists);
	}

	/**
	 * Stores a shallow clone, so later adds or removes on the caller's list do not reach the rows
	 * until this is called again; the entities themselves are still shared.
	 */
	public void setDataChange(ArrayList<DeviceEntity> class_lists) {
		this.lists = (ArrayList) class_lists.clone();
		n = 0;
		notifyDataSetChanged();// 更新视图
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	/**
	 * Returns the adapter's own list, not a copy, so changes through it alter the rows.
	 */
	public ArrayList<DeviceEntity> getLists() {
		return lists;
	}

	public void setLists(ArrayList<DeviceEntity> lists) {
		this.lists = lists;
	}

	@Override
	public Object getItem(int i) {
		return lists.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	/**
	 * Empties the list without notifying the view.
	 */
	public void clear(){
		lists.clear();
	}
	private int n = 0;
	/**
	 * Runs the delayed connect timeout on the thread that built the adapter.
	 */
	private Handler handle = new Handler();

	@SuppressLint("InflateParams")
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// A fresh row is inflated only when there is no recycled one; a recycled row reuses its
		// ViewHolder from the tag.
		if (view == null) {
			holder = new ViewHolder();
			view= LayoutInflater.from(context).inflate(R.layout.item_home_device,null);
			holder.imgdevice = (ImageView) view.findViewById(R.id.imgdevice);
			holder.tvname = (TextView) view.findViewById(R.id.tvname);
			holder.tvstate = (TextView) view.findViewById(R.id.tvstate);
			holder.tvelectricity = (TextView) view.findViewById(R.id.tvelectricity);
			holder.tvdistance = (TextView) view.findViewById(R.id.tvdistance);
			holder.tvalart = (TextView) view.findViewById(R.id.tvalarm);
			holder.tvUnit=(TextView)view.findViewById(R.id.tv_unit);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Guards against binding when the list is empty.
		if (lists.size() > 0) {
            final DeviceEntity entity = lists.get(i);
            // Remembers which device this row now shows, so the delayed timeout can tell whether
            // the row was recycled for another device.
            holder.mac = entity.getMac();
            holder.tvname.setText(entity.getName());
            // State 0 shows connected with a disabled button, 1 shows unconnected with an enabled
            // connect button, and any other value shows the out-of-range text, also with an
            // enabled connect button.
            if (entity.getState() == 0) {
                holder.tvstate.setText(R.string.state_connected);
                holder.tvstate.setTextColor(Color.parseColor("#18a754"));
                holder.tvalart.setBackgroundResource(R.drawable.icon_home_link);
                holder.tvalart.setText("");
                holder.tvalart.setEnabled(false);
            } else if(entity.getState() == 1){
                holder.tvstate.setText(R.string.state_Unconnected);
                holder.tvstate.setTextColor(Color.parseColor("#999999"));
                holder.tvalart.setBackgroundResource(R.drawable.bg_textview);
                holder.tvalart.setText(R.string.connect_text_start_connected);
                holder.tvalart.setEnabled(true);
                Log.e(entity.getMac()+context.getString(R.string.state_Unconnected),context.getString(R.string.state_Unconnected));
            }else {
                holder.tvstate.setText(context.getResources().getString(R.string.no_rang));
                holder.tvstate.setTextColor(Color.parseColor("#999999"));
                holder.tvalart.setBackgroundResource(R.drawable.bg_textview);
                holder.tvalart.setText(R.string.connect_text_start_connected);
                holder.tvalart.setEnabled(true);
            }

            Log.e("fragmentstate",entity.getMac()+entity.getState()+"connecting:"+share.getBoolean(entity.getMac() + "connecting", false)
                    +"disconnecting:"+share.getBoolean(entity.getMac()+"disconnecting",false));


            // The stored flags win over getState(); disconnecting is checked last, so if both
            // flags are true the row shows disconnecting.
            if (share.getBoolean(entity.getMac() + "connecting", false)) {
                holder.tvstate.setText(R.string.connect_text_start_connecting);
                holder.tvstate.setTextColor(Color.parseColor("#999999"));
                holder.tvalart.setText(R.string.connect_text_start_connecting);
                holder.tvalart.setEnabled(false);
                holder.tvalart.setBackgroundResource(R.drawable.bg_textview);
            }

            if (share.getBoolean(entity.getMac() + "disconnecting", false)) {
                holder.tvstate.setText(R.string.connect_text_stop_disconnecting);
                holder.tvstate.setTextColor(Color.parseColor("#999999"));
                holder.tvalart.setText(R.string.connect_text_stop_disconnecting);
                holder.tvalart.setEnabled(false);
                holder.tvalart.setBackgroundResource(R.drawable.bg_textview);
            }


            String imgpath=entity.getImage_url();
            // A null bitmap from the image path falls back to the disconnect icon.
            Bitmap bm=BitmapUtil.getBitmap(imgpath);
            if(bm!=null){
                holder.imgdevice.setImageBitmap(bm);
            }else{
                holder.imgdevice.setImageResource(R.drawable.icon_disconnect);
            }

            Log.e("macs",entity.getMac()+"state:"+entity.getState()+share.getBoolean(entity.getMac() + "connecting", false)
                    +","+share.getBoolean(entity.getMac() + "disconnecting", false));
            // A battery level of 0 is shown as unknown, not as 0%.
            if(entity.getmBatteryLevel()!=0){
                holder.tvelectricity.setText(entity.getmBatteryLevel()+"%");
            }else {
                holder.tvelectricity.setText(context.getResources().getString(R.string.unknown));
            }
            holder.tvname.setText(entity.getName());

            // The "unit" preference defaults to "ft"; any value other than "ft" shows the stored
            // distance unchanged with "m".
            String unit=share.getString("unit","ft");
            if (unit.equals("ft")) {
                holder.tvdistance.setText(UnitUtil.MeterToFoot(entity.getAlarm_distance())+"");
                holder.tvUnit.setText("ft");
            } else {
                holder.tvdistance.setText(entity.getAlarm_distance()+"");
                holder.tvUnit.setText("m");
            }


            final ViewHolder finalHolder = holder;
            // The listener is set again on every bind, so a recycled row's button always acts on
            // the entity it shows now.
            holder.tvalart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Only devices whose state is not 0 are queued, and the contains check keeps
					// each MAC in the list once.
					if (entity.getState()!=0){
						if (!connlists.contains(entity.getMac())){
							connlists.add(entity.getMac());
						}
					}
                    // Acts only when the device is not marked connected and the button still shows
                    // the connect text, so clicks while connecting or disconnecting change nothing
                    // on screen.
                    if (!share.getBoolean(entity.getMac()+"connect_state",false)&&context.getResources().getString(R.string.connect_text_start_connected)
                            .equals(finalHolder.tvalart.getText().toString())) {
                        Log.e("cnting",entity.getMac()+"连接中");
                        System.out.println("发送请求连接"+entity.getMac());
                        finalHolder.tvalart.setText(context.getResources().getString(R.string.connect_text_start_connecting));
                        finalHolder.tvalart.setEnabled(false);
                        finalHolder.tvalart.setBackgroundResource(R.drawable.bg_textview);
                        finalHolder.tvstate.setText(R.string.connect_text_start_connecting);
                        finalHolder.tvstate.setTextColor(Color.parseColor("#999999"));


                        // Reset the row if the device has not connected within 20 seconds and the
                        // row still shows that device
                        handle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The MAC match stops the reset from touching a row that now shows
                                // a different device.
                                if (!share.getBoolean(entity.getMac()+"connect_state",false)
                                        && entity.getMac().equals(finalHolder.mac)){
                                    finalHolder.tvalart.setText(R.string.connect_text_start_connected);
                                    finalHolder.tvstate.setText(R.string.state_Unconnected);
                                    finalHolder.tvstate.setTextColor(Color.parseColor("#999999"));
                                    finalHolder.tvalart.setEnabled(true);
                                    finalHolder.tvalart.setBackgroundResource(R.drawable.bg_textview);
                                }

                            }
                        }, 20000);
                        // The list is handed over and broadcast before this MAC is removed, so the
                        // receivers get it in the list.
                        Constants.setConlist(connlists);
                        context.sendBroadcast(new Intent("connecting.device").putExtra("connlists",connlists));
                        connlists.remove(entity.getMac());
                    }
                }
            });

		}
		return view;
	}

	/**
	 * Static, so the holder keeps no reference to the adapter.
	 */
	private static class ViewHolder {
		ImageView imgdevice;
		TextView tvname;
		TextView tvstate;
		TextView tvelectricity, tvdistance;
		TextView tvalart,tvUnit;
		/** The device the row shows now; a recycled row shows another. */
		String mac;
	}
}
