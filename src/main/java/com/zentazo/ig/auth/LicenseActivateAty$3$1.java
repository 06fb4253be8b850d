/*
 * Runnable that delivers one activation result to LicenseActivateAty.handleResult();
 * LicenseActivateAty$3 posts it to the UI thread so view updates happen there.
 */
package com.zentazo.ig.auth;

class LicenseActivateAty$3$1 implements Runnable {

    final LicenseActivateAty$3 callback;
    final boolean ok;
    final String reason;

    LicenseActivateAty$3$1(LicenseActivateAty$3 callback, boolean ok, String reason) {
        this.callback = callback;
        this.ok = ok;
        this.reason = reason;
    }

    @Override
    public void run() {
        callback.activity.handleResult(ok, reason);
    }
}
