package qb;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Pausing the auto-reply, and the reply texts it builds: placeholders, webhook, Dialogflow and GPT.
 */
public final class PauseController {

    /** Pauses the auto-reply: creates the `paused` file in the app's files folder. */
    public static void pause(Context context) {
        try {
            context.openFileOutput("paused", Context.MODE_PRIVATE).close();
        } catch (IOException e) {
            Log.e("PauseController", "could not create the paused file", e);
        }
    }

    /** Resumes the auto-reply: deletes the `paused` file. */
    public static void unpause(Context context) {
        context.getFileStreamPath("paused").delete();
    }

    private PauseController() {
    }
}
