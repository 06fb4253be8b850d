package app.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Guard of the Locale plug-in protocol: a host or another app may send extras this app cannot read
 * (a Parcelable class it does not have). Reading such extras throws; they are cleared instead.
 */
public final class LocaleBundleScrubber {

    private LocaleBundleScrubber() {
    }

    /** Clears the intent's extras when they cannot be read; returns whether it cleared them. */
    public static boolean scrub(final Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            intent.hasExtra(null);
        } catch (final RuntimeException e) {
            Log.w("LocaleBundleScrubber", "unreadable intent extras cleared", e);
            intent.replaceExtras((Bundle) null);
            return true;
        }
        return false;
    }

    /** Clears the bundle when it cannot be read; returns whether it cleared it. */
    public static boolean scrubBundle(final Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        try {
            bundle.containsKey(null);
        } catch (final RuntimeException e) {
            Log.w("LocaleBundleScrubber", "unreadable bundle cleared", e);
            bundle.clear();
            return true;
        }
        return false;
    }
}
