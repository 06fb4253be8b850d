/*
 * Runs on the UI thread and shows a long toast saying whether activation succeeded or failed.
 */
package com.zentazo.ig.utils;

import android.app.Activity;
import android.widget.Toast;

class ActivationDialog$3 implements Runnable {
    final Activity activity;
    final boolean success;

    ActivationDialog$3(Activity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    public void run() {
        Activity activity = this.activity;
        if (activity == null) {
            return;
        }
        boolean e = this.success;
        String stringValue = e ? "zentazo_activation_success" : "zentazo_activation_failed_invalid";
        // The string is looked up by name at runtime; getIdentifier returns 0 when no such
        // resource exists, and then nothing is shown.
        int resId = activity.getResources().getIdentifier(stringValue, "string", activity.getPackageName());
        if (resId == 0) {
            return;
        }
        Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
    }
}
