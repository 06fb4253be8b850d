/*
 * Stand-in for the app's billing wrapper (the store's billing service is not rebuilt). No store is
 * reached and nothing here buys: it always answers unpaid.
 */
package hb;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class BillingClient {

    /** The one product the app sells: the premium unlock. */
    public static final String PRODUCT_PREMIUM = "premium";

    /** Nothing in the app sets this; it stays unpaid. */
    static boolean purchased;

    public BillingClient(Context context) {
    }

    public List<String> getProducts() {
        return Collections.singletonList(PRODUCT_PREMIUM);
    }

    public boolean isPurchased() {
        return purchased;
    }
}
