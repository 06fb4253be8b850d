/*
 * Click handler that closes the given LicenseActivateAty by calling finish(); it is used for the
 * cancel button.
 */
package com.zentazo.ig.auth;

import android.view.View;

class LicenseActivateAty$2 implements View.OnClickListener {

    final LicenseActivateAty activity;

    LicenseActivateAty$2(LicenseActivateAty activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
