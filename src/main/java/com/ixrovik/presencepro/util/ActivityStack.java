/*
 * Keeps a process-wide list of open activities. push appends, finishAll calls finish on each one
 * and empties the list, and destroy drops the instance so the next getInstance builds a fresh,
 * empty one.
 */
package com.ixrovik.presencepro.util;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Class to hold activities when user logs out and to clear all.
 */
public class ActivityStack {

    private static ActivityStack instance	= null;
    private ArrayList<Activity> activities = null;

    private ActivityStack() {
        activities = new ArrayList<Activity>();
    }

    public static ActivityStack getInstance() {
        synchronized (ActivityStack.class) {
            if (instance == null)
                instance = new ActivityStack();
            return instance;
        }
    }

    /**
     * A reference kept from before destroy points at an instance whose list is null.
     */
    public static void destroy() {
        if (instance != null) {
            instance.activities.clear();
            instance.activities = null;
            instance = null;
        }
    }

    public void push(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        // push allows duplicates, and this removes only the first occurrence.
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    public void finishAll() {
        if (instance.activities != null) {
            for (Activity currentActivity : instance.activities) {
                currentActivity.finish();
            }
            instance.activities.clear();
        }
    }
}
