/*
 * Exercises TaskerAddEditRule, the rule editor that Tasker opens with a "data" extra of add_rule
 * or edit_rule, and checks the string extras it returns on save. Each test starts with empty rules
 * and answer_replacements tables, sets the purchase state through BillingTestSwitch before
 * starting the editor, and has it reset to unpaid afterwards. The static start, idle, type, text,
 * click and save helpers are shared with TaskerTest; save presses the fab and returns the result
 * Intent only when the editor finished. insertRule writes a complete rule row whose reply and
 * answer mode vary per test, so edit_rule can be checked field by field.
 */
package syvovex.autoresponderforig.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hb.BillingTestSwitch;
import jb.DatabaseHelper;
import syvovex.autoresponderforig.R;

@RunWith(RobolectricTestRunner.class)
public class TaskerAddEditRuleTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;

    @Before
    public void clean() {
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        db.delete("rules", null, null);
        // Emptying the tags table keeps the picker's list to the single tag that the tag test
        // inserts.
        db.delete("answer_replacements", null, null);
    }

    @After
    public void unpaid() {
        // Reset after each test so a paid state cannot carry over into a test that never sets it.
        BillingTestSwitch.setPurchased(false);
    }

    public static TaskerAddEditRule start(Intent intent) {
        TaskerAddEditRule a = Robolectric.buildActivity(TaskerAddEditRule.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * The purchase state is set before the editor is built so it is already in place while the
     * editor sets itself up.
     */
    static TaskerAddEditRule newRule(boolean paid) {
        BillingTestSwitch.setPurchased(paid);
        return start(new Intent().putExtra("data", "add_rule"));
    }

    private TaskerAddEditRule edit(long id) {
        // The row id is passed as an int extra, which is how Tasker hands it over (TaskerTest
        // reads it with getIntExtra).
        return start(new Intent().putExtra("data", "edit_rule").putExtra("id", (int) id));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click lets listeners, posted work and dialogs settle before anything is
        // asserted.
        idle();
    }

    /** Saves through the button and returns the result extras (null when the save was refused). */
    public static Intent save(Activity a) {
        click(a, R.id.fab);
        // A refused save leaves the editor open, so null signals the refusal.
        return a.isFinishing() ? shadowOf(a).getResultIntent() : null;
    }

    /**
     * A rule restricted to specific times (Mondays 08:00-12:00) with probability 0.25 stored as a
     * fraction; the editor shows it as 25 and returns "0.25".
     */
    private long insertRule(String reply, String multiple) {
        ContentValues cv = new ContentValues();
        cv.put("received_message", "price");
        cv.put("reply_message", reply);
        cv.put("recipients", "g");
        cv.put("contacts", "Ana");
        cv.put("ignored_contacts", "Bob");
        cv.put("reply_delay", "2");
        cv.put("reply_delay_max", "9");
        cv.put("multiple_reply_delay", "1");
        cv.put("multiple_reply_delay_max", "4");
        cv.put("pattern_matching", "expert");
        cv.put("multiple_replies", multiple);
        cv.put("specific_times", 1);
        cv.put("monday", "08:00-12:00");
        cv.put("tuesday", "");
        cv.put("wednesday", "");
        cv.put("thursday", "");
        cv.put("friday", "");
        cv.put("saturday", "");
        cv.put("sunday", "");
        cv.put("pause_type", "minutes");
        cv.put("pause_value", 3);
        cv.put("prev_rule_timeout", 30);
        cv.put("probability", 0.25);
        cv.put("req_charging", 1);
        return db.insert("rules", null, cv);
    }

    @Test
    public void newRuleTypedAndSavedReturnsExtras() {
        TaskerAddEditRule a = newRule(true);
        type(a, R.id.received_message, " hi\u200B ");
        click(a, R.id.similarity_match);
        // Clicking contacts sets recipients to "c".
        click(a, R.id.contacts);
        type(a, R.id.reply_message, "a");
        // Additional replies go in replyInputs; here "a" and "b" are joined with <#>, and once
        // there are several replies the answer mode becomes "all".
        click(a, R.id.add_reply);
        ((EditText) a.replyInputs.get(0)).setText("b");
        click(a, R.id.add_reply);
        // Delay numbers are normalised: "010" becomes 10, a maximum of 3 below the minimum is
        // raised to 10, and an empty maximum takes the minimum, 5.
        type(a, R.id.reply_delay, "010");
        type(a, R.id.reply_delay_max, "3");
        type(a, R.id.multiple_reply_delay, "5");
        type(a, R.id.multiple_reply_delay_max, "");

        Intent r = save(a);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("-1", r.getStringExtra("id"));
        assertEquals("hi", r.getStringExtra("received_message"));
        assertEquals("a<#>b", r.getStringExtra("reply_message"));
        assertEquals("similar", r.getStringExtra("pattern_matching"));
        assertEquals("all", r.getStringExtra("multiple_answers"));
        assertEquals("c", r.getStringExtra("recipients"));
        assertEquals("10", r.getStringExtra("reply_delay"));
        assertEquals("10", r.getStringExtra("reply_delay_max"));
        assertEquals("5", r.getStringExtra("multiple_reply_delay"));
        assertEquals("5", r.getStringExtra("multiple_reply_delay_max"));
        assertEquals("seconds", r.getStringExtra("pause_type"));
        // time "0" means no specific times, and probability is empty while its check is off.
        assertEquals("0", r.getStringExtra("time"));
        assertEquals("", r.getStringExtra("probability"));
    }

    @Test
    public void existingRuleComesBackWithItsValues() {
        long id = insertRule("first<#>second", "random");
        TaskerAddEditRule a = edit(id);
        assertEquals("price", text(a, R.id.received_message));
        // Stored "first<#>second" is split, and the second part fills the first additional reply
        // input.
        assertEquals("second", ((EditText) a.replyInputs.get(0)).getText().toString());
        // The options and times sections are shown because the stored rule uses them.
        assertEquals(View.VISIBLE, a.findViewById(R.id.optionsLayout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.times).getVisibility());
        assertEquals("25", text(a, R.id.probability));

        Intent r = save(a);
        assertEquals(String.valueOf(id), r.getStringExtra("id"));
        assertEquals("price", r.getStringExtra("received_message"));
        assertEquals("first<#>second", r.getStringExtra("reply_message"));
        assertEquals("g", r.getStringExtra("recipients"));
        // The contacts column comes back as specific_contacts, and day windows use short keys such
        // as "mo".
        assertEquals("Ana", r.getStringExtra("specific_contacts"));
        assertEquals("Bob", r.getStringExtra("ignored_contacts"));
        assertEquals("expert", r.getStringExtra("pattern_matching"));
        assertEquals("random", r.getStringExtra("multiple_answers"));
        assertEquals("2", r.getStringExtra("reply_delay"));
        assertEquals("9", r.getStringExtra("reply_delay_max"));
        assertEquals("1", r.getStringExtra("time"));
        assertEquals("08:00-12:00", r.getStringExtra("mo"));
        assertEquals("minutes", r.getStringExtra("pause_type"));
        assertEquals("3", r.getStringExtra("pause_value"));
        assertEquals("30", r.getStringExtra("prev_rule_timeout"));
        assertEquals("0.25", r.getStringExtra("probability"));
        assertEquals("1", r.getStringExtra("req_charging"));
        // req_silent was never written to the row and comes back as "0".
        assertEquals("0", r.getStringExtra("req_silent"));

        // A rule id with no row: told and closed.
        TaskerAddEditRule missing = edit(id + 100);
        assertTrue(missing.isFinishing());
        assertEquals(context.getString(R.string.rule_doesnt_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gptRuleAndWebhookRuleEncodeTheirFields() {
        TaskerAddEditRule a = newRule(true);
        type(a, R.id.received_message, "q");
        // GPT mode shows its settings section and opens a dialog.
        click(a, R.id.gpt);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gpt_settings_layout).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        type(a, R.id.reply_message, "Be brief");
        type(a, R.id.gpt_violation_reply, "");
        // The API key is required.
        assertNull(save(a));
        assertEquals(context.getString(R.string.field_required),
                ((EditText) a.findViewById(R.id.gpt_api_key)).getError().toString());
        type(a, R.id.gpt_api_key, "sk-1");
        type(a, R.id.gpt_prefix_reply, "Bot: ");
        Intent r = save(a);
        assertEquals("gpt3", r.getStringExtra("multiple_answers"));
        // Twelve fields joined with <#>: prompt, key, default model, the emptied violation reply
        // sent as "###", prefix, then the numeric settings, and the default error message last.
        assertEquals("Be brief<#>sk-1<#>gpt-3.5-turbo<#>###<#>Bot: <#>600<#>0.9<#>1<#>1:://2:://3::<#>0.6<#>0<#>"
                + context.getString(R.string.gpt_error_message), r.getStringExtra("reply_message"));

        // A saved GPT rule is read back into its twelve fields.
        long gpt = insertRule("P<#>k<#>m<#>v<#><#>5<#>0.1<#>0.2<#><#>0.3<#>0.4<#>E", "gpt3");
        // Loaded and saved unchanged, the string comes back identical, empty fields included.
        Intent back = save(edit(gpt));
        assertEquals("P<#>k<#>m<#>v<#><#>5<#>0.1<#>0.2<#><#>0.3<#>0.4<#>E", back.getStringExtra("reply_message"));

        // A webhook rule: url, credentials and one header; its trailing blank row is skipped.
        long hook = insertRule("https://example.org/hook<#>user<#>pw<##>key<#>value", "webhook");
        TaskerAddEditRule w = edit(hook);
        assertEquals("https://example.org/hook", text(w, R.id.webhook_url));
        // The one loaded header plus one trailing blank row.
        assertEquals(2, w.webhookRows.size());
        ((EditText) ((View[]) w.webhookRows.get(1))[1]).setText("x");
        assertEquals(3, w.webhookRows.size());
        r = save(w);
        assertEquals("webhook", r.getStringExtra("multiple_answers"));
        assertEquals("https://example.org/hook<#>user<#>pw<##>key<#>value<##>x", r.getStringExtra("reply_message"));

        // A loaded Dialogflow (v2) rule keeps its mode, token, language and beta flag.
        r = save(edit(insertRule("TOKEN///de[beta]", "dialogflow2")));
        assertEquals("dialogflow2", r.getStringExtra("multiple_answers"));
        assertEquals("TOKEN///de[beta]", r.getStringExtra("reply_message"));
    }

    @Test
    public void taskerModeInfoDialogsAndAllButton() {
        TaskerAddEditRule a = newRule(true);
        type(a, R.id.received_message, "t");
        // Choosing Tasker mode shows the pause-value info dialog.
        click(a, R.id.tasker);
        assertEquals(context.getString(R.string.tasker_pause_value_info),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        click(a, R.id.info_welcome_message);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.welcome_message), text(info, androidx.appcompat.R.id.alertTitle));
        // The info text is followed by two newlines and a help link.
        assertEquals(context.getString(R.string.welcome_message_dialog) + "\n\nhelpdesk.example/welcome-message",
                text(info, android.R.id.message));
        info.dismiss();

        click(a, R.id.reply_to_all);
        AlertDialog all = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) all.findViewById(R.id.skip)).setChecked(true);
        // Ticking skip and confirming stores all_alert as true in the default preferences.
        all.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("all_alert", false));

        Intent r = save(a);
        // Reply to all sets the received message to "*" with no pattern matching; Tasker mode
        // defaults the reply to "Timeout" and the pause to 25 seconds.
        assertEquals("*", r.getStringExtra("received_message"));
        assertEquals("none", r.getStringExtra("pattern_matching"));
        assertEquals("tasker", r.getStringExtra("multiple_answers"));
        assertEquals("Timeout", r.getStringExtra("reply_message"));
        assertEquals("25", r.getStringExtra("pause_value"));
        assertEquals("seconds", r.getStringExtra("pause_type"));
    }

    @Test
    public void saveRefusedOnEmptyMessageBadUrlAndTooManyReplies() {
        TaskerAddEditRule a = newRule(true);
        type(a, R.id.reply_message, "r0");
        // An empty received message refuses the save with field_required on that field.
        assertNull(save(a));
        assertEquals(context.getString(R.string.field_required),
                ((EditText) a.findViewById(R.id.received_message)).getError().toString());

        type(a, R.id.received_message, "m");
        // Twenty-five added replies plus "r0" give 26 in "all" mode, which the save refuses with
        // the too_many snackbar.
        for (int i = 1; i <= 25; i++) {
            click(a, R.id.add_reply);
            ((EditText) a.replyInputs.get(i - 1)).setText("r" + i);
        }
        assertTrue(((android.widget.RadioButton) a.findViewById(R.id.multiple_replies_all)).isChecked());
        assertNull(save(a));
        assertEquals(context.getString(R.string.too_many),
                text(a, com.google.android.material.R.id.snackbar_text));

        click(a, R.id.webhook);
        // In webhook mode a URL that does not parse is refused with url_not_valid.
        type(a, R.id.webhook_url, "not a url");
        assertNull(save(a));
        assertEquals(context.getString(R.string.url_not_valid),
                ((EditText) a.findViewById(R.id.webhook_url)).getError().toString());
    }

    @Test
    public void optionsUnlockOnlyWhenPaid() {
        // Unpaid: the options card stays hidden until a received message is typed, then appears
        // with the premium features disabled and get_premium shown.
        TaskerAddEditRule free = newRule(false);
        assertEquals(View.GONE, free.findViewById(R.id.card_view2).getVisibility());
        type(free, R.id.received_message, "x");
        assertEquals(View.VISIBLE, free.findViewById(R.id.card_view2).getVisibility());
        assertEquals(View.VISIBLE, free.findViewById(R.id.optionsLayout).getVisibility());
        assertEquals(View.VISIBLE, free.findViewById(R.id.get_premium).getVisibility());
        for (int id : new int[]{R.id.reply_delay, R.id.add_reply, R.id.gpt, R.id.webhook, R.id.tasker,
                R.id.pattern_matching, R.id.specific_times, R.id.probability_check}) {
            assertFalse(free.findViewById(id).isEnabled());
        }

        TaskerAddEditRule paid = newRule(true);
        type(paid, R.id.received_message, "x");
        assertEquals(View.GONE, paid.findViewById(R.id.get_premium).getVisibility());
        for (int id : new int[]{R.id.reply_delay, R.id.add_reply, R.id.gpt, R.id.webhook, R.id.tasker,
                R.id.pattern_matching, R.id.specific_times, R.id.probability_check}) {
            assertTrue(paid.findViewById(id).isEnabled());
        }

        // A promotion button opens that app's store page.
        click(paid, R.id.whatsapp);
        assertEquals("market://details?id=syvovex.autoresponderforwa",
                shadowOf(paid).getNextStartedActivity().getDataString());
    }

    @Test
    public void tagPickerInsertsPickedTagAtCursor() {
        ContentValues cv = new ContentValues();
        cv.put("name", "shop");
        cv.put("text", "Main St 1");
        cv.put("order_id", 1);
        // order_id 1 puts this tag first, ahead of %message%, which was not inserted here.
        db.insert("answer_replacements", null, cv);

        TaskerAddEditRule a = newRule(false);
        EditText reply = a.findViewById(R.id.reply_message);
        reply.setText("Hello world");
        reply.requestFocus();
        // The cursor sits after "Hello " (6 characters), so the picked tag is inserted there and
        // the dialog closes.
        reply.setSelection(6);
        click(a, R.id.add_tags);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listView);
        assertEquals("%shop%", ((eb.AnswerReplacement) list.getAdapter().getItem(0)).getTag());
        assertEquals("%message%", ((eb.AnswerReplacement) list.getAdapter().getItem(1)).getTag());
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Hello %shop%world", reply.getText().toString());
        assertFalse(dialog.isShowing());

        // webhook mode: the picker stays and fills the first header's value
        TaskerAddEditRule w = newRule(true);
        // In webhook mode the picker stays available and writes the tag into slot 2 of the first
        // header row, its value.
        click(w, R.id.webhook);
        assertTrue(w.findViewById(R.id.add_tags).isShown());
        click(w, R.id.add_tags);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        idle();
        assertEquals("%shop%", ((EditText) ((View[]) w.webhookRows.get(0))[2]).getText().toString());
    }
}
