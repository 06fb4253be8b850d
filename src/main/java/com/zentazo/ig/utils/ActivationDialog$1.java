/*
 * Click handler for the activation dialog's button: it reads the key typed into the text field and
 * starts an asynchronous license activation, whose result goes to ActivationDialog$2.
 */
package com.zentazo.ig.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

class ActivationDialog$1 implements DialogInterface.OnClickListener {
    final Activity activity;
    final EditText editText;

    ActivationDialog$1(Activity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    public void onClick(DialogInterface dialog, int which) {
        EditText editText = this.editText;
        Activity activity = this.activity;
        if (editText == null) {
            return;
        }
        // Whitespace is trimmed, so a key of only spaces counts as empty and no request is sent.
        String key = editText.getText().toString().trim();
        if (key.length() == 0) {
            return;
        }
        LicenseApiClient.activateAsync(activity, key, new ActivationDialog$2(activity));
    }
}
