/*
 * Lets the user choose a radar interval of 1, 3 or 5 seconds. A tap highlights the row and stores
 * its position under "settagfre" and the number under "frequency". It then broadcasts the result
 * intent and a separate "animation" action, returns the result with RESULT_OK, and closes.
 */
package com.sl.fdq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import com.sl.fdq.R;
import com.sl.fdq.UILApplication;
import com.sl.fdq.adpater.LanguageFragmentAdapter;
import com.sl.fdq.utils.NotificationUtil;

import java.util.ArrayList;

public class RadarFrequencyAcitivity extends Activity{
	private LanguageFragmentAdapter adapter;
	private ListView list_data;
	private ArrayList<String> list;
	
	private ImageView all_return_back;
	private SharedPreferences share;
	private SharedPreferences.Editor edit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_radar_frequency);
		share = super.getSharedPreferences("flyjiang_microcontroller",  Context.MODE_PRIVATE);
		edit = share.edit();
		edit.putInt("page",1).commit();
		initView();
	}
	
	private void initView() {
		list_data = (ListView)findViewById(R.id.list_data);

		all_return_back = (ImageView)findViewById(R.id.all_return_back1);
		
		list = new ArrayList<String>();
		list.add("1.0s");
		list.add("3.0s");
		list.add("5.0s");
		adapter = new LanguageFragmentAdapter(list, this);
		list_data.setAdapter(adapter);
		list_data.setOnItemClickListener((parent, view, position, id) -> {
			    Intent intent = new Intent();
	            intent.putExtra("data", list.get(position));
	            // split("s")[0] strips the unit, so "3.0s" gives "3.0"; the same string is stored
	            // in preferences below.
	            intent.putExtra("frequency", list.get(position).split("s")[0]);
	            adapter.setselid(position);
	            adapter.notifyDataSetInvalidated();
	            edit.putInt("settagfre", position).commit();
	            //设置频率
	            edit.putString("frequency",list.get(position).split("s")[0]).commit();
	            // The same intent object is sent as a broadcast and then set as the activity
	            // result.
	            sendBroadcast(intent); 
	            setResult(RESULT_OK, intent);
	            Intent animationIntent = new Intent();
        		// The "animation" broadcast goes out after the result is set and before finish.
        		animationIntent.setAction("animation");
    			sendBroadcast(animationIntent);
	            finish();
        });
		
		all_return_back.setOnClickListener(v -> finish());
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    if(UILApplication.getInstance().isDialogShow()){
            startActivity(UILApplication.getInstance().getIntent());
            NotificationUtil.cancleNotification(this, UILApplication.getInstance().getNotifyId());
          }
	}
}
