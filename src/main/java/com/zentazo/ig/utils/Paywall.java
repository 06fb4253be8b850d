/*
 * Shows an upgrade prompt whose body text is chosen by resource name. It first tries a custom
 * dialog layout found by name at runtime and wires up its upgrade and cancel buttons. When the
 * layout is missing or building it throws, it falls back to a standard AlertDialog built from
 * string resources. Both upgrade paths open the account page in WebViewAty and append the stored
 * JWT to the URL when one exists.
 */
package com.zentazo.ig.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.zentazo.ig.auth.AuthGate;
import com.zentazo.ig.auth.WebViewAty;

public class Paywall {
    public static void show(final Activity activity, String bodyResName) {
        if (activity == null) {
            return;
        }
        try {
            Resources res = activity.getResources();
            String pkg = activity.getPackageName();
            // getIdentifier returns 0 when the resource is missing, which sends control to
            // showFallback below.
            int layoutId = res.getIdentifier("yambo_paywall_dialog", "layout", pkg);
            if (layoutId != 0) {
                View view = LayoutInflater.from(activity).inflate(layoutId, null);
                final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
                Window w = dialog.getWindow();
                if (w != null) {
                    // A transparent window background means only the inflated layout's own
                    // background shows.
                    w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                int bodyId = res.getIdentifier("yambo_paywall_body", "id", pkg);
                if (bodyId != 0) {
                    View v = view.findViewById(bodyId);
                    if (v != null) {
                        // The cast assumes the body view is a TextView; a ClassCastException here
                        // lands in the catch and shows the fallback.
                        TextView tv = (TextView) v;
                        int strId = 0;
                        // A null or unknown body name falls back to the rules text; if that is
                        // missing too, the layout's own text stays.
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
                        b1.setOnClickListener(new UpgradeClickListener(activity, dialog));
                    }
                }

                int cId = res.getIdentifier("yambo_paywall_btn_cancel", "id", pkg);
                if (cId != 0) {
                    View b2 = view.findViewById(cId);
                    if (b2 != null) {
                        b2.setOnClickListener(new CancelClickListener(dialog));
                    }
                }

                // Returning here skips the fallback. An exception anywhere above shows the
                // fallback instead, even if part of the custom dialog was already built.
                dialog.show();
                return;
            }
        } catch (Throwable ignore) {
            showFallback(activity, bodyResName);
            return;
        }
        showFallback(activity, bodyResName);
    }

    /**
     * Uses the same body lookup as the custom dialog; the cancel button has a null listener, so it
     * only dismisses.
     */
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
                .setPositiveButton(upg, new FallbackUpgradeListener(activity))
                .setNegativeButton(can, null)
                .show();
    }

    /**
     * Handles the custom dialog's upgrade button. It tries WebViewAty first, then any app that can
     * view the URL, then a toast pointing to the pricing page, and finally dismisses the dialog.
     */
    static class UpgradeClickListener implements View.OnClickListener {
        final Activity activity;
        final Dialog dialog;

        UpgradeClickListener(Activity activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        public void onClick(View v) {
            final Activity act = this.activity;
            if (act == null) {
                return;
            }
            try {
                // Each UI call is wrapped separately so that a failure in one step does not stop
                // the next.
                Toast.makeText(act, "Abriendo planes…", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignore) {
            }
            String jwt = AuthGate.getJwtToken(act);
            StringBuilder sb = new StringBuilder();
            sb.append("https://app.example/auth/bridge?redirect=/app-ig/account");
            // With no token, the URL carries only the redirect parameter.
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
            // The dialog is dismissed whichever way the page was opened, and also if none of them
            // worked.
            if (this.dialog != null) {
                try {
                    this.dialog.dismiss();
                } catch (Throwable ignore3) {
                }
            }
        }
    }

    /**
     * Dismisses the custom dialog; errors from dismiss are ignored.
     */
    static class CancelClickListener implements View.OnClickListener {
        final Dialog dialog;

        CancelClickListener(Dialog dialog) {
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

    /**
     * Upgrade button of the fallback dialog. Unlike UpgradeClickListener, it tries only WebViewAty
     * and fails silently, and the standard dialog button closes the dialog by itself.
     */
    static class FallbackUpgradeListener implements DialogInterface.OnClickListener {
        final Activity activity;

        FallbackUpgradeListener(Activity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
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
}
