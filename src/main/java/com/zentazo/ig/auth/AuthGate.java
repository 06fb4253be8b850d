package com.zentazo.ig.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Static accessors for the session, which is stored in a private SharedPreferences file.
 */
public class AuthGate {

    public static final String PREFS_NAME   = "zentazo_auth_prefs";
    public static final String KEY_JWT_TOKEN = "jwt_token";
    public static final String KEY_USER_EMAIL = "user_email";
    public static final String KEY_USER_NAME  = "user_name";
    public static final String KEY_USER_ID    = "user_id";
    public static final String KEY_LOGIN_TS   = "login_ts";

    /**
     * Returns the SharedPreferences instance for the auth store.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns true when a stored JWT token exists and is longer than 10 characters.
     */
    public static boolean isLoggedIn(Context context) {
        if (context == null) return false;
        String token = getJwtToken(context);
        // Tokens of 10 characters or fewer count as logged out, so an empty token saved as ""
        // fails this check.
        if (token == null || token.length() <= 10) return false;
        return true;
    }

    /**
     * Returns the stored JWT token, or null if not present.
     */
    public static String getJwtToken(Context context) {
        if (context == null) return null;
        return getPrefs(context).getString(KEY_JWT_TOKEN, null);
    }

    /**
     * Returns the stored user email, or null if not present.
     */
    public static String getUserEmail(Context context) {
        if (context == null) return null;
        return getPrefs(context).getString(KEY_USER_EMAIL, null);
    }

    /**
     * Persists all session fields and the login timestamp via SharedPreferences.Editor.apply().
     */
    public static void saveSession(Context context, String token, String email,
                                   String name, int userId) {
        if (context == null) return;
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Putting a null string removes that key instead of storing a value.
        editor.putString(KEY_JWT_TOKEN,  token);
        editor.putString(KEY_USER_EMAIL, email);
        editor.putString(KEY_USER_NAME,  name);
        editor.putInt(KEY_USER_ID,       userId);
        editor.putLong(KEY_LOGIN_TS,     System.currentTimeMillis());
        // apply() writes to disk asynchronously. Reads in the same process see the new values at
        // once.
        editor.apply();
    }

    /**
     * Clears all stored session data by calling prefs.edit().clear().apply().
     */
    public static void clearSession(Context context) {
        if (context == null) return;
        // clear() wipes every key in this prefs file, not only the session keys.
        getPrefs(context).edit().clear().apply();
    }

    /**
     * If the user is NOT logged in, starts LoginAty in a fresh task and finishes
     * the calling activity, then returns true.
     * Returns false (and does nothing) when the user IS logged in.
     */
    public static boolean checkAndRedirect(Activity activity) {
        if (activity == null) return false;
        if (isLoggedIn(activity)) return false;

        Intent intent = new Intent(activity, LoginAty.class);
        // CLEAR_TASK together with NEW_TASK drops the whole back stack, leaving the login screen
        // as the only activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        // Returning true tells the caller it has been finished and should stop its own setup.
        return true;
    }
}
