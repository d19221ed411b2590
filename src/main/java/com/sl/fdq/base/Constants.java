/*
 * Gathers the string keys that screens and services share as broadcast actions, intent extras and
 * stored-setting names, plus a few numeric codes and process-wide static state: the
 * connected-device lists, the queried device list, a bitmap helper and a loading dialog. The
 * broadcast helpers send through the application singleton, so a sender needs no context of its
 * own, while receivers are registered on whatever context the caller passes. The list fields are
 * plain statics that the setters replace wholesale, and they are shared by every caller in the
 * process.
 */
package com.sl.fdq.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.sl.fdq.UILApplication;
import com.sl.fdq.bean.DeviceBean;
import com.sl.fdq.entity.DeviceEntity;
import com.sl.fdq.utils.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class Constants {
	public static final String UPDATE_ACTION_USER = "samplecoder.user.update";
	public static final String UPDATE_TOAST = "samplecoder.toast.update";
	public static final String BROADCAST_UPDATE_HOMEPAGE = "samplecoder.user.update_homepage";
	public static final String BROADCAST_ACTION_USER_CONNECTION = "samplecoder.user.connection";
	public static final String BROADCAST_ACTION_USER_DISCONNECTION = "samplecoder.user.disconnection";
	public static final String BROADCAST_ACTION_USER_SERVICE_STOP = "samplecoder.user.service.stop";// 蓝牙服务已经停止
	public static final String BROADCAST_UPDATE_DEVICE_STATE = "samplecoder.user.updatedevice_state";
	/**
	 * Key under which a connection state travels with a broadcast or intent.
	 */
	public static final String CONNECTION_STATE = "connect_state";

	/**
	 * The shutdown, lost and btshutdown constants come in pairs: a key for the affected device's
	 * MAC and a short parameter string for the event.
	 */
	public static final String CURRENT_SHUTDOWN_MAC = "current_shutdown_mac";
	public static final String CURRENT_SHUTDOWN_PARAMER = "shutdown";

	public static final String CURRENT_LOST_PARAMER = "lost";
	public static final String CURRENT_LOST_MAC = "current_lost_mac";

	public static final String CURRENT_BTSHUTDOWN_PARAMER = "btshutdown";
	public static final String CURRENT_BTSHUTDOWN_MAC = "current_btshutdown_mac";

	public static final String BROADCAST_LOCATION_REFRESHDATA = "locationrefresh";// 刷新
	public static final String SP_FIRST_LAUNCHER = "isFirst";
	public static final String GET_BATTERY = "get_battery";
	public static final String CAMERA_LIGHT_ON = "camera_light_on";
	public static final String CAMERA_LIGHT_OFF = "camera_light_off";
	public static final String IS_CAMERA = "is_camera";
	public static final String INTENT_ACTION_ANIMATION = "animation";

	public static final String FIND_DEVICE_ALARM = "find.devicel.alarm";
	public static final String FIND_DEVICE_ALARM_ON = "find.devicel.alarm.on";
	public static final String FIND_DEVICE_ALARM_OFF = "find.devicel.alarm.off";

	public static final String RESET_FIND_DEVICE_BUTTON = "update.find.device.button";// 接收到寻找设备的按钮状态广播后，更新状态

	public static final String CONNECT_MAC = "connect_mac";
	public static final String DEVICE_SET = "device_set";
	public static final String DEVICE_UPDATE = "device.update";

	public static final String CONNECTING_DEVICE = "connecting.device";
	public static final String DISCONNECTING_DEVICE = "disconnecting.device";
	public static final String CONNECTING_DEVICE_BUTTON = "connecting.device.button";
	public static final String AUTOMATIC_DISCONNECT = "automatic.disconnect";// 断开设备广播
	public static final String DELETE_DEVICE = "delete.device";// 删除设备广播
	public static final String RECONNECT_TIME = "reconnect.time";

	public static final String IS_SEND_DISCONNECT = "send_dis_connect";

	public static final String PHOTO_OR_LOCATION = "photo.or.location";

	public static final String UPDATE_MAP = "UPDATE_MAP";
	public static final String CLOSE_CURRENT_LOSTALERTACTIVITY = "close.current.lostalertactivity";

	/**
	 * Null until first read: getConlist creates an empty list on demand, so callers going through
	 * the getter never see null.
	 */
	public static ArrayList<String> conlist = null;// 记录连接中的设备
	/**
	 * Stays null until setLists_connected is called, and no getter here creates it, so readers of
	 * the field must check for null.
	 */
	public static ArrayList<DeviceEntity> lists_connected = null;// 首页连接的设置信息
	/**
	 * Null until setDelist runs, and getDelist hands back whatever is stored, including null.
	 */
	public static List<DeviceBean> delist = null;// 查询的设备信息

	public final static String SEND_ALARM_MAC = "send_alarm_mac";
	public final static String CURRENT_OUTOFDISTANCE_MAC = "current_outofdistance_mac";
	public final static String CURRENT_OUTOFDISTANCE_PARAMER = "outOfDistance";

	public final static String CURRENT_ALARM_MAC = "current_alarm_mac";
	public final static String CURRENT_ALARM_PARAMER = "alarm";
	public final static String CURRENT_ALARM_TING_ID = "current_alarm_ring_id";
	/**
	 * Distance levels are string codes ordered near, mid, far as "0", "1", "2", so they must be
	 * compared as strings, not ints.
	 */
	public final static String DISTANCE_NEAR = "0";
	public final static String DISTANCE_MID = "1";
	public final static String DISTANCE_FAR = "2";
	public final static String IS_LONG_DISTANCE = "is_long_distance";
	public final static String EDIT_DEVICE_NAME = "edit_device_name";
	public final static String EDIT_DEVICE_MAP = "edit_device_map";
	public final static String EDIT_DEVICE_FRE = "edit_device_fre";
	public final static String EDIT_DEVICE_UNIT = "edit_device_unit";

	public final static String RADAR_UNIt = "radar_unit";

	public final static String ALLRINGID = "ALLRINGID";
	/**
	 * The map provider is chosen by these int codes, 1 or 2.
	 */
	public final static int MAP_BAIDU = 1;// 使用百度地图
	public final static int MAP_GOOGLE = 2;// 使用谷歌地图

	public final static String AUTO_CAMERA_LIGHT = "auto_camera_light";

	/**
	 * Neither field is assigned in this class, so both stay null until a caller sets them.
	 */
	public static BitmapUtil utils;
	public static LoadingProgressDialog dialog;
	public static final String ALARM = "com.cn.alarm";
	public static final String CANCLE_ALARM = "com.cn.cancle.alarm";
	public static final String ALARM_CLICK = "com.cn.alarm.click";
	public final static String CURRENTED_ALARM_MAC = "currented_alarm_mac";
	public static final String DATABASE_NAME = "Microcontroller.db";
	public static final String RECORD_TABLE_NAME = "detail_record";
	public static final String SHARE_FILE_NAME = "samplecoder_microcontroller";

	public final static String ACTION_RECORD_STOP = "recordStop";
	public final static String ACTION_SOUND_STOP = "soundStop";
	public final static String ACTION_SOUND_COMPLETION = "soundCompletion";
	public final static String ACTION_SOUND_REFRASH = "soundrefrash";

	public static String device = "Android";
	public static String version = "1.0";
	/**
	 * Request method codes, 0 for GET and 1 for POST.
	 */
	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;
	/**
	 * These paths begin with a slash so they can be appended directly to a directory path, with
	 * the last two under a temp subfolder.
	 */
	public static final String SAVEDEFAULTIMAGE = "/edit_headimg.png";
	public static final String SAVEDEFAULTIMAGE_IN = "/temp/" + "edit_headimg_in.png";
	public static final String SAVEDEFAULTIMAGE_OUT = "/temp/" + "edit_headimg_out.png";
	private static final String TAG = "Constants";

	/**
	 * Reports the app as backgrounded only when the application singleton counts zero activities;
	 * any positive count gives false. The count is also written to the log at error level on every
	 * call.
	 */
	public static boolean isApplicationBroughtToBackground(final Context context) {
		Log.e("coder", "activityCount: " + UILApplication.getInstance().getActivityCount());
		if (UILApplication.getInstance().getActivityCount() == 0) {
			return true;
		}
		return false;
	}

	public static void setLists_connected(ArrayList<DeviceEntity> lists_connected) {
		Constants.lists_connected = lists_connected;
	}

	/**
	 * Lazily creates the shared list, so a prior setConlist(null) just leads to a fresh empty list
	 * on the next read.
	 */
	public static ArrayList<String> getConlist() {
		if (conlist == null) {
			conlist = new ArrayList<String>();
		}
		return conlist;
	}

	/**
	 * Replaces the shared reference; code still holding the previous list keeps its own copy and
	 * will not see later additions.
	 */
	public static void setConlist(ArrayList<String> conlist) {
		Constants.conlist = conlist;
	}

	/**
	 * May return null, because nothing here creates the list.
	 */
	public static List<DeviceBean> getDelist() {
		return delist;
	}

	public static void setDelist(List<DeviceBean> delist) {
		Constants.delist = delist;
	}

	/**
	 * Sends from the application context, so it works from services or when no activity is open.
	 */
	public static void sendBroadcast(final Intent intent) {
		UILApplication.getInstance().sendBroadcast(intent);

	}

	/**
	 * Builds an intent carrying only the action, with no extras, for receivers that need just the
	 * signal.
	 */
	public static void sendBroadcast(final String actionStr) {
		Intent intent = new Intent();
		intent.setAction(actionStr);
		sendBroadcast(intent);
	}

	/**
	 * The receiver is bound to the given context, so it must be unregistered on that same context.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver broadcastReceiver,
			IntentFilter filter) {
		context.registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * Logs at info level under the tag "Constants".
	 */
	public static void showPrintlnLog(String str) {
		Log.i("Constants", str);
	}
}
