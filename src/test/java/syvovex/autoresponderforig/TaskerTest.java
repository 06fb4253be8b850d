/*
 * Tests the Tasker configuration activity, which is opened with the Locale EDIT_SETTING action and
 * answers with a plug-in bundle and a blurb in its result. pick() chooses an action by spinner
 * position and idles so the screen shows that action's fields. Save either finishes at once with
 * the bundle or, for adding and editing a rule, starts TaskerAddEditRule for a result and builds
 * the bundle from the extras that come back. The click, type and idle helpers are shared from
 * TaskerAddEditRuleTest.
 */
package syvovex.autoresponderforig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvovex.autoresponderforig.tasker.TaskerAddEditRuleTest.click;
import static syvovex.autoresponderforig.tasker.TaskerAddEditRuleTest.idle;
import static syvovex.autoresponderforig.tasker.TaskerAddEditRuleTest.type;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.tasker.TaskerBundles;
import syvovex.autoresponderforig.tasker.TaskerAddEditRule;
import syvovex.autoresponderforig.tasker.TaskerAddEditRuleTest;

@RunWith(RobolectricTestRunner.class)
public class TaskerTest {

    /**
     * Prefix of every bundle key; the field name is appended to it.
     */
    private static final String KEY = "syvovex.autoresponderforig.tasker.extra.";

    /**
     * Spinner positions as used here: 0 enable_rule, 4 add_rule, 5 edit_rule, 6 pause, 9 reply,
     * matching the action strings asserted in the bundles.
     */
    private Tasker pick(int action) {
        Tasker t = Robolectric.buildActivity(Tasker.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
        ((Spinner) t.findViewById(R.id.tasker_action)).setSelection(action);
        // Lets the selection listener run, so the fields for the chosen action exist before
        // anything is typed.
        idle();
        return t;
    }

    private Bundle bundle(Tasker t) {
        // A usable result needs RESULT_OK and a bundle that TaskerBundles accepts.
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        Bundle b = shadowOf(t).getResultIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        assertTrue(TaskerBundles.isValidBundle(b));
        return b;
    }

    private String blurb(Tasker t) {
        return shadowOf(t).getResultIntent().getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB");
    }

    @Test
    public void addRuleThroughTheEditorGivesTheRuleBundle() {
        Tasker t = pick(4);
        click(t, R.id.tasker_save);
        ShadowActivity.IntentForResult started = shadowOf(t).getNextStartedActivityForResult();
        assertEquals(TaskerAddEditRule.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("add_rule", started.intent.getStringExtra("data"));

        TaskerAddEditRule editor = TaskerAddEditRuleTest.start(started.intent);
        type(editor, R.id.received_message, "hello");
        type(editor, R.id.reply_message, "hi there");
        // The editor's saved extras are fed back to Tasker as its activity result, which makes
        // Tasker build the bundle and finish.
        shadowOf(t).receiveResult(started.intent, Activity.RESULT_OK, TaskerAddEditRuleTest.save(editor));

        assertTrue(t.isFinishing());
        Bundle b = bundle(t);
        assertEquals("add_rule", b.getString(KEY + "STRING"));
        // A new rule carries id -1, and the editor's defaults come through: recipients "b", single
        // answers, no pattern matching, pause in seconds.
        assertEquals("-1", b.getString(KEY + "STRING_RULE_ID"));
        assertEquals("hello", b.getString(KEY + "STRING_RECEIVED_MESSAGE"));
        assertEquals("hi there", b.getString(KEY + "STRING_SEND_MESSAGE"));
        assertEquals("b", b.getString(KEY + "STRING_RECIPIENTS"));
        assertEquals("single", b.getString(KEY + "STRING_MULTIPLE_ANSWERS"));
        assertEquals("none", b.getString(KEY + "STRING_PATTERN_MATCHING"));
        assertEquals("seconds", b.getString(KEY + "STRING_PAUSE_TYPE"));
        // The blurb joins the action name with the received message.
        assertEquals("Add rule: hello", blurb(t));
    }

    @Test
    public void ruleActionsCarryTheRuleIdAndReplyItsFields() {
        Tasker t = pick(0);
        click(t, R.id.tasker_save);
        // Enable rule needs a rule id: without one the save is refused and the activity stays
        // open.
        assertFalse(t.isFinishing());
        type(t, R.id.tasker_rule_id, "7");
        click(t, R.id.tasker_save);
        Bundle b = bundle(t);
        assertEquals("enable_rule", b.getString(KEY + "STRING"));
        assertEquals("7", b.getString(KEY + "STRING_RULE_ID"));
        assertEquals("Enable rule 7", blurb(t));

        Tasker edit = pick(5);
        type(edit, R.id.tasker_rule_id, "3");
        click(edit, R.id.tasker_save);
        Intent started = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("edit_rule", started.getStringExtra("data"));
        // Edit passes the typed id to the editor as an int extra.
        assertEquals(3, started.getIntExtra("id", -1));

        Tasker reply = pick(9);
        type(reply, R.id.tasker_reply_text, "On my way");
        type(reply, R.id.tasker_go_to_rule_id, "2");
        // Tasker variables such as %msg_id are stored as typed, unresolved.
        type(reply, R.id.tasker_message_id, "%msg_id");
        click(reply, R.id.tasker_save);
        b = bundle(reply);
        assertEquals("reply", b.getString(KEY + "STRING"));
        assertEquals("On my way", b.getString(KEY + "STRING_DIRECT_REPLY"));
        assertEquals("2", b.getString(KEY + "STRING_GO_TO_RULE_ID"));
        assertEquals("%msg_id", b.getString(KEY + "STRING_RANDOM_MESSAGE_ID"));

        Tasker pause = pick(6);
        click(pause, R.id.tasker_save);
        assertEquals("pause", bundle(pause).getString(KEY + "STRING"));
    }

    @Test
    public void reopenedActionShowsItsSavedBundle() {
        // A bundle handed back in EDIT_SETTING restores the spinner to its action and refills the
        // fields, so saving without changes returns the same values.
        Bundle saved = TaskerBundles.createBasicBundle(RuntimeEnvironment.getApplication(), "reply");
        saved.putString(KEY + "STRING_RANDOM_MESSAGE_ID", "%msg_id");
        saved.putString(KEY + "STRING_DIRECT_REPLY", "On my way");
        saved.putString(KEY + "STRING_GO_TO_RULE_ID", "2");
        Tasker t = Robolectric.buildActivity(Tasker.class, new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", saved)).setup().get();
        idle();
        assertEquals("reply", Tasker.ACTIONS[((Spinner) t.findViewById(R.id.tasker_action)).getSelectedItemPosition()]);
        click(t, R.id.tasker_save);
        Bundle b = bundle(t);
        assertEquals("On my way", b.getString(KEY + "STRING_DIRECT_REPLY"));
        assertEquals("2", b.getString(KEY + "STRING_GO_TO_RULE_ID"));
        assertEquals("%msg_id", b.getString(KEY + "STRING_RANDOM_MESSAGE_ID"));
    }
}
