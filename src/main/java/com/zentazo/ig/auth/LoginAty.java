/*
 * Required sign-in screen that switches between login and registration within one layout. Taps
 * reach submit() through SubmitListener, which checks the fields and starts AuthApiClient on a
 * worker thread. AuthCallback moves the reply onto the UI thread via AuthResultRunnable into
 * handleResponse. On success the session is stored through AuthGate, the user object goes to
 * MeApiClient, and MainActivity starts in a cleared task before this screen finishes. Failures map
 * the server's error code to a string-resource toast. isRegisterMode is the shared state that
 * applyMode renders and submit reads.
 */
package com.zentazo.ig.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentazo.ig.utils.MeApiClient;

import org.json.JSONObject;

import syvovex.autoresponderforig.MainActivity;

public class LoginAty extends Activity {

    EditText emailField;
    EditText passwordField;
    EditText nameField;
    Button submitBtn;
    TextView switchModeBtn;
    TextView subtitleTv;
    ProgressBar progressBar;

    /**
     * False means login mode. Call applyMode after every change so the visible fields and labels
     * match what submit() sends.
     */
    boolean isRegisterMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        String pkg = getPackageName();

        setContentView(res.getIdentifier("zentazo_login", "layout", pkg));

        nameField       = (EditText)    findViewById(res.getIdentifier("zentazo_login_name",        "id", pkg));
        emailField      = (EditText)    findViewById(res.getIdentifier("zentazo_login_email",       "id", pkg));
        passwordField   = (EditText)    findViewById(res.getIdentifier("zentazo_login_password",    "id", pkg));
        submitBtn       = (Button)      findViewById(res.getIdentifier("zentazo_login_submit",      "id", pkg));
        switchModeBtn   = (TextView)    findViewById(res.getIdentifier("zentazo_login_switch_mode", "id", pkg));
        subtitleTv      = (TextView)    findViewById(res.getIdentifier("zentazo_login_subtitle",    "id", pkg));
        progressBar     = (ProgressBar) findViewById(res.getIdentifier("zentazo_login_progress",    "id", pkg));

        submitBtn.setOnClickListener(new SubmitListener(this));

        switchModeBtn.setOnClickListener(new SwitchModeListener(this));

