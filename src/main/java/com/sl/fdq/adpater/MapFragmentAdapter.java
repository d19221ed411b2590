/*
 * Shows a single-choice list of string resource IDs, with a check icon on the chosen row. The
 * chosen row is setid when setselid has set it, otherwise the position stored under "settagmap".
 * When nothing is stored, the default depends on Google Play services: row 0 when they are
 * available, otherwise row 1. Availability is checked on each getView call.
 */
package com.sl.fdq.adpater;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sl.fdq.activity.R;

import java.util.ArrayList;

public class MapFragmentAdapter extends BaseAdapter {

	private ArrayList<Integer> list;
	private LayoutInflater mInflater;
	private SharedPreferences.Editor edit;
	private SharedPreferences share;
	/**
	 * -1 means no choice made here yet, so the stored or default position is marked.
	 */
	public int setid = -1;
	private Context context;

	public MapFragmentAdapter(ArrayList<Integer> list, Context context) {
		share = context.getSharedPreferences("flyjiang_microcontroller",
				Context.MODE_PRIVATE);
		edit = share.edit();
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	public void setselid(int i) {
		setid = i;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_item, null);
			holder = new ViewHolder();
			holder.content = (TextView) convertView.findViewById(R.id.item);
			holder.chose = (ImageView) convertView.findViewById(R.id.chose);
			convertView.setTag(holder);// 绑定ViewHolder对象
		} else {
			holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
		}

		// Cleared first so a recycled row does not keep its earlier icon.
		holder.chose.setVisibility(View.GONE);
		// Overwritten below in both branches; it ends as 0 when Play services are available and 1
		// otherwise.
		int defaultPosition=1;
		if(!onCheckGooglePlayServices()){
			defaultPosition=1;
		}else{
			defaultPosition=0;
		}
		// 设置控件的数据
		if (setid == position) {
			holder.chose.setVisibility(View.VISIBLE);
		} else if (setid == -1 && position == share.getInt("settagmap",defaultPosition)) {
			// For example, with setid -1, nothing stored and Play services missing, row 1 gets the
			// icon.
			holder.chose.setVisibility(View.VISIBLE);
		} else {
			holder.chose.setVisibility(View.GONE);
		}

		convertView.setTag(R.id.chose, holder.chose);
		// Items are resource IDs, resolved to text here.
		holder.content.setText(context.getResources().getString(
				list.get(position)));

		return convertView;

	}class ViewHolder {
		TextView content;
		ImageView chose;
	}
	/**
	 * True only for ConnectionResult.SUCCESS; any other status returns false and moves the default
	 * choice to row 1.
	 */
	private boolean onCheckGooglePlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(context);
		if (result == ConnectionResult.SUCCESS) {
			return true;
		} else {
			return false;
		}

	}

}
