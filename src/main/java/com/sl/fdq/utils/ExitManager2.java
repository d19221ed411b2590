/*
 * A lazily created single instance that collects activities and finishes all of them at once in
 * exit.
 */
package com.sl.fdq.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps activities so they can be closed together.
 */
public class ExitManager2 {
    private static ExitManager2 instance;
    private List<Activity> activities = new ArrayList<Activity>();

    public static ExitManager2 getInstance() {
        if (instance == null) {
            // Created on first use; later calls return the same object.
            instance = new ExitManager2();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // Duplicates are not checked, so an activity added twice is finished twice.
        activities.add(activity);
    }

    /**
     * Finishes every added activity and forgets them.
     */
    public void exit() {
        for (Activity activity : activities) {
            activity.finish();
        }
        // Cleared after finishing, so a second exit does nothing until activities are added again.
        activities.clear();
    }
}
