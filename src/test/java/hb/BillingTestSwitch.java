package hb;

/** Test-only: sets the billing stand-in paid or unpaid. */
public final class BillingTestSwitch {

    private BillingTestSwitch() {
    }

    public static void setPurchased(boolean value) {
        BillingClient.purchased = value;
    }
}
