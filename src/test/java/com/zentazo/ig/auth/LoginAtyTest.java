/*
 * Exercises the sign-in and registration screen under Robolectric against the server whose address
 * the StandInServer rule puts in zentazo.server. submit fills and sends the form, then waits until
 * the button is enabled again. A successful registration must store the session and hand over to
 * MainActivity, whose navigation header is built from that session. Form, credential,
 * duplicate-account and network failures must each show their own toast and store nothing.
 */
package com.zentazo.ig.auth;

import static com.zentazo.ig.auth.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import syvovex.autoresponderforig.MainActivity;
import syvovex.autoresponderforig.R;

@RunWith(RobolectricTestRunner.class)
public class LoginAtyTest {

    @Rule
    public final StandInServer server = new StandInServer();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Fills the form (a name switches it to register mode), submits and waits for the answer. */
    private LoginAty submit(String name, String email, String password) {
        LoginAty a = Robolectric.buildActivity(LoginAty.class).setup().get();
        // A non-null name first clicks the mode switch, so the name field is filled only in
        // register mode; null keeps the form in sign-in mode.
        if (name != null) {
            a.findViewById(R.id.zentazo_login_switch_mode).performClick();
            ((EditText) a.findViewById(R.id.zentazo_login_name)).setText(name);
        }
        ((EditText) a.findViewById(R.id.zentazo_login_email)).setText(email);
        ((EditText) a.findViewById(R.id.zentazo_login_password)).setText(password);
        a.findViewById(R.id.zentazo_login_submit).performClick();
        // If submit is never enabled again, await throws after about 5 s, so a hanging request
        // fails the test instead of blocking it.
        await(() -> a.findViewById(R.id.zentazo_login_submit).isEnabled());
        return a;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void registerLandsInMainActivityWithHeader() {
        LoginAty login = submit("Ana", "ana@example.org", "secret1");
        assertEquals(context.getString(R.string.zentazo_login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AuthGate.isLoggedIn(context));
        assertEquals("ana@example.org", AuthGate.getUserEmail(context));

        // The intent that the login screen started is replayed to build MainActivity, so the
        // header shows the session just saved.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
        assertEquals("Ana", text(main, R.id.zentazo_nav_user_name));
        assertEquals("ana@example.org", text(main, R.id.nav_header_main_subtitle));
        assertEquals("Plan Free", text(main, R.id.zentazo_nav_user_status));
    }

    @Test
    public void formAndServerErrorsShowTheirToasts() {
        // Registers the account and consumes its started activity, then clears the session. The
        // later attempts therefore start signed out, against an account that already exists.
        shadowOf(submit("Ana", "ana@example.org", "secret1")).getNextStartedActivity();
        AuthGate.clearSession(context);

        LoginAty a = submit(null, "ana@example.org", "");
        assertEquals(context.getString(R.string.zentazo_login_err_empty), ShadowToast.getTextOfLatestToast());
        a = submit(null, "ana@example.org", "12345");
        assertEquals(context.getString(R.string.zentazo_login_err_password_short), ShadowToast.getTextOfLatestToast());

        a = submit(null, "ana@example.org", "wrong-password");
        assertEquals(context.getString(R.string.zentazo_login_err_invalid_credentials), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(AuthGate.isLoggedIn(context));

        // Registering again with the same email must fail as taken, even with a different name and
        // password.
        a = submit("Otra", "ana@example.org", "secret2");
        assertEquals(context.getString(R.string.zentazo_login_err_email_taken), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(AuthGate.isLoggedIn(context));

        submit(null, "ana@example.org", "secret1");
        assertTrue(AuthGate.isLoggedIn(context));
    }

    @Test
    public void unreachableServerGivesNetworkToast() throws Exception {
        // Binding port 0 reserves a free port. Closing the socket at the end of the try leaves
        // nothing listening there, so the request is refused and the network-error toast is
        // expected.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("zentazo.server", "http://127.0.0.1:" + s.getLocalPort());
        }
        LoginAty a = submit(null, "ana@example.org", "secret1");
        assertEquals(context.getString(R.string.zentazo_login_err_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
