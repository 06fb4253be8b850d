package mb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.net.URISyntaxException;

/**
 * The Tasker side of the plug-in protocol for a setting's fire receiver: the host's capabilities,
 * the %variables handed back and the completion signal. Extra names as Tasker publishes them.
 */
public final class ReceiverUtils {

    static final String EXTRA_VARIABLES_BUNDLE = "net.dinglisch.android.tasker.extras.VARIABLES";
    static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    static final int EXTRA_HOST_CAPABILITY_SETTING_RETURN_VARIABLES = 2;
    static final String EXTRA_PLUGIN_COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
    static final String EXTRA_RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";

    private ReceiverUtils() {
    }

    /** Puts the %variables where the host reads them in the result extras. */
    public static void addVariables(final Bundle resultExtras, final Bundle vars) {
        resultExtras.putBundle(EXTRA_VARIABLES_BUNDLE, vars);
    }

    public static final class ResultExtrasUtils {

        private ResultExtrasUtils() {
        }

        /** True when the host's capability flags say it accepts variables returned by a setting. */
        public static boolean hostSupportsVariables(final Bundle extrasFromHost) {
            return extrasFromHost != null
                    && (extrasFromHost.getInt(EXTRA_HOST_CAPABILITIES, 0)
                    & EXTRA_HOST_CAPABILITY_SETTING_RETURN_VARIABLES) != 0;
        }

        /**
         * When the host asked for a completion signal (its completion intent as a URI), sends it with
         * the result code and the variables; else does nothing.
         */
        public static void signalFinish(final Context context, final Intent fireIntent,
                                        final int resultCode, final Bundle vars) {
            final String uri = fireIntent.getStringExtra(EXTRA_PLUGIN_COMPLETION_INTENT);
            if (uri == null) {
                return;
            }
            try {
                final Intent completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                completion.putExtra(EXTRA_RESULT_CODE, resultCode);
                if (vars != null) {
                    completion.putExtra(EXTRA_VARIABLES_BUNDLE, vars);
                }
                context.sendBroadcast(completion);
            } catch (final URISyntaxException e) {
                Log.w("ReceiverUtils", "bad completion intent: " + uri, e);
            }
        }
    }
}
