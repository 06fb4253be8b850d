/*
 * Lets the user set up one plug-in action and hands it back to the host as a bundle plus a
 * readable blurb. The spinner position indexes ACTIONS, and its listener shows only the fields
 * that action reads. When the host reopens the screen with a saved bundle, those fields are
 * refilled from it. Saving validates, then finishes at once for most actions, but add_rule and
 * edit_rule first go through TaskerAddEditRule, and onActivityResult turns its result extras into
 * the bundle; both paths end in finishWith.
 */
package syvovex.autoresponderforig;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import androidx.appcompat.app.AppCompatActivity;

import app.tasker.TaskerBundles;

import syvovex.autoresponderforig.tasker.TaskerAddEditRule;

/**
 * The Locale/Tasker plug-in edit screen: the user picks one of FireReceiver's actions and fills
 * what it reads. It finishes with the action's bundle (TaskerBundles) and a blurb naming it; a rule
 * to add or edit is filled in TaskerAddEditRule, whose result extras become the bundle.
 */
public class Tasker extends AppCompatActivity {

    /**
     * The host reads the finished bundle and blurb from these result extras, and the saved bundle
     * comes back under EXTRA_BUNDLE in the intent that reopens this screen.
     */
    static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    /**
     * Prefix of the bundle keys read back on reopen: the action name under KEY itself, its fields
     * under KEY plus a suffix such as _RULE_ID.
     */
    private static final String KEY = "syvovex.autoresponderforig.tasker.extra.STRING";
    /** In the order of the tasker_actions labels. */
    static final String[] ACTIONS = {"enable_rule", "disable_rule", "delete_rule", "toggle_rule",
            "add_rule", "edit_rule", "pause", "unpause", "toggle", "reply"};
    /**
     * Request code for the rule editor; onActivityResult ignores any other.
     */
    private static final int REQUEST_RULE = 1;

