package com.zentazo.ig.utils;

import android.app.Activity;
import android.content.DialogInterface;

import com.zentazo.ig.auth.AuthGate;
import com.zentazo.ig.auth.WebViewAty;

class Paywall$3 implements DialogInterface.OnClickListener {
    final Activity activity;

    Paywall$3(Activity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;
        if (activity == null) {
            return;
        }
        try {
            String jwt = AuthGate.getJwtToken(activity);
            StringBuilder sb = new StringBuilder();
            sb.append("https://app.example/auth/bridge?redirect=/app-ig/account");
            if (jwt != null) {
                sb.append("&token=").append(jwt);
            }
            WebViewAty.open(activity, sb.toString(), "Planes Zentazo Pro");
        } catch (Throwable ignore) {
        }
    }
}
