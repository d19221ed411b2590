/*
 * Shows up to eight devices on a rotating radar, each slot with a name, a distance and a photo,
 * and opens ConnectActivity for a tapped slot. The sweep period and the refresh interval both come
 * from the "frequency" preference, read in seconds and turned into milliseconds. init binds the
 * eight slot views into parallel lists indexed 0 to 7. initData copies the state-0 entries of
 * FragmentHomepage.lists_already_connect into lists_connected and fills the slots in that order,
 * so a slot's tag is also its index into that list. onStart starts a repeating refresh on a
 * Handler, onStop cancels it, and an "animation" broadcast restarts the sweep with the current
 * frequency.
 */
package com.sl.fdq.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.sl.fdq.activity.ConnectActivity;
import com.sl.fdq.activity.R;
import com.sl.fdq.db.DatabaseHelper;
import com.sl.fdq.entity.DeviceEntity;
import com.sl.fdq.utils.BitmapUtil;
import com.sl.fdq.utils.UnitUtil;
import com.sl.fdq.widget.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentRadar extends Fragment implements View.OnClickListener {

    BluetoothAdapter adapter;
    private View view;
    private static final String TAG = "FragmentRadar";
    private TextView radar_name_1;
    private TextView radar_name_2;
    private TextView radar_name_3;
    private TextView radar_name_4;
    private TextView radar_name_5;
    private TextView radar_name_6;
    private TextView radar_name_7;
    private TextView radar_name_8;
    private TextView radar_distance_1;
    private TextView radar_distance_2;
    private TextView radar_distance_3;
    private TextView radar_distance_4;
    private TextView radar_distance_5;
    private TextView radar_distance_6;
    private TextView radar_distance_7;
    private TextView radar_distance_8;
    private CircleImageView radar_img_1;
    private CircleImageView radar_img_2;
    private CircleImageView radar_img_3;
    private CircleImageView radar_img_4;
    private CircleImageView radar_img_5;
    private CircleImageView radar_img_6;
    private CircleImageView radar_img_7;
    private CircleImageView radar_img_8;
    private LinearLayout radar_lay_1;
    private LinearLayout radar_lay_2;
    private LinearLayout radar_lay_3;
    private LinearLayout radar_lay_4;
    private LinearLayout radar_lay_5;
    private LinearLayout radar_lay_6;
    private LinearLayout radar_lay_7;
    private LinearLayout radar_lay_8;
    private SharedPreferences share;
    /**
     * Rebuilt by each initData call; onClick indexes into it, so its order must match the slots on
     * screen.
     */
    private ArrayList<DeviceEntity> lists_connected = new ArrayList<>();
    /**
     * The four view lists are parallel: index i in each holds the view of slot i+1.
     */
    private ArrayList<TextView> list_distance = new ArrayList<>();
    private ArrayList<TextView> list_name = new ArrayList<>();
    private ArrayList<Integer> list_radar = new ArrayList<>();
    private ArrayList<LinearLayout> list_lay = new ArrayList<>();
    private ArrayList<CircleImageView> list_photo = new ArrayList<>();
    /**
     * Kept so that onResume and onStart can restart the same sweep after it was cleared.
     */
    private Animation anim;
    private ImageView image;
    private AnimationReciver animationReciver;
    /**
     * mRunnable reposts itself on mHandler, which is created in onCreateView and so runs its work
     * on the main thread.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Number of devices placed on the radar by the last initData call.
     */
    private int num;
    private HashMap<String, Integer> hm = new HashMap<>();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //避免xml重绘
        //view空才加载layout
        if (view == null) {
            // Inflated once with no parent and kept in the field, so later view creations reuse
            // the same tree and its listeners.
            view = inflater.inflate(R.layout.layout_fragment_radar, null);

        }
        // The frequency is read here and again on each refresh and broadcast: the default "5"
        // gives a 5000 ms sweep, and "2.5" would give 2500 ms. Float.valueOf throws on non-numeric
        // text.
        share = getActivity().getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
        //开始动画
        startAnimation(Float.valueOf(share.getString("frequency", "5")) * 1000);

        // init must run first, because initData reads list_lay and the other slot lists it fills.
        init();
        initData();

        // The refresh is only defined here; onStart posts it and onStop removes it.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                initData();
                // The frequency is reread every cycle, so a changed preference takes effect from
                // the next delay.
                mHandler.postDelayed(this, (long) (Float.valueOf(share.getString("frequency", "5")) * 1000));
            }
        };

        //注册广播，监听动画
        animationReciver = new AnimationReciver();
        // Registered on each view creation and unregistered in onDestroyView;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("animation");
        ContextCompat.registerReceiver(getActivity(), animationReciver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        return view;
    }

    //雷达动画
    private void startAnimation(float time) {
        //加载动画
        anim = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_anim);
        // A linear interpolator keeps the rotation at constant speed, so each turn takes the full
        // duration.
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
        // 设置旋转周期
        anim.setDuration((long) time);
        // Looked up again on each call, since the broadcast receiver also calls this method to
        // restart the sweep.
        image = (ImageView) view.findViewById(R.id.imageView3);
        // 开始旋转
        image.startAnimation(anim);
    }

    //停止动画
    private void stopAnimation() {
        // Stops the sweep; startAnimation then loads a fresh Animation, so a new duration applies.
        image.clearAnimation();
    }

    //初始化控件
    private void init() {
        // Called from both onCreateView and onResume. Each call refills the lists with the eight
        // slots of the reused view.
        radar_name_1 = (TextView) view.findViewById(R.id.radar_name_1);
        radar_name_2 = (TextView) view.findViewById(R.id.radar_name_2);
        radar_name_3 = (TextView) view.findViewById(R.id.radar_name_3);
        radar_name_4 = (TextView) view.findViewById(R.id.radar_name_4);
        radar_name_5 = (TextView) view.findViewById(R.id.radar_name_5);
        radar_name_6 = (TextView) view.findViewById(R.id.radar_name_6);
        radar_name_7 = (TextView) view.findViewById(R.id.radar_name_7);
        radar_name_8 = (TextView) view.findViewById(R.id.radar_name_8);
        radar_distance_1 = (TextView) view.findViewById(R.id.radar_distance_1);
        radar_distance_2 = (TextView) view.findViewById(R.id.radar_distance_2);
        radar_distance_3 = (TextView) view.findViewById(R.id.radar_distance_3);
        radar_distance_4 = (TextView) view.findViewById(R.id.radar_distance_4);
        radar_distance_5 = (TextView) view.findViewById(R.id.radar_distance_5);
        radar_distance_6 = (TextView) view.findViewById(R.id.radar_distance_6);
        radar_distance_7 = (TextView) view.findViewById(R.id.radar_distance_7);
        radar_distance_8 = (TextView) view.findViewById(R.id.radar_distance_8);
        radar_img_1 = (CircleImageView) view.findViewById(R.id.radar_img_1);
        radar_img_2 = (CircleImageView) view.findViewById(R.id.radar_img_2);
        radar_img_3 = (CircleImageView) view.findViewById(R.id.radar_img_3);
        radar_img_4 = (CircleImageView) view.findViewById(R.id.radar_img_4);
        radar_img_5 = (CircleImageView) view.findViewById(R.id.radar_img_5);
        radar_img_6 = (CircleImageView) view.findViewById(R.id.radar_img_6);
        radar_img_7 = (CircleImageView) view.findViewById(R.id.radar_img_7);
        radar_img_8 = (CircleImageView) view.findViewById(R.id.radar_img_8);

        radar_lay_1 = (LinearLayout) view.findViewById(R.id.radar_lay_1);
        radar_lay_1.setOnClickListener(this);
        radar_lay_1.setTag(0);
        radar_lay_2 = (LinearLayout) view.findViewById(R.id.radar_lay_2);
        radar_lay_2.setOnClickListener(this);
        radar_lay_2.setTag(1);
        radar_lay_3 = (LinearLayout) view.findViewById(R.id.radar_lay_3);
        radar_lay_3.setOnClickListener(this);
        radar_lay_3.setTag(2);
        radar_lay_4 = (LinearLayout) view.findViewById(R.id.radar_lay_4);
        radar_lay_4.setOnClickListener(this);
        radar_lay_4.setTag(3);
        radar_lay_5 = (LinearLayout) view.findViewById(R.id.radar_lay_5);
        radar_lay_5.setOnClickListener(this);
        radar_lay_5.setTag(4);
        radar_lay_6 = (LinearLayout) view.findViewById(R.id.radar_lay_6);
        radar_lay_6.setOnClickListener(this);
        radar_lay_6.setTag(5);
        radar_lay_7 = (LinearLayout) view.findViewById(R.id.radar_lay_7);
        radar_lay_7.setOnClickListener(this);
        radar_lay_7.setTag(6);
        radar_lay_8 = (LinearLayout) view.findViewById(R.id.radar_lay_8);
        radar_lay_8.setOnClickListener(this);
        radar_lay_8.setTag(7);

        list_distance.clear();
        list_name.clear();
        list_lay.clear();
        list_photo.clear();
        list_distance.add(radar_distance_1);
        list_distance.add(radar_distance_2);
        list_distance.add(radar_distance_3);
        list_distance.add(radar_distance_4);
        list_distance.add(radar_distance_5);
        list_distance.add(radar_distance_6);
        list_distance.add(radar_distance_7);
        list_distance.add(radar_distance_8);

        list_name.add(radar_name_1);
        list_name.add(radar_name_2);
        list_name.add(radar_name_3);
        list_name.add(radar_name_4);
        list_name.add(radar_name_5);
        list_name.add(radar_name_6);
        list_name.add(radar_name_7);
        list_name.add(radar_name_8);

        list_lay.add(radar_lay_1);
        list_lay.add(radar_lay_2);
        list_lay.add(radar_lay_3);
        list_lay.add(radar_lay_4);
        list_lay.add(radar_lay_5);
        list_lay.add(radar_lay_6);
        list_lay.add(radar_lay_7);
        list_lay.add(radar_lay_8);

        list_photo.add(radar_img_1);
        list_photo.add(radar_img_2);
        list_photo.add(radar_img_3);
        list_photo.add(radar_img_4);
        list_photo.add(radar_img_5);
        list_photo.add(radar_img_6);
        list_photo.add(radar_img_7);
        list_photo.add(radar_img_8);

        // All slots start hidden, and initData shows only as many as there are listed devices.
        for (int i = 0; i < 8; i++) {
            list_lay.get(i).setVisibility(View.INVISIBLE);
        }

    }

    //初始化数据
    private void initData() {
        // Rebuilt from scratch each time; if the shared list is null, lists_connected stays empty
        // and the slots keep their current visibility.
        lists_connected.clear();
        if (FragmentHomepage.lists_already_connect != null) {
            for (int i = 0; i < FragmentHomepage.lists_already_connect.size(); i++) {
                // Only entries whose state is 0 are shown, and their order is kept, so slot i
                // shows the i-th such entry.
                if (FragmentHomepage.lists_already_connect.get(i).getState() == 0) {
                    lists_connected.add(FragmentHomepage.lists_already_connect.get(i));
                }
            }
            for (int i = 0; i < 8; i++) {
                list_lay.get(i).setVisibility(View.INVISIBLE);
            }

            // With three matching devices, num is 3: slots 0 to 2 become visible and slots 3 to 7
            // stay hidden.
            num = lists_connected.size();
            for (int i = 0; i < num; i++) {
                list_lay.get(i).setVisibility(View.VISIBLE);

                list_name.get(i).setText(lists_connected.get(i).getName());
                DatabaseHelper dbhelper = DatabaseHelper.getInstance(getActivity());
                // Looks up the device's saved settings by MAC. If several rows match, the last
                // row's alarm_distance wins; if none match, the distance stays 0.
                Cursor cursor = dbhelper.select("device_set", null, " mac = ? ", new String[]{lists_connected.get(i).getMac()}, null, null, null, null);
                int distance = 0;
                while (cursor.moveToNext()) {
                    distance = cursor.getInt(cursor.getColumnIndex("alarm_distance"));
                }
                // Distances above 20 are shown as 20, so a stored 35 displays as 20m or as the
                // foot value of 20.
                if (distance > 20) {
                    distance = 20;
                }
                cursor.close();

                // The unit defaults to "ft"; any other stored value shows meters.
                if (share.getString("unit", "ft").equals("ft")) {
                    list_distance.get(i).setText(UnitUtil.MeterToFoot(distance) + "ft");
                } else {
                    list_distance.get(i).setText(distance + "m");
                }

                // A null bitmap leaves the slot's previous image in place.
                Bitmap bitmap = BitmapUtil.getBitmap(lists_connected.get(i).getImage_url());
                if (bitmap != null) {
                    list_photo.get(i).setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Hides every slot and then refills from the current shared list, so returning to the
        // fragment shows devices that changed while it was away.
        init();
        initData();
        super.onResume();
        // The sweep that onPause stopped starts again.
        image.startAnimation(anim);
    }

    @Override
    public void onClick(View v) {
        // The tag set in init is the slot index, which equals the position in lists_connected
        // because initData fills the slots in list order.
        int position = (int) v.getTag();
        // 雷达上的位置对应已连接设备列表中的序号
        Intent intent = new Intent(getActivity(), ConnectActivity.class);
        intent.putExtra("title", lists_connected.get(position).getName());
        intent.putExtra("state", lists_connected.get(position).getState());
        intent.putExtra("img_url", lists_connected.get(position).getImage_url());
        intent.putExtra("mac", lists_connected.get(position).getMac());
        intent.putExtra("alarm_distance", lists_connected.get(position).getAlarm_distance());
        intent.putExtra("mBatteryLevel", lists_connected.get(position).getmBatteryLevel());
        startActivity(intent);
    }

    class AnimationReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any sender of the "animation" action restarts the sweep with the current frequency,
            // so a new period applies at once instead of on the next view creation.
            if ("animation".equals(intent.getAction())) {
                stopAnimation();
                startAnimation(Float.valueOf(share.getString("frequency", "5")) * 1000);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopped on pause; onResume starts the sweep again.
        image.clearAnimation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration made in onCreateView.
        getActivity().unregisterReceiver(animationReciver);
    }

    @Override
    public void onStart() {
        super.onStart();
        image.startAnimation(anim);
        // The first refresh comes one interval after start, because initData has already run in
        // onCreateView or onResume.
        mHandler.postDelayed(mRunnable, (long) (Float.valueOf(share.getString("frequency", "5")) * 1000));
        Log.e(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the pending refresh, so initData is not called again while the fragment is
        // stopped.
        mHandler.removeCallbacks(mRunnable);
        Log.e(TAG, "onStop");
    }
}
