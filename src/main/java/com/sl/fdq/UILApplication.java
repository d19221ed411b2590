/*
 * Holds process-wide state that the activities reach through the static getInstance: an
 * alert-dialog flag, a stored Intent and notification id, a device list and a list of activities.
 * onCreate installs MultiDex, initializes the MMKV store, builds the location service and
 * initializes the Baidu map SDK, then publishes the instance and registers lifecycle callbacks
 * that count started activities. getInstance returns null until onCreate reaches that assignment,
 * so callers must run after application creation. The dialog flag and stored Intent work as a
 * pair: other screens check isDialogShow in onResume and relaunch getIntent, and
 * AlertDialogActivity clears the flag when it resumes.
 */
package com.sl.fdq;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.baidu.mapapi.SDKInitializer;
import com.sl.fdq.bean.DeviceBean;
import com.sl.fdq.service.LocationService;
import com.sl.fdq.utils.MMKVUtils;

import java.util.ArrayList;
import java.util.List;

public class UILApplication extends Application {
    /**
     * Assigned only near the end of onCreate, after the SDKs are initialized.
     */
    static UILApplication application;
    private LocationService locationService;
    private boolean dialogShow = false;
    private int notifyId = 0;
    private boolean isCancel = false;
    /**
     * addActivity appends without checking for duplicates, and getActivities hands out this same
     * live list, so entries change only through callers of that list.
     */
    private List<Activity> activities = new ArrayList<Activity>();
    public Activity radarActivity;
    private static final String TAG = "UILApplication";

    public boolean isCancel() {
        return isCancel;
    }

    public void setCancel(boolean cancel) {
        isCancel = cancel;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    /**
     * Returns the Intent that other screens relaunch in onResume while isDialogShow is true; it is
     * null until setIntent is called.
     */
    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    private Intent intent;

    public boolean isDialogShow() {
        return dialogShow;
    }

    public void setDialogShow(boolean dialogShow) {
        this.dialogShow = dialogShow;
    }

   /**
    * Public and also exposed through getInfos/setInfos; it stays null until setInfos is called.
    */
   public ArrayList<DeviceBean> infos;

    public ArrayList<DeviceBean> getInfos() {
        return infos;
    }

    public void setInfos(ArrayList<DeviceBean> infos) {
        this.infos = infos;
    }

    public static UILApplication getInstance(){
        return application;
    }

    public void addActivity(Activity activity){
        System.out.println("addActivity: "+activity.getLocalClassName());
        activities.add(activity);
    }

    public List<Activity> getActivities(){
        return activities;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        System.out.println("application");
        MMKVUtils.getInstance().init(this);
        /***
         * 初始化定位sdk，建议在Application中创建
         */
        locationService = new LocationService(getApplicationContext());
        /***
         *注意：使用地图sdk任何接口前，请先调用SDKInitializer.initialize(this)方法进行初始化操作；
         *建议在您app的Application中添加初始化；
         */
        SDKInitializer.initialize(getApplicationContext());
        // Set after the SDK calls, so anything that calls getInstance from inside those
        // initializers still gets null.
        application = this;

        // Only the started and stopped callbacks change state; the other callbacks only log.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.e(TAG, "onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.e(TAG, "onActivityStarted");
                // The count is the number of activities between onStart and onStop. For example,
                // two starts and one stop give 1, and 0 means no activity of this app is started.
                mActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.e(TAG, "onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.e(TAG, "onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.e(TAG, "onActivityStopped");
                mActivityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.e(TAG, "onActivitySaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.e(TAG, "onActivityDestroyed");
            }
        });
    }
    /**
     * Written only by the lifecycle callbacks, which the framework runs on the main thread.
     */
    private int mActivityCount;
    public int getActivityCount() {
        return mActivityCount;
    }
    /**
     * Replaces the LocationService that onCreate built.
     */
    public void setLocationService(LocationService locationService) {
        this.locationService = locationService;
    }
}
