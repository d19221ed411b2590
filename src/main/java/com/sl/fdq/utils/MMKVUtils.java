/*
 * Lazily created singleton over the default MMKV store, holding the chosen map type. init must run
 * first, since MMKV.defaultMMKV needs the library to be initialized. setMapType saves the value
 * and posts an "UPDATE_MAP" EventBus message so subscribers can refresh.
 */
package com.sl.fdq.utils;

import android.content.Context;

import com.sl.fdq.bean.EventBusMessage;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;

public class MMKVUtils {

  private Context mContext;
  private static MMKVUtils instance;

  private static String KEY_MAP_TYPE = "maptype";

  public int getMapType() {
    // Returns 0 when no map type has been saved.
    return MMKV.defaultMMKV().decodeInt(KEY_MAP_TYPE, 0);
  }

  public void setMapType(int val) {
    MMKV.defaultMMKV().encode(KEY_MAP_TYPE, val);
    // The event is posted after the write, so subscribers that read getMapType see the new value.
    EventBus.getDefault().post(new EventBusMessage("UPDATE_MAP"));
  }

  public static MMKVUtils getInstance() {
    if (instance == null) {
      instance = new MMKVUtils();
    }
    return instance;
  }

  public void init(Context context) {
    MMKV.initialize(context);
    mContext = context;
  }

}
