/*
 * Fills the navigation header with the signed-in user's display name, email and plan, and handles
 * logout. populate() looks up each view by resource name and skips any that are missing. It reads
 * the name and email stored by AuthGate and asks LicenseGate for the plan label. Any error is
 * swallowed, so a broken header does not reach the caller. logout() wipes the AuthGate store and
 * restarts at LoginAty in a fresh task.
 */
package com.zentazo.ig.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.zentazo.ig.utils.LicenseGate;

public class NavHeaderHelper {

    public static void populate(Activity a) {
        if (a == null) return;
        try {
            Resources res = a.getResources();
            String pkg = a.getPackageName();

            int nameId = res.getIdentifier("zentazo_nav_user_name", "id", pkg);
            int subId  = res.getIdentifier("nav_header_main_subtitle", "id", pkg);
            int statId = res.getIdentifier("zentazo_nav_user_status", "id", pkg);

            View nameTv = nameId != 0 ? a.findViewById(nameId) : null;
            View subTv  = subId  != 0 ? a.findViewById(subId)  : null;
            View statTv = statId != 0 ? a.findViewById(statId) : null;

            SharedPreferences prefs = AuthGate.getPrefs(a);
            String name  = prefs.getString(AuthGate.KEY_USER_NAME, "");
            String email = prefs.getString(AuthGate.KEY_USER_EMAIL, "");
            // A stored literal "null" string is treated as no email.
            if (email != null && "null".equals(email)) email = "";

            if (nameTv != null) {
                TextView tv = (TextView) nameTv;
                if (name != null && !name.isEmpty() && !"null".equals(name)) {
                    tv.setText(name);
                } else if (email != null && !email.isEmpty()) {
                    int at = email.indexOf('@');
                    tv.setText(at > 0 ? email.substring(0, at) : email);
                } else {
                    tv.setText("Zentazo");
                }
            }

            if (subTv != null) {
                TextView tv = (TextView) subTv;
                tv.setVisibility(View.VISIBLE);
                tv.setText(email == null ? "" : email);
            }

            if (statTv != null) {
                TextView tv = (TextView) statTv;
                boolean pro = LicenseGate.isProActive(a);
                tv.setText(pro ? "★ Zentazo Pro" : "Plan Free");
            }
        } catch (Throwable ignored) {}
    }

    public static void logout(Activity a) {
        if (a == null) return;
        // Clears every key in the auth preferences, not just the token, before switching screens.
        AuthGate.clearSession(a);
        Intent intent = new Intent(a, LoginAty.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a.startActivity(intent);
        a.finish();
    }
}
