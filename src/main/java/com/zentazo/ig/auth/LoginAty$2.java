package com.zentazo.ig.auth;

import android.view.View;

/**
 * Switch link listener. It flips the form between login and register modes.
 */
class LoginAty$2 implements View.OnClickListener {

    final LoginAty activity;

    LoginAty$2(LoginAty activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.toggleMode();
    }
}
