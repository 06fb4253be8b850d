/*
 * Holds the pro status, the license key and a device id in one private preferences file, which
 * DailyCounter, LicenseApiClient and MeApiClient also use. The first isProActive call in the
 * process triggers init. init turns pro off when no key is stored, or else starts a background
 * verify that may change the flag later.
 */
package com.zentazo.ig.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class LicenseGate {
    public static final String PREFS_NAME = "zentazo_pro_prefs";
    public static final String KEY_PRO_ACTIVE = "pro_active";
    public static final String KEY_LICENSE_KEY = "license_key";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_LAST_VERIFIED = "last_verified_ts";

    /**
     * Set before init runs, so isProActive triggers init at most once per process.
     */
    private static boolean initFired = false;

    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isProActive(Context ctx) {
        if (ctx == null) {
            return false;
        }
        if (!initFired) {
            initFired = true;
            init(ctx);
        }
        SharedPreferences p = getPrefs(ctx);
        // The stored value is read right away; a verify started by init changes it only after the
        // server replies.
        boolean active = p.getBoolean(KEY_PRO_ACTIVE, false);
        return active;
    }

    public static String getDeviceId(Context ctx) {
        if (ctx == null) {
            return null;
        }
        SharedPreferences p = getPrefs(ctx);
        String id = p.getString(KEY_DEVICE_ID, null);
        // The id is a random UUID made on first use and kept until clearLicense wipes the file.
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    public static String getLicenseKey(Context ctx) {
        if (ctx == null) {
            return null;
        }
        SharedPreferences p = getPrefs(ctx);
        String key = p.getString(KEY_LICENSE_KEY, null);
        return key;
    }

    public static void setProActive(Context ctx, boolean active) {
        if (ctx == null) {
            return;
        }
        // Every status write also stamps last_verified_ts with the current time.
        getPrefs(ctx)
                .edit()
                .putBoolean(KEY_PRO_ACTIVE, active)
                .putLong(KEY_LAST_VERIFIED, System.currentTimeMillis())
                .apply();
    }

    public static void setLicenseKey(Context ctx, String key) {
        if (ctx == null) {
            return;
        }
        getPrefs(ctx).edit().putString(KEY_LICENSE_KEY, key).apply();
    }

    public static void clearLicense(Context ctx) {
        if (ctx == null) {
            return;
        }
        // Clears the whole file, including the device id and any DailyCounter entries, so a new id
        // is generated next time.
        getPrefs(ctx).edit().clear().apply();
    }

    public static void init(Context ctx) {
        if (ctx == null) {
            return;
        }
        String key = getLicenseKey(ctx);
        if (key == null) {
            setProActive(ctx, false);
            return;
        }
        if (key.length() == 0) {
            setProActive(ctx, false);
            return;
        }
        LicenseApiClient.verifyAsync(ctx, key);
    }
}
