package com.zentazo.ig.utils;

public interface LicenseApiClient$Callback {
    /**
     * Invoked on the request thread with the outcome and the server's reason ("ok" on success).
     */
    void onResult(boolean ok, String reason);
}
