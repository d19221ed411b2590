/*
 * Binds a list of RecordEntity to item_record rows. Rows are recycled through a ViewHolder kept as
 * the view's tag, and setDataChange swaps the whole list and asks the list view to rebind.
 */
package com.sl.fdq.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sl.fdq.activity.R;
import com.sl.fdq.entity.RecordEntity;

import java.util.ArrayList;

/**
 * Rows of detail_record: name, time and address of each record.
 */
public class RecordAdapter extends BaseAdapter {

	private ArrayList<RecordEntity> list;
	private LayoutInflater mInflater;

	public RecordAdapter(ArrayList<RecordEntity> list, Context context) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	public void setDataChange(ArrayList<RecordEntity> list) {
		// The reference is stored as given, so later changes to that list show up on the next
		// rebind.
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with a record across setDataChange.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the root layout parameters in the row XML are not
			// applied.
			convertView = mInflater.inflate(R.layout.item_record, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.record_name);
			holder.time = (TextView) convertView.findViewById(R.id.record_time);
			holder.address = (TextView) convertView.findViewById(R.id.record_address);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder, so the three findViewById lookups are
			// skipped.
			holder = (ViewHolder) convertView.getTag();
		}
		RecordEntity record = list.get(position);
		holder.name.setText(record.getName());
		holder.time.setText(record.getTime());
		holder.address.setText(record.getAddress());
		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView time;
		TextView address;
	}
}
