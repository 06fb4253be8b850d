/*
 * Drives the licence activation screen under Robolectric against the local server that the
 * StandInServer rule starts. It checks that a key that is too short is refused before any request
 * is made, and that a key the server rejects leaves the screen open with no licence stored.
 */
package com.zentazo.ig.auth;

import static com.zentazo.ig.auth.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.zentazo.ig.utils.LicenseGate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import syvovex.autoresponderforig.R;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivateAtyTest {

    @Rule
    public final StandInServer server = new StandInServer();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keyIsRefusedAndScreenStaysOpen() {
        LicenseActivateAty a = Robolectric.buildActivity(LicenseActivateAty.class).setup().get();
        View submit = a.findViewById(R.id.zentazo_login_submit);
        EditText key = a.findViewById(R.id.zentazo_login_email);

        // Short key: refused at once, no request (submit never disabled, progress never shown).
        key.setText(" 123456789 ");
        submit.performClick();
        assertEquals("License key inválida", ShadowToast.getTextOfLatestToast());
        assertTrue(submit.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.zentazo_login_progress).getVisibility());

        // A key long enough to pass the local check is sent. Submit stays disabled until the
        // request thread's answer is handled, and await polls for that by idling the main looper.
        key.setText("ABCD-EFGH-IJKL");
        submit.performClick();
        assertFalse(submit.isEnabled());
        await(submit::isEnabled);
        // The server's error code is shown in the toast, and neither the pro flag nor the key is
        // saved.
        assertEquals("Error: invalid_license", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.zentazo_login_progress).getVisibility());
        assertFalse(a.isFinishing());
        assertFalse(LicenseGate.isProActive(context));
        assertNull(LicenseGate.getLicenseKey(context));
    }
}
