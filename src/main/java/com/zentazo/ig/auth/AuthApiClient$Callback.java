package com.zentazo.ig.auth;

public interface AuthApiClient$Callback {
    /**
     * Invoked on the request thread. AuthApiClient never passes a null responseBody.
     */
    void onResult(boolean success, String responseBody);
}