        // Needed once at startup so the name field is hidden and the labels fit the initial login
        // mode.
        applyMode();
    }

    public void applyMode() {
        Resources res = getResources();
        String pkg = getPackageName();
        if (isRegisterMode) {
            nameField.setVisibility(View.VISIBLE);
            // These string names must exist: a 0 id passed to setText throws
            // Resources.NotFoundException.
            submitBtn.setText(res.getIdentifier("zentazo_login_btn_register", "string", pkg));
            subtitleTv.setText(res.getIdentifier("zentazo_login_subtitle_register", "string", pkg));
            switchModeBtn.setText(res.getIdentifier("zentazo_login_switch_to_login", "string", pkg));
        } else {
            nameField.setVisibility(View.GONE);
            submitBtn.setText(res.getIdentifier("zentazo_login_btn_login", "string", pkg));
            subtitleTv.setText(res.getIdentifier("zentazo_login_subtitle_login", "string", pkg));
            switchModeBtn.setText(res.getIdentifier("zentazo_login_switch_to_register", "string", pkg));
        }
    }

    public void toggleMode() {
        isRegisterMode = !isRegisterMode;
        applyMode();
    }

    @Override
    public void onBackPressed() {
        // Iniciar sesión es obligatorio · el botón atrás no cierra la pantalla.
        // La activity se cierra en handleResponse() con finish() tras abrir
        // MainActivity.
        Toast.makeText(this, "Inicia sesión para continuar", Toast.LENGTH_SHORT).show();
    }

    /**
     * Disabling submit while a request is in flight keeps a second tap from starting a parallel
     * request; handleResponse re-enables it first thing.
     */
    public void setBusy(boolean busy) {
        if (busy) {
            progressBar.setVisibility(View.VISIBLE);
            submitBtn.setEnabled(false);
        } else {
            progressBar.setVisibility(View.GONE);
            submitBtn.setEnabled(true);
        }
    }

    public void toastByName(String resName) {
        Resources res = getResources();
        int id = res.getIdentifier(resName, "string", getPackageName());
        // A missing string name yields 0, and the toast is skipped instead of throwing.
        if (id == 0) return;
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    public void submit() {
        String email = emailField.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces count toward the 6-character
        // minimum and are sent as typed.
        String password = passwordField.getText().toString();
        String name = nameField.getText().toString().trim();

        // The name is required only in register mode; in login mode it is read but not sent.
        if (email.isEmpty() || password.isEmpty()
                || (isRegisterMode && name.isEmpty())) {
            toastByName("zentazo_login_err_empty");
            return;
        }
        if (password.length() < 6) {
            toastByName("zentazo_login_err_password_short");
            return;
        }

        setBusy(true);

        // The email is captured now and carried through the callback, so the stored session uses
        // what was submitted, not the field's later contents.
        AuthCallback callback = new AuthCallback(this, email);

        if (isRegisterMode) {
            AuthApiClient.registerAsync(email, password, name, callback);
        } else {
            AuthApiClient.loginAsync(email, password, callback);
        }
    }

    public void handleResponse(boolean success, String responseBody, String email) {
        setBusy(false);
        if (responseBody == null) {
            toastByName("zentazo_login_err_network");
            return;
        }
        try {
            JSONObject json = new JSONObject(responseBody);
            if (success) {
                // A missing access_token is stored as "", which AuthGate.isLoggedIn treats as
                // signed out because it needs more than 10 characters.
                String token = json.optString("access_token", "");
                JSONObject user = json.optJSONObject("user");
                String name = user != null ? user.optString("name", "") : "";
                // Without a user object, the name falls back to "" and the id to 0.
                int userId = user != null ? user.optInt("id", 0) : 0;
                AuthGate.saveSession(this, token, email, name, userId);
                MeApiClient.syncFromUserJson(this, user);
                toastByName("zentazo_login_success");

                Intent intent = new Intent(this, MainActivity.class);
                // Clearing the task keeps this login screen from being left behind MainActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }
            String err = json.optString("error", "generic");
            // For example, {"success":false,"error":"validation_failed","fields":{"email":...}}
            // shows the email-taken message. validation_failed without an email field, unknown
            // codes and unparseable bodies all show the generic message.
            if ("invalid_credentials".equals(err)) {
                toastByName("zentazo_login_err_invalid_credentials");
            } else if ("validation_failed".equals(err)) {
                JSONObject fields = json.optJSONObject("fields");
                if (fields != null && fields.has("email")) {
                    toastByName("zentazo_login_err_email_taken");
                } else {
                    toastByName("zentazo_login_err_generic");
                }
            } else if ("network".equals(err)) {
                toastByName("zentazo_login_err_network");
            } else {
                toastByName("zentazo_login_err_generic");
            }
        } catch (Exception e) {
            toastByName("zentazo_login_err_generic");
        }
    }

    static class SubmitListener implements View.OnClickListener {

        final LoginAty activity;

        SubmitListener(LoginAty activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.submit();
        }
    }

    static class SwitchModeListener implements View.OnClickListener {

        final LoginAty activity;

        SwitchModeListener(LoginAty activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.toggleMode();
        }
    }

    /**
     * Runs on AuthApiClient's worker thread, so it touches no views and only posts an
     * AuthResultRunnable to the UI thread.
     */
    static class AuthCallback implements AuthApiClient.Callback {

        final LoginAty activity;
        final String email;

        AuthCallback(LoginAty activity, String email) {
            this.activity = activity;
            this.email = email;
        }

        @Override
        public void onResult(boolean success, String responseBody) {
            activity.runOnUiThread(new AuthResultRunnable(this, success, responseBody, email));
        }
    }

    /**
     * Carries one result into handleResponse on the UI thread, together with the email captured by
     * the AuthCallback that created it.
     */
    static class AuthResultRunnable implements Runnable {

        final AuthCallback callback;
        final boolean success;
        final String responseBody;
        final String email;

        AuthResultRunnable(AuthCallback callback, boolean success, String responseBody, String email) {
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
}
