/*
 * Opens the account page in WebViewAty, appending the stored JWT as a token query parameter when
 * one exists; a null Context does nothing.
 */
package com.zentazo.ig.auth;

import android.content.Context;

public class AccountHelper {

    private static final String ACCOUNT_URL = "https://app.service-host.example/auth/bridge?redirect=/app-ig/account";

    public static void openAccount(Context c) {
        if (c == null) return;
        String token = AuthGate.getJwtToken(c);
        StringBuilder url = new StringBuilder(ACCOUNT_URL);
        if (token != null) {
            url.append("&token=").append(token);
        }
        WebViewAty.open(c, url.toString(), "Mi cuenta");
    }
}
