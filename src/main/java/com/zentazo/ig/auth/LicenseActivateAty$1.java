/*
 * Click handler that forwards a button press to submit() on the given LicenseActivateAty.
 */
package com.zentazo.ig.auth;

import android.view.View;

class LicenseActivateAty$1 implements View.OnClickListener {

    final LicenseActivateAty activity;

    LicenseActivateAty$1(LicenseActivateAty activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.submit();
    }
}
