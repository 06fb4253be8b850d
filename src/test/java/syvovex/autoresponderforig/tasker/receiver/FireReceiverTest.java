/*
 * Checks FireReceiver end to end: each test builds a bundle with TaskerBundles and sends it as an
 * ordered broadcast through fire. It then reads the rules table, the paused file and the
 * broadcasts the shadow application recorded. The final receiver in fire stores the result code
 * and extras in fields, which the tests assert right after fire returns, so fire must idle the
 * main looper first. setUp empties the rules table, so each test sees only the rows it inserts.
 */
package syvovex.autoresponderforig.tasker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.tasker.TaskerBundles;
import jb.DatabaseHelper;

/** FIRE_SETTING broadcasts sent as Tasker sends them, to the receiver the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class FireReceiverTest {

    /**
     * Prefix of the host's extras keys: capabilities, completion intent, result code and returned
     * variables.
     */
    private static final String T = "net.dinglisch.android.tasker.extras.";
    private final Application app = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;
    /**
     * Filled by the final receiver of the latest fire.
     */
    private int resultCode;
    private Bundle resultExtras;

    @Before
    public void setUp() {
        db = DatabaseHelper.getInstance(app).getWritableDatabase();
        // Each test starts with no rules, so counts and order values depend only on its own
        // inserts.
        db.delete("rules", null, null);
    }

    /** Sends an ordered FIRE_SETTING to the plug-in's receiver, like the host, and keeps the result. */
    private void fire(Bundle bundle, int capabilities, String completionUri) {
        // The explicit class name sends the broadcast to FireReceiver alone.
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClassName(app.getPackageName(), FireReceiver.class.getName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
                .putExtra(T + "HOST_CAPABILITIES", capabilities);
        if (completionUri != null) {
            fire.putExtra(T + "COMPLETION_INTENT", completionUri);
        }
        // Cleared so that extras from an earlier fire cannot pass for this one.
        resultExtras = null;
        // The initial code is RESULT_CANCELED, so a receiver that never sets a result leaves
        // resultCode cancelled, which the version-code test relies on.
        app.sendOrderedBroadcast(fire, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                resultCode = getResultCode();
                resultExtras = getResultExtras(false);
            }
        }, null, Activity.RESULT_CANCELED, null, null);
        // Idling delivers the broadcast and runs the final receiver before fire returns, so the
        // fields are set when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fire(Bundle bundle) {
        fire(bundle, 0, null);
    }

    /**
     * Adds the rule id key that the rule actions read; null suits pause, unpause and toggle.
     */
    private Bundle basic(String action, String ruleId) {
        Bundle b = TaskerBundles.createBasicBundle(app, action);
        b.putString("syvovex.autoresponderforig.tasker.extra.STRING_RULE_ID", ruleId);
        return b;
    }

    private Bundle rule(String action, String id, String received, String reply, String pattern,
                        String delay, String screenOff, String priority, String probability) {
        // Fixed values fill the other fields in createFullBundle's order, some in forms the
        // receiver must clean: reply_delay_max "10 s", multiple_reply_delay_max "4x", pause_value
        // "3 min", req_charging "0" and req_silent null.
        return TaskerBundles.createFullBundle(app, action, id, received, reply, "Ana", "Bob", "all",
                "multi", "0", "1", "0", "1", "0", "1", "0", "1", delay, "10 s", "2", "4x", pattern,
                "minutes", "3 min", screenOff, "0", null, "0", "0", "60", priority, probability,
                null, null, null);
    }

    private ContentValues row(long id) {
        ContentValues cv = new ContentValues();
        // Returns an empty ContentValues when the row is missing, which is how deletion is
        // checked.
        try (Cursor c = db.query("rules", null, "_id = ?", new String[]{Long.toString(id)},
                null, null, null)) {
            if (c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, cv);
            }
        }
        return cv;
    }

    private long insertRule(double order) {
        ContentValues cv = new ContentValues();
        cv.put("received_message", "old");
        cv.put("reply_message", "old reply");
        cv.put("disabled", 0);
        // order_id2 sets the rule's place; the add_rule test expects a new rule at the highest
        // order plus one.
        cv.put("order_id2", order);
        return db.insert("rules", null, cv);
    }

    private String rulesId(Bundle extras) {
        // The rule id comes back as the %rule_id_action variable.
        return extras.getBundle(T + "VARIABLES").getString("%rule_id_action");
    }

    private List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<>();
        // Every broadcast the shadow recorded during the test, so the counts grow with each fire.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    @Test
    public void addRuleStoresMappedRuleAfterTheLastAndReturnsItsId() {
        // One rule at order 5, so the added rule must land at 6.
        insertRule(5);
        String done = new Intent("test.PLUGIN_DONE").setPackage(app.getPackageName())
                .toUri(Intent.URI_INTENT_SCHEME);
        // Under the none pattern the received text is trimmed and lowercased, and the two
        // characters backslash and n become a real line break; the reply is only trimmed, and "5
        // s" becomes "5".
        fire(rule("add_rule", null, " Hello\\nThere ", " Hi! ", "none", "5 s", "1", "1", "0.25"), 16, done);

        assertEquals(Activity.RESULT_OK, resultCode);
        long id = Long.parseLong(rulesId(resultExtras));
        ContentValues r = row(id);
        assertEquals("hello\nthere", r.getAsString("received_message"));
        assertEquals("Hi!", r.getAsString("reply_message"));
        assertEquals("Ana", r.getAsString("contacts"));
        assertEquals("Bob", r.getAsString("ignored_contacts"));
        assertEquals("all", r.getAsString("recipients"));
        assertEquals("multi", r.getAsString("multiple_replies"));
        assertEquals("1", r.getAsString("monday"));
        assertEquals("0", r.getAsString("tuesday"));
        assertEquals("5", r.getAsString("reply_delay"));
        assertEquals("10", r.getAsString("reply_delay_max"));
        assertEquals("4", r.getAsString("multiple_reply_delay_max"));
        assertEquals("minutes", r.getAsString("pause_type"));
        assertEquals(3, (int) r.getAsInteger("pause_value"));
        assertEquals(1, (int) r.getAsInteger("req_screen_off"));
        // A requirement of "0" and a null one are both stored as null, not as 0.
        assertNull(r.get("req_charging"));
        assertNull(r.get("req_silent"));
        assertEquals(60, (int) r.getAsInteger("prev_rule_timeout"));
        assertEquals(1, (int) r.getAsInteger("priority_alert"));
        assertEquals(0.25, r.getAsDouble("probability"), 1e-9);
        assertEquals(0, (int) r.getAsInteger("disabled"));
        assertEquals(6.0, r.getAsDouble("order_id2"), 1e-9);

        // the host asked for a completion signal: it gets the result code and the variable
        List<Intent> finished = sent("test.PLUGIN_DONE");
        assertEquals(1, finished.size());
        assertEquals(Activity.RESULT_OK, finished.get(0).getIntExtra(T + "RESULT_CODE", 0));
        assertEquals(Long.toString(id), rulesId(finished.get(0).getExtras()));

        // probability only strictly between 0 and 1; a pattern other than none/normal keeps case;
        // a host without variable support gets none back
        String[] probabilities = {"1", "0", "1.5", "abc", ""};
        for (String p : probabilities) {
            // Each rule uses the regex pattern, priority "0" and screenOff "0", with no
            // capabilities and no completion intent.
            fire(rule("add_rule", null, "Hello", "Hi", "regex", null, "0", "0", p), 0, null);
            assertEquals(Activity.RESULT_OK, resultCode);
            assertFalse(resultExtras != null && resultExtras.containsKey(T + "VARIABLES"));
        }
        try (Cursor c = db.rawQuery("SELECT received_message, probability, priority_alert, "
                + "req_screen_off, order_id2 FROM rules WHERE _id > ? ORDER BY _id",
                new String[]{Long.toString(id)})) {
            assertEquals(probabilities.length, c.getCount());
            // Orders continue after the first added rule, 7 to 11 for the five probabilities, and
            // every stored probability, priority and screen-off value is null.
            double order = 7;
            while (c.moveToNext()) {
                assertEquals("Hello", c.getString(0));
                assertTrue(c.isNull(1));
                assertTrue(c.isNull(2));
                assertTrue(c.isNull(3));
                assertEquals(order++, c.getDouble(4), 1e-9);
            }
        }
    }

    @Test
    public void editRuleChangesTheRule() {
        long id = insertRule(2);
        // The normal pattern lowercases too: "Buenos DIAS" is stored as "buenos dias".
        fire(rule("edit_rule", Long.toString(id), "Buenos DIAS", "Hola", "normal", "7", "0", "0", "0.5"), 16, null);

        assertEquals(Long.toString(id), rulesId(resultExtras));
        ContentValues r = row(id);
        assertEquals("buenos dias", r.getAsString("received_message"));
        assertEquals("Hola", r.getAsString("reply_message"));
        assertEquals("7", r.getAsString("reply_delay"));
        assertEquals(0.5, r.getAsDouble("probability"), 1e-9);
        // Editing keeps the rule's order and adds no row.
        assertEquals(2.0, r.getAsDouble("order_id2"), 1e-9);
        assertEquals(1L, DatabaseUtils.queryNumEntries(db, "rules"));
    }

    @Test
    public void enableDisableToggleAndDeleteRule() {
        long id = insertRule(1);
        long other = insertRule(2);
        String sid = Long.toString(id);

        // Only the targeted rule changes; the other stays enabled throughout.
        fire(basic("disable_rule", sid));
        assertEquals(1, (int) row(id).getAsInteger("disabled"));
        assertEquals(0, (int) row(other).getAsInteger("disabled"));
        fire(basic("enable_rule", sid));
        assertEquals(0, (int) row(id).getAsInteger("disabled"));
        fire(basic("toggle_rule", sid));
        assertEquals(1, (int) row(id).getAsInteger("disabled"));
        fire(basic("toggle_rule", sid));
        assertEquals(0, (int) row(id).getAsInteger("disabled"));
        fire(basic("delete_rule", sid));
        // row returns no columns once the rule is deleted.
        assertEquals(0, row(id).size());
        assertEquals(1L, DatabaseUtils.queryNumEntries(db, "rules"));
        fire(basic("toggle_rule", sid)); // the rule is gone: nothing changes
        assertEquals(Activity.RESULT_OK, resultCode);
        assertEquals(0, (int) row(other).getAsInteger("disabled"));
    }

    @Test
    public void pauseUnpauseAndToggleMoveThePausedFileAndUpdateTheUi() {
        String ui = "syvovex.autoresponderforig.updateui";
        // The paused file's existence is the pause state; toggle flips it, so the two toggles
        // after unpause give true, then false.
        boolean[] expected = {true, false, true, false};
        String[] actions = {"pause", "unpause", "toggle", "toggle"};
        for (int i = 0; i < actions.length; i++) {
            fire(basic(actions[i], null));
            assertEquals(actions[i], expected[i], app.getFileStreamPath("paused").exists());
            List<Intent> updates = sent(ui);
            // Each fire adds exactly one UI update broadcast.
            assertEquals(i + 1, updates.size());
            Intent last = updates.get(i);
            assertEquals(app.getPackageName(), last.getPackage());
            // The default is the opposite of the expected value, so a missing paused extra fails.
            assertEquals(expected[i], last.getBooleanExtra("paused", !expected[i]));
        }
    }

    @Test
    public void bundleWithoutVersionCodeOrWithUnknownActionIsIgnored() {
        long id = insertRule(1);
        Bundle noVersion = basic("disable_rule", Long.toString(id));
        noVersion.remove("syvovex.autoresponderforig.tasker.extra.INT_VERSION_CODE");
        // Without the version code the receiver leaves the initial RESULT_CANCELED in place.
        fire(noVersion, 16, null);
        assertEquals(Activity.RESULT_CANCELED, resultCode);
        // Action names are compared with case, so Delete_rule deletes nothing.
        fire(basic("Delete_rule", Long.toString(id)));

        // Neither broadcast disabled, deleted or announced anything.
        assertEquals(0, (int) row(id).getAsInteger("disabled"));
        assertTrue(sent("syvovex.autoresponderforig.updateui").isEmpty());
        assertEquals(1L, DatabaseUtils.queryNumEntries(db, "rules"));
    }
}
