package com.zentazo.ig.auth;

/**
 * Delivers the auth result on the UI thread. The email is the value typed when submit was pressed.
 */
class LoginAty$3$1 implements Runnable {

    final LoginAty$3 callback;
    final boolean success;
    final String responseBody;
    final String email;

    LoginAty$3$1(LoginAty$3 callback, boolean success, String responseBody, String email) {
        this.callback = callback;
        this.success = success;
        this.responseBody = responseBody;
        this.email = email;
    }

    @Override
    public void run() {
        callback.activity.handleResponse(success, responseBody, email);
    }
}
