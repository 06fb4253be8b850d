/*
 * Activation callback that moves the result onto the UI thread by posting LicenseActivateAty$3$1
 * through runOnUiThread, because handleResult changes views.
 */
package com.zentazo.ig.auth;

import com.zentazo.ig.utils.LicenseApiClient$Callback;

class LicenseActivateAty$3 implements LicenseApiClient$Callback {

    final LicenseActivateAty activity;

    LicenseActivateAty$3(LicenseActivateAty activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean ok, String reason) {
        activity.runOnUiThread(new LicenseActivateAty$3$1(this, ok, reason));
    }
}
