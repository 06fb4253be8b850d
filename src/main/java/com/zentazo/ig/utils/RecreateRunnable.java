/*
 * MeApiClient posts this to the UI thread to recreate an activity when pro status changes; any
 * exception from recreate is ignored.
 */
package com.zentazo.ig.utils;

import android.app.Activity;

public class RecreateRunnable implements Runnable {
    public final Activity activity;

    public RecreateRunnable(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        if (activity == null) {
            return;
        }
        try {
            activity.recreate();
        } catch (Exception ignore) {
        }
    }
}
