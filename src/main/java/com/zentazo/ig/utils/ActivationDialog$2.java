/*
 * Receives the activation result on the worker thread and posts ActivationDialog$3 to the UI
 * thread to show it.
 */
package com.zentazo.ig.utils;

import android.app.Activity;

class ActivationDialog$2 implements LicenseApiClient$Callback {
    final Activity activity;

    ActivationDialog$2(Activity activity) {
        this.activity = activity;
    }

    public void onResult(boolean ok, String message) {
        Activity activity = this.activity;
        if (activity == null) {
            return;
        }
        // The message is dropped; only the success flag reaches the toast.
        activity.runOnUiThread(new ActivationDialog$3(activity, ok));
    }
}
