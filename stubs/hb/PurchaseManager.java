/*
 * Stand-in for the app's billing wrapper (the store's billing service is not rebuilt): it "connects"
 * on refresh and reports the purchase status to its listener, which asks BillingClient (unpaid).
 */
package hb;

import java.util.List;

public class PurchaseManager {

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;

    private final BillingListener listener;
    private int state = STATE_DISCONNECTED;

    public PurchaseManager(BillingListener listener, List<String> products) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void refresh() {
        state = STATE_CONNECTED;
        listener.onPremiumStatusChanged();
    }

    public void release() {
        state = STATE_DISCONNECTED;
    }
}
