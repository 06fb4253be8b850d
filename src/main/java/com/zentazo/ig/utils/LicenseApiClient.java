/*
 * Talks to the license server on background threads. Each static async helper builds one client
 * for an action (activate, verify or heartbeat) and starts it; run builds the JSON body, post
 * sends it, and the reply updates LicenseGate's stored state and the optional callback. The
 * callback runs on the worker thread, so callers must switch to the UI thread themselves.
 */
package com.zentazo.ig.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LicenseApiClient extends Thread {
    public static final String BASE_URL = "https://app.example/api/license";
    public static final String ACTION_ACTIVATE = "activate";
    public static final String ACTION_VERIFY = "verify";
    public static final String ACTION_HEARTBEAT = "heartbeat";

    private final Context ctx;
    private final String action;
    private final String licenseKey;
    private final LicenseApiClient$Callback callback;

    public LicenseApiClient(Context ctx, String action, String licenseKey, LicenseApiClient$Callback callback) {
        this.ctx = ctx;
        this.action = action;
        this.licenseKey = licenseKey;
        this.callback = callback;
    }

    /**
     * A null context or key reports invalid_args synchronously on the caller's thread, and no
     * thread is started.
     */
    public static void activateAsync(Context ctx, String licenseKey, LicenseApiClient$Callback callback) {
        if (ctx == null) {
            if (callback != null) {
                callback.onResult(false, "invalid_args");
                return;
            }
            return;
        }
        if (licenseKey == null) {
            if (callback != null) {
                callback.onResult(false, "invalid_args");
                return;
            }
            return;
        }
        // The application context is stored rather than the caller's context, so the thread holds
        // no reference to an activity.
        new LicenseApiClient(ctx.getApplicationContext(), ACTION_ACTIVATE, licenseKey, callback).start();
    }

    /**
     * Re-sends the stored key with this device's id; it does nothing if no key has been saved or
     * the key is empty.
     */
    public static void heartbeatAsync(Context ctx) {
        if (ctx == null) {
            return;
        }
        String sLicenseKey = LicenseGate.getLicenseKey(ctx);
        if (sLicenseKey == null) {
            return;
        }
        if (sLicenseKey.length() == 0) {
            return;
        }
        new LicenseApiClient(ctx.getApplicationContext(), ACTION_HEARTBEAT, sLicenseKey, null).start();
    }

    /**
     * Returns the parsed JSON reply for any HTTP status, reading the error stream for non-2xx
     * codes. It returns null on any failure, including a body that is not a JSON object.
     */
    private static JSONObject post(String url, JSONObject body) {
        HttpURLConnection conn;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
        } catch (Exception e) {
            return null;
        }

        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "ZentazoIG/1.0.0");
            // Connecting may take 10 s and each read 15 s before a timeout exception turns the
            // result into null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);

            byte[] payload = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(payload);
            os.flush();

            int status = conn.getResponseCode();
            InputStream stream;
            if (status >= 200 && status < 300) {
                stream = conn.getInputStream();
            } else {
                stream = conn.getErrorStream();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = stream.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
            String raw = baos.toString("UTF-8");
            JSONObject result = new JSONObject(raw);
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception ignore) {
            }
        }
    }

    public static void verifyAsync(Context ctx, String licenseKey) {
        if (ctx == null) {
            return;
        }
        if (licenseKey == null) {
            return;
        }
        new LicenseApiClient(ctx.getApplicationContext(), ACTION_VERIFY, licenseKey, null).start();
    }

    public void run() {
        try {
            JSONObject body = new JSONObject();
            body.put("license_key", licenseKey);
            // Activate and heartbeat include the device id that LicenseGate.getDeviceId creates
            // once; verify sends only the key.
            if (ACTION_ACTIVATE.equals(action)) {
                body.put("device_id", LicenseGate.getDeviceId(ctx));
            } else if (ACTION_HEARTBEAT.equals(action)) {
                body.put("device_id", LicenseGate.getDeviceId(ctx));
            }

            // A null reply means the request or the parsing failed, and it is reported as network.
            JSONObject res = post(ServerUrl.of(BASE_URL + "/" + action), body);
            if (res == null) {
                if (callback != null) {
                    callback.onResult(false, "network");
                    return;
                }
                return;
            }
            // Missing fields default to false and an empty reason, so an unexpected reply counts
            // as a failure.
            boolean valid = res.optBoolean("valid", false);
            boolean proActive = res.optBoolean("pro_active", false);
            String reason = res.optString("reason", "");

            Context c = ctx;
            if (valid) {
                if (proActive) {
                    LicenseGate.setProActive(c, true);
                    // Only activation saves the key, so later verify and heartbeat calls read it
                    // from LicenseGate.
                    if (ACTION_ACTIVATE.equals(action)) {
                        LicenseGate.setLicenseKey(c, licenseKey);
                    }
                    if (callback != null) {
                        callback.onResult(true, "ok");
                        return;
                    }
                    return;
                }
            }
            // A verify whose reply lacks both flags set to true turns pro off. Failed activate and
            // heartbeat calls leave the stored state as it was.
            if (ACTION_VERIFY.equals(action)) {
                LicenseGate.setProActive(c, false);
            }
            if (callback != null) {
                callback.onResult(false, reason);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(false, "error");
            }
        }
    }
}
