/*
 * Stand-in for the app's billing wrapper (the store's billing service is not rebuilt): what the
 * purchase flow tells the screen that started it.
 */
package hb;

public interface BillingListener {

    void onPurchaseResult(int resultCode);

    void onPurchaseCancelled();

    void onPremiumStatusChanged();
}
