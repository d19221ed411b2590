/*
 * Shows a single-choice list of plain strings, with a check icon on the chosen row. The chosen row
 * is setid when setselid has set it, otherwise the position stored under "settagfre" in the shared
 * preferences, which defaults to 2. The preference is only read here; setid stays -1 until
 * setselid is called.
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

import com.sl.fdq.activity.R;

import java.util.ArrayList;

public class LanguageFragmentAdapter extends BaseAdapter {

	private ArrayList<String> list;
	private LayoutInflater mInflater;
	private SharedPreferences.Editor edit;
	private SharedPreferences share;
	/**
	 * -1 means no choice made here yet, which hands the decision to the stored preference.
	 */
	public int setid = -1;
	private Context context;

	public LanguageFragmentAdapter(ArrayList<String> list, Context context) {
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
	public void setselid(int i){
		setid=i;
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
		
		// Cleared first so a recycled row does not keep the icon of its earlier position.
		holder.chose.setVisibility(View.GONE);
		// 设置控件的数据
		if (setid == position) {
			holder.chose.setVisibility(View.VISIBLE);
		} else if (setid == -1 && position == share.getInt("settagfre", 2)) {
			// For example, with setid -1 and nothing stored, row 2 is marked because of the
			// default.
			holder.chose.setVisibility(View.VISIBLE);
		} else {
			holder.chose.setVisibility(View.GONE);
		}

		// Keeps the icon under the R.id.chose key so it can be reached from the row view alone.
		convertView.setTag(R.id.chose, holder.chose);
		// Items are already text, unlike the resource-ID lists in the sibling adapters.
		holder.content.setText(list.get(position));
		return convertView;
	}

	class ViewHolder {
		TextView content;
		ImageView chose;
	}
}
