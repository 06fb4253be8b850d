package com.zentazo.ig.utils;

import android.app.Dialog;
import android.view.View;

class Paywall$2 implements View.OnClickListener {
    final Dialog dialog;

    Paywall$2(Dialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        if (this.dialog != null) {
            try {
                this.dialog.dismiss();
            } catch (Throwable ignore) {
            }
        }
    }
}