    Spinner actionSpinner;
    EditText ruleId;
    EditText replyText;
    EditText goToRuleId;
    EditText messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasker);
        actionSpinner = findViewById(R.id.tasker_action);
        ruleId = findViewById(R.id.tasker_rule_id);
        replyText = findViewById(R.id.tasker_reply_text);
        goToRuleId = findViewById(R.id.tasker_go_to_rule_id);
        messageId = findViewById(R.id.tasker_message_id);

        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into ACTIONS, so the spinner's entries must keep this
                // array's order; ruleId shows for enable_rule, disable_rule, delete_rule,
                // toggle_rule and edit_rule, the three reply fields only for reply.
                String action = ACTIONS[position];
                boolean reply = action.equals("reply");
                ruleId.setVisibility(readsRuleId(action) ? View.VISIBLE : View.GONE);
                replyText.setVisibility(reply ? View.VISIBLE : View.GONE);
                goToRuleId.setVisibility(reply ? View.VISIBLE : View.GONE);
                messageId.setVisibility(reply ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Reopened by Tasker: show the saved action and its fields.
        Bundle saved = getIntent().getBundleExtra(EXTRA_BUNDLE);
        // Fields are refilled only when TaskerBundles accepts the saved bundle; otherwise the
        // screen opens with its defaults.
        if (TaskerBundles.isValidBundle(saved)) {
            // The stored action name is turned back into a spinner position through ACTIONS.
            actionSpinner.setSelection(Arrays.asList(ACTIONS).indexOf(saved.getString(KEY)));
            ruleId.setText(saved.getString(KEY + "_RULE_ID"));
            messageId.setText(saved.getString(KEY + "_RANDOM_MESSAGE_ID"));
            replyText.setText(saved.getString(KEY + "_DIRECT_REPLY"));
            goToRuleId.setText(saved.getString(KEY + "_GO_TO_RULE_ID"));
        }

        findViewById(R.id.tasker_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * True for the actions that act on an existing rule: every name ending in _rule except
     * add_rule, so toggle is false while toggle_rule is true.
     */
    private static boolean readsRuleId(String action) {
        return action.endsWith("_rule") && !action.equals("add_rule");
    }

    private String action() {
        return ACTIONS[actionSpinner.getSelectedItemPosition()];
    }

    private String label() {
        // The shown label doubles as the blurb; the cast needs the spinner's adapter to hold
        // strings.
        return (String) actionSpinner.getSelectedItem();
    }

    private void save() {
        String action = action();
        String id = ruleId.getText().toString().trim();
        // add_rule needs no id, so it is checked first and goes straight to the editor; its result
        // returns through onActivityResult.
        if (action.equals("add_rule")) {
            startActivityForResult(new Intent(this, TaskerAddEditRule.class).putExtra("data", "add_rule"), REQUEST_RULE);
            return;
        }
        // An id must be one to nine digits: "42" passes, while "" or "1234567890" fails. Nine
        // digits stay below the int limit, so the parseInt for edit_rule cannot overflow.
        if (readsRuleId(action) && !id.matches("\\d{1,9}")) {
            ruleId.setError(getString(R.string.field_required));
            return;
        }
        if (action.equals("edit_rule")) {
            startActivityForResult(new Intent(this, TaskerAddEditRule.class).putExtra("data", "edit_rule")
                    .putExtra("id", Integer.parseInt(id)), REQUEST_RULE);
            return;
        }
        Bundle bundle;
        String blurb = label();
        if (action.equals("reply")) {
            String message = messageId.getText().toString().trim();
            if (message.isEmpty()) {
                messageId.setError(getString(R.string.field_required));
                return;
            }
            // Only the last three arguments are set: the message id, the reply text as typed (not
            // trimmed) and the trimmed go-to rule id.
            bundle = TaskerBundles.createFullBundle(this, action, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, message, replyText.getText().toString(),
                    goToRuleId.getText().toString().trim());
        } else if (readsRuleId(action)) {
            // The id is the only field these rule actions carry; for rule 42 the blurb becomes the
            // label followed by " 42".
            bundle = TaskerBundles.createFullBundle(this, action, id, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, null);
            blurb += " " + id;
        } else {
            // What reaches here is pause, unpause or toggle, which need nothing beyond the action
            // name.
            bundle = TaskerBundles.createBasicBundle(this, action);
        }
        finishWith(bundle, blurb);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or foreign result leaves the screen open and returns nothing to the host.
        if (requestCode != REQUEST_RULE || resultCode != RESULT_OK || data == null) {
            return;
        }
        // The editor's result extras, in createFullBundle's order; "id" is the rule id.
        String[] keys = {"id", "received_message", "reply_message", "specific_contacts", "ignored_contacts",
                "recipients", "multiple_answers", "time", "mo", "tu", "we", "th", "fr", "sa", "su", "reply_delay",
                "reply_delay_max", "multiple_reply_delay", "multiple_reply_delay_max", "pattern_matching",
                "pause_type", "pause_value", "req_screen_off", "req_charging", "req_silent", "req_do_not_disturb",
                "req_car_mode", "prev_rule_timeout", "priority_notification", "probability"};
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = data.getStringExtra(keys[i]);
        }
        // Read again from the spinner; only add_rule and edit_rule start the editor, so it is one
        // of those.
        String action = action();
        Bundle bundle = TaskerBundles.createFullBundle(this, action, values[0], values[1], values[2],
                values[3], values[4], values[5], values[6], values[7], values[8], values[9], values[10],
                values[11], values[12], values[13], values[14], values[15], values[16], values[17],
                values[18], values[19], values[20], values[21], values[22], values[23], values[24],
                values[25], values[26], values[27], values[28], values[29], null, null, null);
        // Editing rule 7 whose received message is hi gives the label, then " 7: hi"; add_rule
        // leaves out the id.
        String blurb = label() + (action.equals("edit_rule") ? " " + values[0] : "") + ": " + values[1];
        finishWith(bundle, blurb);
    }

    private void finishWith(Bundle bundle, String blurb) {
        // The result must be set before finish so the host receives it.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_BUNDLE, bundle).putExtra(EXTRA_BLURB, blurb));
        finish();
    }
}
