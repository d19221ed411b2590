/*
 * Opens the settings tab of MainActivity and checks its labels, the screen each row opens, and the
 * round trip through each picker. pick captures the intent a row starts, builds that picker
 * activity from it and clicks a list entry. If the picker finished, pick hands its result back to
 * MainActivity, then it idles the looper. Each test then reads the shared preferences, the MMKV
 * map type, labels, sent broadcasts or freshly built list rows. openSettingsTab runs before each
 * test and finds the fragment's view by its class-name tag.
 */
package com.sl.fdq.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sl.fdq.AppState;
import com.sl.fdq.activity.DoubleClickAcitivity;
import com.sl.fdq.activity.HelpActivity;
import com.sl.fdq.activity.HelpInfoActivity;
import com.sl.fdq.activity.MainActivity;
import com.sl.fdq.activity.MapSetAcitivity;
import com.sl.fdq.activity.R;
import com.sl.fdq.activity.RadarFrequencyAcitivity;
import com.sl.fdq.activity.RadarUnitAcitivity;
import com.sl.fdq.activity.RecordListAcitivity;
import com.sl.fdq.activity.SkillsActivity;
import com.sl.fdq.adpater.DeviceAdapter;
import com.sl.fdq.entity.DeviceEntity;
import com.sl.fdq.utils.MMKVUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingTest {
    private MainActivity main;
    private View settings;
    private SharedPreferences share;

    @Before
    public void openSettingsTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings).performClick();
        // The tab switch goes through the main looper, so it has to be idled before the fragment
        // can be found.
        shadowOf(Looper.getMainLooper()).idle();
        settings = main.getSupportFragmentManager().findFragmentByTag(FragmentSetting.class.getName()).getView();
        share = main.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
    }

    @Test
    public void showsTheStoredValuesAndEachRowOpensItsScreen() {
        // With nothing picked, the tab shows version 5.2.4, feet, a 5.0s interval and Google maps.
        assertEquals("5.2.4", label(R.id.tv_version));
        assertEquals(main.getString(R.string.foot), label(R.id.radar_unit));
        assertEquals("5.0s", label(R.id.radar_time));
        assertEquals(main.getString(R.string.googlemap), label(R.id.radar_map));

        assertOpens(R.id.layDouble, DoubleClickAcitivity.class);
        assertOpens(R.id.layRecord, RecordListAcitivity.class);
        assertOpens(R.id.ly_radar_information_help, HelpActivity.class);
        assertOpens(R.id.lay_privacy, SkillsActivity.class);
        assertOpens(R.id.lay_user, SkillsActivity.class);
        // The intent the conditions row started is reused to build HelpInfoActivity, so its back
        // button can be checked to finish it.
        Intent conditions = assertOpens(R.id.ly_radar_information_tiaojian, HelpInfoActivity.class);
        HelpInfoActivity info = Robolectric.buildActivity(HelpInfoActivity.class, conditions).setup().get();
        info.findViewById(R.id.all_return_back).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void unitPickerStoresTheUnitAndTheListsShowIt() {
        // Entry 1 of the unit list is metres. It stores "m" under "unit" and the metres label
        // under "setunit".
        pick(R.id.ly_radar_unit, RadarUnitAcitivity.class, 1);
        assertEquals("m", share.getString("unit", null));
        assertEquals(main.getString(R.string.mi), share.getString("setunit", null));
        assertEquals(main.getString(R.string.mi), label(R.id.radar_unit));
        // homeRowUnit inflates a new DeviceAdapter row, so it shows the unit as stored now.
        assertEquals("m", homeRowUnit());
        DeviceEntity tag = tag();
        tag.setState(0);
        // A connected tag is put straight into the static connected list so the radar tab has a
        // slot to fill. Its distance was never set and shows as 0m.
        FragmentHomepage.lists_already_connect.add(tag);
        main.findViewById(R.id.radar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0m", ((TextView) main.findViewById(R.id.radar_distance_1)).getText().toString());

        // Entry 0 switches back to feet, and both the settings label and the home row follow.
        pick(R.id.ly_radar_unit, RadarUnitAcitivity.class, 0);
        assertEquals("ft", share.getString("unit", null));
        assertEquals(main.getString(R.string.foot), label(R.id.radar_unit));
        assertEquals("ft", homeRowUnit());
    }

    @Test
    public void frequencyPickerStoresTheIntervalAndRestartsTheSweep() {
        // Entry 1 of the frequency list stores "3.0" and sends an "animation" broadcast, the
        // action the radar tab restarts its sweep on.
        pick(R.id.ly_radar_information, RadarFrequencyAcitivity.class, 1);
        assertEquals("3.0", share.getString("frequency", null));
        assertEquals("3.0s", label(R.id.radar_time));
        assertTrue(broadcast("animation"));
    }

    @Test
    public void mapPickerStoresTheMapTypeAndGoogleNeedsPlayServices() {
        // Entry 1 selects Baidu. It stores map type 1, and MainActivity shows its baidu view and
        // hides google.
        pick(R.id.ly_radar_map, MapSetAcitivity.class, 1);
        assertEquals(1, MMKVUtils.getInstance().getMapType());
        assertEquals(main.getString(R.string.baidumap), label(R.id.radar_map));
        assertEquals(View.VISIBLE, main.findViewById(R.id.baidu).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.google).getVisibility());

        // Entry 0 is Google. Without a com.google.android.gms package the picker shows a toast,
        // stays open and leaves the type at 1, so pick hands back no result.
        Activity picker = pick(R.id.ly_radar_map, MapSetAcitivity.class, 0);
        assertEquals(main.getString(R.string.play_services_not_installed), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        assertEquals(1, MMKVUtils.getInstance().getMapType());

        // Installing a package with that name is enough for the check to pass. Picking Google then
        // stores type 2.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(main.getPackageManager()).installPackage(gms);
        pick(R.id.ly_radar_map, MapSetAcitivity.class, 0);
        assertEquals(2, MMKVUtils.getInstance().getMapType());
        assertEquals(main.getString(R.string.googlemap), label(R.id.radar_map));
        assertEquals(View.VISIBLE, main.findViewById(R.id.google).getVisibility());
    }

    @Test
    public void doublePressPickerStoresTheActionAndRecordAsksPermissions() {
        // Entry 0 stores the string id radar_setting_alarm under "double" and the index 0 under
        // "doubleItem", and sends "recordStop".
        pick(R.id.layDouble, DoubleClickAcitivity.class, 0);
        assertEquals(R.string.radar_setting_alarm, share.getInt("double", 0));
        assertEquals(0, share.getInt("doubleItem", -1));
        assertTrue(broadcast("recordStop"));

        // Entry 1 chooses voice recording, which asks for RECORD_AUDIO through the permission
        // screen. Denying it must show the permission_denied toast.
        Activity picker = pick(R.id.layDouble, DoubleClickAcitivity.class, 1);
        assertEquals(R.string.radar_setting_record, share.getInt("double", 0));
        assertEquals(1, share.getInt("doubleItem", -1));
        Intent ask = shadowOf(picker).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertTrue(java.util.Arrays.asList(names).contains(android.Manifest.permission.RECORD_AUDIO));
        AppState.answerPermissions(picker, ask, PackageManager.PERMISSION_DENIED);
        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Looks through every broadcast the application has sent, so an action sent by an earlier step
     * of the same test also counts.
     */
    private boolean broadcast(String action) {
        for (Intent sent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) return true;
        }
        return false;
    }

    private String label(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes the next started activity from the queue, so calls must follow the click
     * order and each click must start exactly one screen.
     */
    private Intent assertOpens(int row, Class<? extends Activity> screen) {
        settings.findViewById(row).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        return open;
    }

    /** Taps the row, picks the list entry on the screen it opens and hands the result back. */
    private Activity pick(int row, Class<? extends Activity> screen, int position) {
        // A picker that does not finish hands back no result, so MainActivity's result handling
        // runs only for a choice the picker accepted.
        Intent open = assertOpens(row, screen);
        Activity picker = Robolectric.buildActivity(screen, open).setup().get();
        shadowOf((ListView) picker.findViewById(R.id.list_data)).performItemClick(position);
        if (picker.isFinishing()) {
            shadowOf(main).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        }
        // Idling lets the result handling, and anything it posts, run before the caller reads
        // labels or preferences.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /**
     * The tag starts in state 1. The unit test sets it to 0 before adding it to the connected
     * list.
     */
    private DeviceEntity tag() {
        DeviceEntity tag = new DeviceEntity();
        tag.setName("Keys");
        tag.setMac("AA:BB:CC:DD:EE:01");
        tag.setState(1);
        return tag;
    }

    private String homeRowUnit() {
        ArrayList<DeviceEntity> rows = new ArrayList<>();
        rows.add(tag());
        // A null convertView makes the adapter inflate a new row bound to the single tag.
        View row = new DeviceAdapter(rows, main).getView(0, null, new FrameLayout(main));
        return ((TextView) row.findViewById(R.id.tv_unit)).getText().toString();
    }
}
