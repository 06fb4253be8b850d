/*
 * Fetches the logged-in user's profile on a background thread using the stored token, and copies
 * its pro status and first license key into LicenseGate. After a successful sync, an Activity
 * context is refreshed on the UI thread: it is recreated when pro status changed, and
 * NavHeaderHelper.populate runs otherwise. All failures are swallowed and leave stored state
 * unchanged.
 */
package com.zentazo.ig.utils;

import android.app.Activity;
import android.content.Context;

import com.zentazo.ig.auth.AuthGate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeApiClient extends Thread {
    public static final String URL = "https://app.example/api/yam-auth/me";

    private final Context ctx;

    public MeApiClient(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * The context is kept as given, not converted to the application context, because run checks
     * whether it is an Activity in order to refresh it.
     */
    public static void refreshAsync(Context ctx) {
        if (ctx == null) {
            return;
        }
        if (!AuthGate.isLoggedIn(ctx)) {
            return;
        }
        try {
            new MeApiClient(ctx).start();
        } catch (Exception ignore) {
        }
    }

    /**
     * Pro status is always written, so a user object without pro_active turns pro off. The key is
     * replaced only when pro is on and the first license_keys entry has a non-empty license_key.
     */
    public static void syncFromUserJson(Context ctx, JSONObject user) {
        if (ctx == null) {
            return;
        }
        if (user == null) {
            return;
        }
        try {
            boolean proActive = user.optBoolean("pro_active", false);
            LicenseGate.setProActive(ctx, proActive);
            if (proActive) {
                JSONArray keys = user.optJSONArray("license_keys");
                if (keys != null) {
                    if (keys.length() > 0) {
                        JSONObject k0 = keys.optJSONObject(0);
                        if (k0 != null) {
                            String licenseKey = k0.optString("license_key", "");
                            if (licenseKey != null && licenseKey.length() > 0) {
                                LicenseGate.setLicenseKey(ctx, licenseKey);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    public void run() {
        String token = AuthGate.getJwtToken(ctx);
        if (token == null) {
            return;
        }
        // Tokens of 10 characters or fewer are treated as absent, and no request is made.
        if (token.length() <= 10) {
            return;
        }

        HttpURLConnection conn = null;
        try {
            URL u = new URL(ServerUrl.of(URL));
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "ZentazoIG/1.0.0");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);

            // Only a 200 reply with success set to true and a user object is used; all other
            // replies are ignored.
            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream stream = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = stream.read(buf)) > 0) {
                    baos.write(buf, 0, n);
                }
                String raw = baos.toString("UTF-8");

                JSONObject outer = new JSONObject(raw);
                boolean success = outer.optBoolean("success", false);
                if (success) {
                    JSONObject user = outer.optJSONObject("user");
                    if (user != null) {
                        Context c = ctx;
                        // Reading isProActive before and after the sync shows whether it changed;
                        // the first such call in the process may also start LicenseGate's verify.
                        boolean before = LicenseGate.isProActive(c);
                        syncFromUserJson(c, user);
                        boolean after = LicenseGate.isProActive(c);

                        // A context that is not an Activity is updated in storage only.
                        if (c instanceof Activity) {
                            Activity a = (Activity) c;
                            if (before != after) {
                                a.runOnUiThread(new RecreateRunnable(a));
                            } else {
                                a.runOnUiThread(new RepopulateRunnable(a));
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        } finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception ignore) {
            }
        }
    }
}
