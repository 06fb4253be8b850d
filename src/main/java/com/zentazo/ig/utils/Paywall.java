package com.zentazo.ig.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class Paywall {
    public static void show(final Activity activity, String bodyResName) {
        if (activity == null) {
            return;
        }
        try {
            Resources res = activity.getResources();
            String pkg = activity.getPackageName();
            int layoutId = res.getIdentifier("yambo_paywall_dialog", "layout", pkg);
            if (layoutId != 0) {
                View view = LayoutInflater.from(activity).inflate(layoutId, null);
                final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
                Window w = dialog.getWindow();
                if (w != null) {
                    w.setBackgroundDrawable(new ColorDrawable(0));
                }

                int bodyId = res.getIdentifier("yambo_paywall_body", "id", pkg);
                if (bodyId != 0) {
                    View v = view.findViewById(bodyId);
                    if (v != null) {
                        TextView tv = (TextView) v;
                        int strId = 0;
                        if (bodyResName != null) {
                            strId = res.getIdentifier(bodyResName, "string", pkg);
                        }
                        if (strId == 0) {
                            strId = res.getIdentifier("zentazo_paywall_body_rules", "string", pkg);
                        }
                        if (strId != 0) {
                            tv.setText(strId);
                        }
                    }
                }

                int upId = res.getIdentifier("yambo_paywall_btn_upgrade", "id", pkg);
                if (upId != 0) {
                    View b1 = view.findViewById(upId);
                    if (b1 != null) {
                        b1.setOnClickListener(new Paywall$1(activity, dialog));
                    }
                }

                int cId = res.getIdentifier("yambo_paywall_btn_cancel", "id", pkg);
                if (cId != 0) {
                    View b2 = view.findViewById(cId);
                    if (b2 != null) {
                        b2.setOnClickListener(new Paywall$2(dialog));
                    }
                }

                dialog.show();
                return;
            }
        } catch (Throwable ignore) {
            showFallback(activity, bodyResName);
            return;
        }
        showFallback(activity, bodyResName);
    }

    private static void showFallback(final Activity activity, String bodyResName) {
        Resources res = activity.getResources();
        String pkg = activity.getPackageName();
        int titleId = res.getIdentifier("zentazo_paywall_title", "string", pkg);
        int strId = 0;
        if (bodyResName != null) {
            strId = res.getIdentifier(bodyResName, "string", pkg);
        }
        if (strId == 0) {
            strId = res.getIdentifier("zentazo_paywall_body_rules", "string", pkg);
        }
        int upg = res.getIdentifier("zentazo_paywall_btn_upgrade", "string", pkg);
        int can = res.getIdentifier("zentazo_paywall_btn_cancel", "string", pkg);
        new AlertDialog.Builder(activity).setTitle(titleId).setMessage(strId)
                .setPositiveButton(upg, new Paywall$3(activity))
                .setNegativeButton(can, null)
                .show();
    }
}
