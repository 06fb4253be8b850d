/*
 * Checks MainActivity's sign-in gate, options menu and paywall under Robolectric. signedIn saves a
 * session through AuthGate before building the activity, and next reads the latest activity the
 * shadow recorded as started. The paywall is found through ShadowDialog after the main looper has
 * been idled, so pending work has run.
 */
package syvovex.autoresponderforig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zentazo.ig.auth.AuthGate;
import com.zentazo.ig.auth.LicenseActivateAty;
import com.zentazo.ig.auth.LoginAty;
import com.zentazo.ig.auth.WebViewAty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The session has to be saved before buildActivity, because setup runs creation, and without a
     * session the user is sent to LoginAty, as the first test shows.
     */
    private MainActivity signedIn(Intent intent) {
        AuthGate.saveSession(context, "token-0123456789", "ana@example.org", "Ana", 7);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private Intent next(MainActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void gateSendsSignedOutUserToLogin() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginAty.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuItemsOpenWhatTheyName() {
        MainActivity a = signedIn(null);
        // The account item is expected to open WebViewAty with the session token appended to the
        // account URL.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_account));
        Intent account = next(a);
        assertEquals(WebViewAty.class.getName(), account.getComponent().getClassName());
        assertTrue(account.getStringExtra(WebViewAty.EXTRA_URL).endsWith("/app-ig/account&token=token-0123456789"));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_activate_pro));
        assertEquals(LicenseActivateAty.class.getName(), next(a).getComponent().getClassName());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_plans));
        // The plans item shows the paywall instead of starting an activity; the test recognises
        // the dialog by its upgrade button.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.yambo_paywall_btn_upgrade));

        // Signing out must both start LoginAty and clear the stored session.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_sign_out));
        assertEquals(LoginAty.class.getName(), next(a).getComponent().getClassName());
        assertFalse(AuthGate.isLoggedIn(context));
    }

    @Test
    public void purchaseExtraOpensPaywallAndUpgradeOpensPlans() {
        // EXTRA_SHOW_PURCHASE_DIALOG must open the paywall with the rules body text. Pressing
        // upgrade must close it and open the plans page in WebViewAty with the token.
        MainActivity a = signedIn(new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_SHOW_PURCHASE_DIALOG, true));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.zentazo_paywall_body_rules),
                ((TextView) dialog.findViewById(R.id.yambo_paywall_body)).getText().toString());
        dialog.findViewById(R.id.yambo_paywall_btn_upgrade).performClick();
        Intent plans = next(a);
        assertEquals(WebViewAty.class.getName(), plans.getComponent().getClassName());
        assertEquals("Planes Zentazo Pro", plans.getStringExtra(WebViewAty.EXTRA_TITLE));
        assertTrue(plans.getStringExtra(WebViewAty.EXTRA_URL).contains("/app-ig/account&token=token-0123456789"));
        assertFalse(dialog.isShowing());
    }
}
