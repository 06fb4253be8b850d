package com.zentazo.ig.auth;

/**
 * Auth callback. AuthApiClient calls onResult on its request thread, so this posts the result to
 * the UI thread.
 */
class LoginAty$3 implements AuthApiClient$Callback {

    final LoginAty activity;
    final String email;

    LoginAty$3(LoginAty activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void onResult(boolean success, String responseBody) {
        activity.runOnUiThread(new LoginAty$3$1(this, success, responseBody, email));
    }
}
