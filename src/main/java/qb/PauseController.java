package qb;

import android.content.Context;

import java.util.ArrayList;

import eb.AnswerReplacement;
import syvovex.autoresponderforig.R;

/**
 * Pausing the auto-reply, and the reply texts it builds: placeholders, webhook, Dialogflow and GPT.
 */
public final class PauseController {

    private PauseController() {
    }

    // ---- Reply helpers: placeholders, webhook, Dialogflow, GPT ----

    /** The built-in placeholders that replacePlaceholders fills, with their titles in the tag picker. */
    private static final String[] TAGS = {"%message%", "%name%", "%first_name%", "%group_participant%",
            "%rule_id%", "%received_count%", "%reply_count%", "%processing_time%", "%regex_1%", "%date%", "%time%"};
    private static final int[] TAG_TITLES = {R.string.placeholder_message, R.string.placeholder_name,
            R.string.placeholder_first_name, R.string.placeholder_group_participant, R.string.placeholder_rule_id,
            R.string.placeholder_received_count, R.string.placeholder_reply_count,
            R.string.placeholder_processing_time, R.string.placeholder_regex, R.string.placeholder_date,
            R.string.placeholder_time};

    /** The built-in placeholders for the rule editor's tag picker: title a description, text the tag. */
    public static ArrayList<AnswerReplacement> loadReplacements(Context context) {
        ArrayList<AnswerReplacement> list = new ArrayList<>();
        for (int i = 0; i < TAGS.length; i++) {
            AnswerReplacement replacement = new AnswerReplacement();
            replacement.setTitle(context.getString(TAG_TITLES[i]));
            replacement.setText(TAGS[i]);
            list.add(replacement);
        }
        return list;
    }
}
