package com.zentazo.ig.auth;

import android.view.View;

/**
 * Submit button listener. It runs validation and the request through LoginAty.submit.
 */
class LoginAty$1 implements View.OnClickListener {

    final LoginAty activity;

    LoginAty$1(LoginAty activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.submit();
    }
}
