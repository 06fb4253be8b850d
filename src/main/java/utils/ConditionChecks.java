package utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import syvovex.autoresponderforig.R;

/**
 * Checks and small helpers shared by the screens, the rule editor and the notification listener.
 */
public final class ConditionChecks {

    private ConditionChecks() {
    }

    // Reply history and troubleshooting.

    /**
     * A stored reply as a person reads it: the "<#>" between several replies becomes a line break,
     * and "###", the no-reply value, shows as the dont_reply text.
     */
    public static String formatText(Context context, String text) {
        return text.replace("###", context.getString(R.string.dont_reply)).replace("<#>", "\n");
    }

    /**
     * The request to leave this app out of battery optimisation, or null when nothing handles it.
     */
    public static Intent getBatterySettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }
}
