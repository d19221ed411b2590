/*
 * Shows the stored settings and opens the screens that change them. onCreateView inflates the
 * layout once, opens the "flyjiang_microcontroller" preferences and keeps both, then calls initUI.
 * initUI fills the unit, scan-interval and map labels from stored values and wires every row to a
 * shared click dispatcher. The interval, unit and map rows start activities for a result with
 * request codes 0, 1 and 2. onActivityResult maps those same codes back to the label it
 * overwrites, so the codes in both places must stay in step.
 */
package com.sl.fdq.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sl.fdq.activity.DoubleClickAcitivity;
import com.sl.fdq.activity.HelpActivity;
import com.sl.fdq.activity.HelpInfoActivity;
import com.sl.fdq.activity.MapSetAcitivity;
import com.sl.fdq.activity.R;
import com.sl.fdq.activity.RadarFrequencyAcitivity;
import com.sl.fdq.activity.RadarUnitAcitivity;
import com.sl.fdq.activity.RecordListAcitivity;
import com.sl.fdq.activity.SkillsActivity;
import com.sl.fdq.base.Constants;
import com.sl.fdq.utils.MMKVUtils;
import com.sl.fdq.utils.Tools;

import java.util.Locale;

public class FragmentSetting extends Fragment {

    private Context                mContext;
    /**
     * Kept across onCreateView calls, so the fragment returns the same inflated layout each time
     * its view is recreated.
     */
    private View                   view;
    /**
     * Opened in onCreateView before initUI runs, because initUI reads the unit and frequency
     * labels from it.
     */
    private SharedPreferences      share       = null;
    private SharedPreferences.Editor edit;
    private RelativeLayout ly_radar_map, ly_radar_unit, layDouble, layRecord;
    private RelativeLayout ly_radar_information_help, ly_radar_information_tiaojian, ly_radar_information;
    private TextView       radar_unit, radar_time, radar_map;
    private RelativeLayout lay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and opens preferences; later calls reuse the cached view,
        // share and mContext.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_fragment_setting, container, false);
            share = getActivity().getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
            edit = share.edit();
            mContext = getActivity();
        }
        // Runs on every onCreateView, so the labels are read again from storage and the listeners
        // are attached again.
        initUI();
        String local = Locale.getDefault().getLanguage();
        return view;
    }

    /**
     * Depends on view and share already being set by onCreateView; it looks up the rows, fills the
     * three value labels and attaches click handlers.
     */
    private void initUI() {
        ly_radar_map = (RelativeLayout) view.findViewById(R.id.ly_radar_map);
        radar_unit = (TextView) view.findViewById(R.id.radar_unit);
        radar_time = (TextView) view.findViewById(R.id.radar_time);
        radar_map = (TextView) view.findViewById(R.id.radar_map);
        TextView versionOne = view.findViewById(R.id.tv_version);
        versionOne.setText(Tools.getVerName(getActivity()));

        lay = (RelativeLayout) view.findViewById(R.id.ly_radar_information_tiaojian);

        // When "setunit" was never saved, the label falls back to the foot string resource.
        radar_unit.setText(share
                .getString("setunit", getActivity().getString(R.string.foot)));
        // The interval is stored as text in seconds; with nothing saved it shows "5.0s".
        radar_time.setText(share.getString("frequency", "5.0") + "s");
        // Any map type other than Constants.MAP_BAIDU, including the stored default of 0 from
        // MMKVUtils when that constant differs, shows the Google map label.
        if (MMKVUtils.getInstance().getMapType() == Constants.MAP_BAIDU) {
            radar_map.setText(R.string.baidumap);
        } else {
            radar_map.setText(R.string.googlemap);
        }

        ly_radar_unit = (RelativeLayout) view.findViewById(R.id.ly_radar_unit);
        ly_radar_information_tiaojian = (RelativeLayout) view.findViewById(R.id.ly_radar_information_tiaojian);
        ly_radar_information = (RelativeLayout) view.findViewById(R.id.ly_radar_information);
        ly_radar_information_help = (RelativeLayout) view.findViewById(R.id.ly_radar_information_help);
        layDouble = (RelativeLayout) view.findViewById(R.id.layDouble);
        // Each row gets its own listener instance, but they all dispatch through the same view-id
        // switch.
        layDouble.setOnClickListener(new OnClickListenerImpl());
        layRecord = (RelativeLayout) view.findViewById(R.id.layRecord);
        layRecord.setOnClickListener(new OnClickListenerImpl());

        ly_radar_map.setOnClickListener(new OnClickListenerImpl());
        ly_radar_unit.setOnClickListener(new OnClickListenerImpl());
        ly_radar_information_tiaojian.setOnClickListener(new OnClickListenerImpl());
        ly_radar_information.setOnClickListener(new OnClickListenerImpl());
        ly_radar_information_help.setOnClickListener(new OnClickListenerImpl());
        // The privacy and user-agreement rows open SkillsActivity with a title and a URL taken
        // from string resources.
        view.findViewById(R.id.lay_privacy).setOnClickListener(view -> SkillsActivity.startActivity(mContext, mContext.getString(R.string.privacy_policy), mContext.getString(R.string.url_privacy)));
        view.findViewById(R.id.lay_user).setOnClickListener(view -> SkillsActivity.startActivity(mContext, mContext.getString(R.string.user_agreement), mContext.getString(R.string.url_user)));
    }

    /**
     * Chooses the target screen from the clicked view's id; only the three result-returning rows
     * use startActivityForResult.
     */
    private class OnClickListenerImpl implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.all_return_back:
                    getActivity().finish();
                    break;
                case R.id.ly_radar_information:
                    Intent frequencyIntent = new Intent();
                    frequencyIntent.setClass(mContext, RadarFrequencyAcitivity.class);
                    // Request code 0 makes onActivityResult update the interval label.
                    startActivityForResult(frequencyIntent, 0);
                    break;
                case R.id.ly_radar_unit:
                    Intent unitIntent = new Intent();
                    unitIntent.setClass(mContext, RadarUnitAcitivity.class);
                    // Request code 1 makes onActivityResult update the unit label.
                    startActivityForResult(unitIntent, 1);
                    break;
                case R.id.ly_radar_map:
                    Intent mapIntent = new Intent();
                    mapIntent.setClass(mContext, MapSetAcitivity.class);
                    // Request code 2 makes onActivityResult update the map label.
                    startActivityForResult(mapIntent, 2);
                    break;
                case R.id.ly_radar_information_help:
                    Intent help = new Intent();
                    help.setClass(mContext, HelpActivity.class);
                    // The help, conditions, double-click and record screens return nothing, so
                    // they use plain startActivity.
                    startActivity(help);
                    break;
                case R.id.ly_radar_information_tiaojian:
                    Intent helpInfoIntent = new Intent();
                    helpInfoIntent.setClass(mContext, HelpInfoActivity.class);
                    startActivity(helpInfoIntent);
                    break;
                case R.id.layDouble:
                    Intent helpdouble = new Intent();
                    helpdouble.setClass(mContext, DoubleClickAcitivity.class);
                    startActivity(helpdouble);
                    break;
                case R.id.layRecord:
                    Intent recordIntent = new Intent();
                    recordIntent.setClass(mContext, RecordListAcitivity.class);
                    startActivity(recordIntent);
                    break;
            }
        }

    }

    /**
     * Acts only on RESULT_OK. It puts the "data" string extra verbatim into the label chosen by
     * the request code and ignores any other code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            String label = data.getStringExtra("data");
            switch (requestCode) {
                case 0:
                    // Unlike initUI, no "s" suffix is added here, so the returned text must
                    // already be in display form.
                    radar_time.setText(label);
                    break;
                case 1:
                    radar_unit.setText(label);
                    break;
                case 2:
                    radar_map.setText(label);
                    break;
            }
        }

    }

}
