/*
 * Lets the user pick Google or Baidu as the map, reusing the radar-frequency list layout with a
 * changed title. Choosing Google first checks that Google Play services are available and only
 * shows a toast if they are not; Baidu is accepted directly. A valid choice highlights the row,
 * stores the position under "settagmap" and the matching map type through MMKVUtils, returns the
 * label to the caller with RESULT_OK, and closes.
 */
package com.sl.fdq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sl.fdq.R;
import com.sl.fdq.UILApplication;
import com.sl.fdq.adpater.MapFragmentAdapter;
import com.sl.fdq.base.Constants;
import com.sl.fdq.utils.MMKVUtils;
import com.sl.fdq.utils.NotificationUtil;

import java.util.ArrayList;

public class MapSetAcitivity extends Activity{
    private MapFragmentAdapter adapter;
    private ListView list_data;
    /**
     * Row labels as string resource ids; position 0 is Google and 1 is Baidu, an order that
     * listListener relies on.
     */
    private ArrayList<Integer> list;
    private TextView tvTitle;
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
        list_data = (ListView) findViewById(R.id.list_data);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.mapchoose);
        all_return_back = (ImageView)findViewById(R.id.all_return_back1);
        list = new ArrayList<Integer>();
        list.add(R.string.googlemap);
        list.add(R.string.baidumap);
        adapter = new MapFragmentAdapter(list, this);
        list_data.setAdapter(adapter);
        list_data.setOnItemClickListener((parent, view, position, id) -> {
            if(position == 0){
                if(onCheckGooglePlayServices()){
                    listListener(position);
                }else{
                    Toast.makeText(this,R.string.play_services_not_installed,Toast.LENGTH_SHORT).show();
                }
            }else{
                listListener(position);
            }
        });
        all_return_back.setOnClickListener(v -> finish());
    }
    /**
     * True only for ConnectionResult.SUCCESS; any other status, such as services missing or
     * needing an update, counts as unavailable.
     */
    private boolean onCheckGooglePlayServices(){
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Both extras carry the same localized label; for example, position 1 puts the text of
     * R.string.baidumap under both "data" and "maptype". Any position other than 0 is saved as
     * MAP_BAIDU.
     */
    private void listListener(int position){
        Intent intent = new Intent();
        intent.putExtra("data", getResources().getString(list.get(position)));
        intent.putExtra("maptype", getResources().getString(list.get(position)));
        adapter.setselid(position);
        // notifyDataSetInvalidated makes the list rebuild its rows so the new selection is drawn.
        adapter.notifyDataSetInvalidated();
        edit.putInt("settagmap", position).commit();
        if(position == 0){
            MMKVUtils.getInstance().setMapType(Constants.MAP_GOOGLE);
        }else{
            MMKVUtils.getInstance().setMapType(Constants.MAP_BAIDU);
        }
        setResult(RESULT_OK, intent);
        finish();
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
