/*
 * Launches MainActivity under Robolectric and prints each visible view as an indented outline on
 * standard output. If the activity finishes at once, it follows the started Intent to the next
 * screen and prints that instead. Only when the zentazo.server system property is set does it go
 * on to register a demo account, falling back to signing in, and then open MainActivity with the
 * Intent that login started.
 */
package syvovex.autoresponderforig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentazo.ig.auth.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Not a test (surefire ignores the name): launches the app in Robolectric for {@link DevMain}. */
@RunWith(RobolectricTestRunner.class)
public class Tour {

    @Test
    public void tour() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (activity.isFinishing()) {
            // MainActivity's gate sent a signed-out user on: show where it went.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Builds the started screen from its class name with the same Intent, so the extras
            // reach it.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            print(activity);
            // Without a server configured, the tour stops after printing the sign-in screen.
            if (System.getProperty("zentazo.server") == null) {
                return;
            }
            // Register a demo account on the stand-in server (sign in if it has it already).
            activity.findViewById(R.id.zentazo_login_switch_mode).performClick();
            Intent main = submit(activity, "Demo", "demo@example.org", "demo1234");
            if (main == null) {
                activity.findViewById(R.id.zentazo_login_switch_mode).performClick();
                main = submit(activity, null, "demo@example.org", "demo1234");
            }
            if (main == null) {
                return;
            }
            activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        }
        print(activity);
    }

    private static Intent submit(Activity a, String name, String email, String password) {
        if (name != null) {
            ((TextView) a.findViewById(R.id.zentazo_login_name)).setText(name);
        }
        ((TextView) a.findViewById(R.id.zentazo_login_email)).setText(email);
        ((TextView) a.findViewById(R.id.zentazo_login_password)).setText(password);
        TextView submit = a.findViewById(R.id.zentazo_login_submit);
        System.out.println("-> \"" + submit.getText() + "\" " + email);
        submit.performClick();
        // Passes isEnabled as the condition to StandInServer.await before reading the toast and
        // the started Intent.
        StandInServer.await(submit::isEnabled);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Null when the login did not start another screen.
        return shadowOf(a).getNextStartedActivity();
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View v, String indent) {
        // Hidden or gone views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's own 0x7f resource package are named; NO_ID and framework ids print
        // nothing.
        String id = v.getId() == View.NO_ID || v.getId() >>> 24 != 0x7f ? ""
                : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
