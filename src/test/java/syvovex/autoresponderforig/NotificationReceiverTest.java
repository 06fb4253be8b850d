/*
 * Tests the notification listener service and its reply pipeline under Robolectric. setUp creates
 * the service and empties its contact, rule, rule-run and history tables. post feeds a message
 * notification with a free-text reply action through onNotificationPosted, and reached counts
 * incoming_sender log lines as the sign that the message got past the filters. run calls
 * DelayedReply directly with a held wake lock, and sentReplies reads the reply text out of the
 * RemoteInput results of each broadcast sent to the reply action.
 */
package syvovex.autoresponderforig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.preference.PreferenceManager;

import app.tasker.TaskerBundles;
import syvovex.autoresponderforig.tasker.receiver.FireReceiver;
import tasker.TaskerReplyReceiver;
import tasker.TaskerRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    private static final String REPLY = "test.REPLY";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The user handle as text, which the tests expect after the @ in the package keys stored in
     * prefs.
     */
    private final String user = "" + Process.myUserHandle();
    private NotificationReceiver receiver;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        receiver = Robolectric.buildService(NotificationReceiver.class).create().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (String table : new String[]{"contacts", "rules", "rule_executed", "reply_history"}) {
            receiver.database.delete(table, null, null);
        }
    }

    private NotificationCompat.Action replyAction() {
        // The PendingIntent must be mutable so the reply text can be added to the intent when the
        // action fires; setPackage keeps the broadcast inside this app.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(REPLY).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        return new NotificationCompat.Action.Builder(0, "Reply", pi)
                .addRemoteInput(new RemoteInput.Builder("text").build()).build();
    }

    private void post(String pkg, String channel) throws Exception {
        Notification n = new NotificationCompat.Builder(context, channel).setSmallIcon(R.drawable.launcher)
                .setContentTitle("Ana").setContentText("hola").addAction(replyAction()).build();
        // Clearing the log first makes reached count only the lines from this post.
        ShadowLog.clear();
        receiver.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        // Waits up to 10 s for an empty task submitted after the post, so queued work runs first
        // when the executor takes tasks in order.
        receiver.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private int reached() {
        return ShadowLog.getLogsForTag("incoming_sender").size();
    }

    @Test
    public void postedInstagramNotificationRunsTask() throws Exception {
        // A post on the reply channel records the package as package@user. Once that key is in
        // disable_package_name, the same post no longer reaches the sender step.
        post("com.instagram.android", "instagram_direct");
        assertTrue(prefs.getStringSet("package_name_set", null).contains("com.instagram.android@" + user));
        assertEquals(1, reached());

        prefs.edit().putStringSet("disable_package_name", Collections.singleton("com.instagram.android@" + user)).commit();
        post("com.instagram.android", "instagram_direct");
        assertEquals(0, reached());

        // A different package on another channel is neither recorded nor processed.
        post("com.instagram.lite", "other");
        assertFalse(prefs.getStringSet("package_name_set", null).contains("com.instagram.lite@" + user));
        assertEquals(0, reached());
    }

    /**
     * Varies the reply text, the send mode and the priority flag, with rule id 7, received count 3
     * and reply count 2. The asserts below show that 5, 1 and 4 end up as the contact, group and
     * day counters and the final 9 as the rule state.
     */
    private PowerManager.WakeLock run(String reply, String mode, int priorityAlert) {
        NotificationCompat.Action action = replyAction();
        PowerManager.WakeLock wakeLock = context.getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
        // The lock is acquired here so each test can assert that DelayedReply releases it.
        wakeLock.acquire(10000);
        NotificationTask task = new NotificationTask(receiver, null, null);
        ArrayList<RemoteInput> inputs = new ArrayList<>();
        Collections.addAll(inputs, action.getRemoteInputs());
        new DelayedReply(task, reply, mode, 0, 0, "hola", 7, "hola", "none", "Ana", "", -1L, 3, 2,
                inputs, new Bundle(), action, 0, false, false, 0, false, false, "com.instagram.android",
                priorityAlert, user, 0L, false, "", "Greeting", 5L, 1L, 6L, 4L, 0, wakeLock, 9).run();
        return wakeLock;
    }

    private List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    private List<String> sentReplies() {
        List<String> texts = new ArrayList<>();
        for (Intent i : sent(REPLY)) {
            texts.add(RemoteInput.getResultsFromIntent(i).getCharSequence("text").toString());
        }
        return texts;
    }

    /**
     * Returns the first row as its columns read as strings and joined by |, or null when the query
     * finds no row.
     */
    private String row(String sql) {
        try (Cursor c = receiver.database.rawQuery(sql, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            List<String> values = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                values.add(c.getString(i));
            }
            return String.join("|", values);
        }
    }

    @Test
    public void delayedReplySendsAllInOrderAndRecordsIt() {
        // The contact starts at reply count 2, so the expected 3 means one increment for the whole
        // run, not one per part sent.
        receiver.database.execSQL("INSERT INTO contacts (contact_name, reply_count) VALUES ('Ana', 2)");
        // Mode all sends the <#> parts in order: the ### part is dropped, %name% becomes the
        // sender, and history stores the sent parts joined again.
        PowerManager.WakeLock wakeLock = run("Hi %name%<#>###<#>Bye", "all", 1);

        assertEquals(List.of("Hi Ana", "Bye"), sentReplies());
        assertEquals(5L, prefs.getLong("reply_count_contact", 0));
        assertEquals(1L, prefs.getLong("reply_count_group", 0));
        assertEquals(4L, prefs.getLong("reply_count_day", 0));
        assertEquals("3", row("SELECT reply_count FROM contacts WHERE contact_name = 'Ana'"));
        assertEquals("Ana|7|3", row("SELECT sender, rule_id, message_count FROM rule_executed"));
        assertEquals(9, receiver.ruleStatePrefs.getInt("Ana_rule", 0));
        assertTrue(receiver.ruleStatePrefs.getLong("Ana_rule_time", 0) > 0);
        assertEquals("Ana|hola|Hi Ana<#>Bye|1",
                row("SELECT contact_name, received_message, reply_message, priority_notification FROM reply_history"));
        // One notification is expected for the recorded reply; the ### case below expects none.
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).size());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void hashReplySendsNothing() {
        // A reply that is only ### sends, records and counts nothing, yet the wake lock must still
        // be released.
        PowerManager.WakeLock wakeLock = run("###", "single", 1);
        assertTrue(sentReplies().isEmpty());
        assertNull(row("SELECT * FROM reply_history"));
        assertEquals(0L, prefs.getLong("reply_count_day", 0));
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void replyActionIsTheFreeTextRemoteInput() {
        // Neither a plain action nor a choices-only input without free-form text counts as the
        // reply action; only the added free-text action does.
        PendingIntent pi = PendingIntent.getBroadcast(context, 1, new Intent(REPLY), PendingIntent.FLAG_MUTABLE);
        RemoteInput choices = new RemoteInput.Builder("c").setChoices(new CharSequence[]{"ok"})
                .setAllowFreeFormInput(false).build();
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "c").setSmallIcon(R.drawable.launcher)
                .addAction(0, "Mark read", pi)
                .addAction(new NotificationCompat.Action.Builder(0, "Quick", pi).addRemoteInput(choices).build());
        assertNull(NotificationReceiver.getReplyAction(b.build()));
        b.addAction(replyAction());
        assertEquals("Reply", NotificationReceiver.getReplyAction(b.build()).getTitle());

        // The car reply action takes the conversation's reply PendingIntent and remote input. It
        // is null for a null conversation or one without a reply action.
        assertNull(NotificationReceiver.getCarReplyAction(null));
        RemoteInput input = new RemoteInput.Builder("voice").build();
        NotificationCompat.CarExtender.UnreadConversation conversation =
                new NotificationCompat.CarExtender.UnreadConversation.Builder("Ana").setReplyAction(pi, input).build();
        NotificationCompat.Action car = NotificationReceiver.getCarReplyAction(conversation);
        assertSame(pi, car.getActionIntent());
        assertEquals("voice", car.getRemoteInputs()[0].getResultKey());
        assertNull(NotificationReceiver.getCarReplyAction(
                new NotificationCompat.CarExtender.UnreadConversation.Builder("Ana").build()));
    }

    @Test
    public void taskerRequestIsBroadcastAndAnsweredThroughFireReceiver() {
        // as NotificationTask's tasker branch: listen for its TASKER_REPLY, then announce the request
        TaskerRequest request = new TaskerRequest(42);
        CountDownLatch latch = new CountDownLatch(1);
        // The reply receiver is registered under the request id before sendResult, so the answer
        // cannot arrive before anything listens. The request goes out as TASKER_REQUEST with no
        // target package.
        receiver.registerReceiver(new TaskerReplyReceiver(latch, request),
                new IntentFilter(receiver.getPackageName() + ".TASKER_REPLY." + request.getId()), Context.RECEIVER_NOT_EXPORTED);
        receiver.sendResult(true, "com.instagram.android", "", "hola", "Ana", false, "", false, "", "", "7",
                "Greeting", "1", "", "", "", "", String.valueOf(request.getId()));
        List<Intent> requests = sent(context.getPackageName() + ".TASKER_REQUEST");
        assertEquals(1, requests.size());
        Intent asked = requests.get(0);
        assertNull(asked.getPackage());
        assertEquals("Ana|hola|7", asked.getStringExtra("sender") + "|" + asked.getStringExtra("message")
                + "|" + asked.getStringExtra("rule_id"));

        // The plugin bundle carries the reply text, the go-to rule id and the request_id taken
        // from the request. The FIRE_SETTING broadcast goes to FireReceiver, which is expected to
        // send the matching TASKER_REPLY.
        Bundle bundle = TaskerBundles.createBasicBundle(context, "reply");
        bundle.putString("syvovex.autoresponderforig.tasker.extra.STRING_DIRECT_REPLY", "Ya voy");
        bundle.putString("syvovex.autoresponderforig.tasker.extra.STRING_GO_TO_RULE_ID", "12");
        bundle.putString("syvovex.autoresponderforig.tasker.extra.STRING_RANDOM_MESSAGE_ID", asked.getStringExtra("request_id"));
        context.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClassName(context, FireReceiver.class.getName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle));
        // Idling the main looper delivers the pending broadcasts; a latch at zero shows that
        // TaskerReplyReceiver ran.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, latch.getCount());
        assertEquals("Ya voy", request.getReply());
        assertEquals("12", request.getResult());
    }

    @Test
    public void dailyLimitLargeIconIsABitmap() {
        // NotificationTask decodes it with BitmapFactory, which gives null for an XML drawable
        assertTrue(context.getDrawable(R.drawable.launcher) instanceof BitmapDrawable);
    }

    private String time(String text) {
        // Applies the three time cleanup patterns in the order FIRST, SECOND, THIRD, removing
        // every match of each.
        return NotificationReceiver.TIME_CLEANUP_THIRD.matcher(NotificationReceiver.TIME_CLEANUP_SECOND.matcher(
                NotificationReceiver.TIME_CLEANUP_FIRST.matcher(text).replaceAll("")).replaceAll("")).replaceAll("");
    }

    @Test
    public void textRulesOnEdgeCases() {
        // CONTACT_PATTERN is expected to split only at top-level commas. An entry with a
        // parenthesised list gives its name and members as groups 2 and 3, while plain entries
        // leave them null.
        Matcher m = NotificationReceiver.CONTACT_PATTERN.matcher("Bob, Family(Mom, Dad),*ann ");
        List<String> found = new ArrayList<>();
        while (m.find()) {
            found.add(m.group(1).trim() + "|" + m.group(2) + "|" + m.group(3));
        }
        assertEquals(List.of("Bob|null|null", "Family(Mom, Dad)|Family|Mom, Dad", "*ann|null|null"), found);

        // Digits stay, including a leading zero. Am/pm markers in either case, with or without a
        // space, and an h suffix are removed.
        assertEquals("9", time("9"));
        assertEquals("09", time("09"));
        assertEquals("9", time("9pm"));
        assertEquals("12", time("12 AM"));
        assertEquals("30", time("30h"));

        // One dropped letter still counts as similar. Short words differing by one letter, an
        // added word and two empty strings do not.
        assertTrue(receiver.isSimilar("hello", "helo"));
        assertTrue(receiver.isSimilar("thanks", "thanks"));
        assertFalse(receiver.isSimilar("hi", "ho"));
        assertFalse(receiver.isSimilar("hello", "help me"));
        assertFalse(receiver.isSimilar("", ""));

        // Accents are stripped, so é, ñ and Ç become e, n and C, while punctuation and plain text
        // stay as they are.
        assertEquals("Que tal, nino? Ca va", receiver.normalizeText("Qué tal, niño? Ça va"));
        assertEquals("hola", receiver.normalizeText("hola"));
    }
}
