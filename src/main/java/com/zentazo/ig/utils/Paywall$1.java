package com.zentazo.ig.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.zentazo.ig.auth.AuthGate;
import com.zentazo.ig.auth.WebViewAty;

class Paywall$1 implements View.OnClickListener {
    final Activity activity;
    final Dialog dialog;

    Paywall$1(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        final Activity act = this.activity;
        if (act == null) {
            return;
        }
        try {
            Toast.makeText(act, "Abriendo planes…", Toast.LENGTH_SHORT).show();
        } catch (Throwable ignore) {
        }
        String jwt = AuthGate.getJwtToken(act);
        StringBuilder sb = new StringBuilder();
        sb.append("https://app.example/auth/bridge?redirect=/app-ig/account");
        if (jwt != null) {
            sb.append("&token=").append(jwt);
        }
        String url = sb.toString();
        try {
            WebViewAty.open(act, url, "Planes Zentazo Pro");
        } catch (Throwable t) {
            try {
                Intent vi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(vi);
            } catch (Throwable t2) {
                try {
                    Toast.makeText(act, "No se pudo abrir el navegador. Visita app.example/pricing", Toast.LENGTH_LONG).show();
                } catch (Throwable ignore2) {
                }
            }
        }
        if (this.dialog != null) {
            try {
                this.dialog.dismiss();
            } catch (Throwable ignore3) {
            }
        }
    }
}
