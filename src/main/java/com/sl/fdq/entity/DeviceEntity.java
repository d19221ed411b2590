/*
 * Serializable in-memory model of one device: name, image path, MAC, state, battery level and
 * scale, alarm distance, a connection status text and a boolean flag. Many fields share names with
 * device_set columns, but the class only holds values and reads or writes nothing by itself.
 */
package com.sl.fdq.entity;

import java.io.Serializable;

public class DeviceEntity implements Serializable {
    /**
     * A fixed serial version keeps stored or passed serialized forms readable as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1l;
    private String name;
    private String image_url;
    private String mac;
    private int state;
    /**
     * Defaults to false until setIs_anni changes it.
     */
    private boolean is_anni = false;

    public boolean isIs_anni() {
        return is_anni;
    }

    public void setIs_anni(boolean is_anni) {
        this.is_anni = is_anni;
    }

    /**
     * Level 0 and scale 100 match the column defaults in device_set.
     */
    private int mBatteryLevel = 0;
    private int mBatteryScale = 100;

    /**
     * Starts at 0, while device_set's alarm_distance column defaults to 1, so an entity that is
     * never filled from the table reports 0.
     */
    private int alarm_distance = 0;

    private String connectstate = "\u5f00\u59cb\u8fde\u63a5";//当前连接状态

    public String getConnectstate() {
        return connectstate;
    }

    public void setConnectstate(String connectstate) {
        this.connectstate = connectstate;
    }

    public int getAlarm_distance() {
        return alarm_distance;
    }

    public void setAlarm_distance(int alarm_distance) {
        this.alarm_distance = alarm_distance;
    }

    public int getmBatteryLevel() {
        return mBatteryLevel;
    }

    public void setmBatteryLevel(int mBatteryLevel) {
        this.mBatteryLevel = mBatteryLevel;
    }

    public int getmBatteryScale() {
        return mBatteryScale;
    }

    public void setmBatteryScale(int mBatteryScale) {
        this.mBatteryScale = mBatteryScale;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
