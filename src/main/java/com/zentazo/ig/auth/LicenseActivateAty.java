/*
 * Screen where the user enters a license key and submits it for activation. onCreate resolves the
 * layout and view ids by name at runtime and wires the submit and cancel buttons. submit() checks
 * the key, shows progress and calls LicenseApiClient.activateAsync. The result comes back through
 * LicenseActivateAty$3 on the UI thread into handleResult, which restores the controls and then
 * either finishes or shows the error.
 */
package com.zentazo.ig.auth;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zentazo.ig.utils.LicenseApiClient;

public class LicenseActivateAty extends Activity {

    EditText keyField;
    Button submitBtn;
    Button cancelBtn;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        String pkg = getPackageName();

        // getIdentifier returns 0 for a missing name, so a renamed layout or id fails at runtime
        // here or as a null view, not at compile time.
        setContentView(res.getIdentifier("zentazo_license_activate", "layout", pkg));

        keyField    = (EditText) findViewById(res.getIdentifier("zentazo_login_email",       "id", pkg));
        submitBtn   = (Button)   findViewById(res.getIdentifier("zentazo_login_submit",      "id", pkg));
        cancelBtn   = (Button)   findViewById(res.getIdentifier("zentazo_login_switch_mode", "id", pkg));
        progressBar = (ProgressBar) findViewById(res.getIdentifier("zentazo_login_progress",  "id", pkg));

        submitBtn.setOnClickListener(new LicenseActivateAty$1(this));
        cancelBtn.setOnClickListener(new LicenseActivateAty$2(this));
    }

    public void submit() {
        String key = keyField.getText().toString().trim();
        // Keys shorter than 10 characters after trimming are rejected locally. For example,
        // "ABC-123" (7 characters) shows a toast and sends no request.
        if (key.length() < 10) {
            Toast.makeText(this, "License key inválida", Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        submitBtn.setEnabled(false);
        LicenseApiClient.activateAsync(this, key, new LicenseActivateAty$3(this));
    }

    public void handleResult(boolean ok, String reason) {
        progressBar.setVisibility(View.GONE);
        submitBtn.setEnabled(true);
        if (ok) {
            Toast.makeText(this, "Zentazo Pro activado", Toast.LENGTH_LONG).show();
            finish();
        } else {
            // A null reason is shown as "desconocido", and the screen stays open so the user can
            // retry.
            String msg = reason != null ? reason : "desconocido";
            Toast.makeText(this, "Error: " + msg, Toast.LENGTH_LONG).show();
        }
    }
}
