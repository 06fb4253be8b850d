/*
 * MeApiClient posts this to the UI thread when pro status is unchanged, to run
 * NavHeaderHelper.populate on the activity.
 */
package com.zentazo.ig.utils;

import android.app.Activity;

import com.zentazo.ig.auth.NavHeaderHelper;

public class RepopulateRunnable implements Runnable {
    public final Activity activity;

    public RepopulateRunnable(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        if (activity == null) {
            return;
        }
        NavHeaderHelper.populate(activity);
    }
}
