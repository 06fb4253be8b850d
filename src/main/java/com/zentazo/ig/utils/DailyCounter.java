/*
 * Keeps per-key counters in the license preferences that start over each day. peek moves the
 * stored day forward and zeroes the count when the day has changed, and incrementAndGet builds on
 * peek, so the first increment of a new day returns 1.
 */
package com.zentazo.ig.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DailyCounter {
    public static int incrementAndGet(Context ctx, String skey) {
        if (ctx == null) {
            return 0;
        }
        if (skey == null) {
            return 0;
        }
        // Calling peek first resets a stale count from an earlier day to 0 before adding.
        int today = peek(ctx, skey);
        int newCount = today + 1;
        String sCountKey = skey + "_count";
        LicenseGate.getPrefs(ctx).edit().putInt(sCountKey, newCount).apply();
        return newCount;
    }

    public static int peek(Context ctx, String skey) {
        if (ctx == null) {
            return 0;
        }
        if (skey == null) {
            return 0;
        }
        SharedPreferences p = LicenseGate.getPrefs(ctx);
        String sDayKey = skey + "_day";
        String sCountKey = skey + "_count";
        int storedDay = p.getInt(sDayKey, 0);
        // Days since the epoch; the counter restarts when the day changes.
        int todayDay = (int) (System.currentTimeMillis() / 86400000L);
        if (storedDay != todayDay) {
            p.edit().putInt(sDayKey, todayDay).putInt(sCountKey, 0).apply();
            return 0;
        }
        int count = p.getInt(sCountKey, 0);
        return count;
    }

    public static void reset(Context ctx, String skey) {
        if (ctx == null) {
            return;
        }
        if (skey == null) {
            return;
        }
        // Only the count is cleared; the stored day is kept.
        String sCountKey = skey + "_count";
        LicenseGate.getPrefs(ctx).edit().putInt(sCountKey, 0).apply();
    }
}
