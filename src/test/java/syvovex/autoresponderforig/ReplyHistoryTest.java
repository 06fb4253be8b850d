/*
 * Drives MainActivity under Robolectric against the real reply_history table, checking the history
 * list, one contact's conversation and the troubleshooting panel. Each test starts with a saved
 * session and an empty table, then inserts rows through row(). It builds the activity with
 * start(), which drains the main looper so queued loading has finished before any view is read.
 * item() forces a measure and layout pass so the RecyclerView has holders to inspect, and
 * assertShown() checks that exactly one of the three panels is visible. The troubleshooting tests
 * reach their panel through the options menu and read back the Intent each button started.
 */
package syvovex.autoresponderforig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.zentazo.ig.auth.AuthGate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;

import jb.DatabaseHelper;

/** Reply history, a contact's conversation and the troubleshooting screen, all in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReplyHistoryTest {

    /**
     * Milliseconds in one day; 5 * DAY puts a row five days back, which makes the list show it
     * with a date as well as a time (see the assertion on its timestamp).
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance, and every row time and every expected formatted string is
     * derived from it, so the test and the app agree on which row is "today".
     */
    private final long now = ShadowSystem.currentTimeMillis(); // the clock the app code sees

    @Before
    public void signInWithEmptyHistory() {
        // A stored session keeps MainActivity's sign-in gate from finishing the activity and
        // starting another screen, which is what Tour shows for a signed-out user.
        AuthGate.saveSession(context, "token-0123456789", "ana@example.org", "Ana", 7);
        // A null where clause deletes every row, so list positions depend only on the rows this
        // test inserts.
        DatabaseHelper.getInstance(context).getWritableDatabase().delete("reply_history", null, null);
    }

    /**
     * Inserts one history row; group is 1 for a group chat and 0 otherwise, priority 1 makes the
     * item show the bell, and time is in milliseconds.
     */
    private void row(String contact, String sender, int group, String received, String reply, int priority, long time) {
        ContentValues v = new ContentValues();
        v.put("contact_name", contact);
        v.put("sender_name", sender);
        v.put("is_group", group);
        v.put("received_message", received);
        v.put("reply_message", reply);
        v.put("priority_notification", priority);
        v.put("timestamp", time);
        DatabaseHelper.getInstance(context).getWritableDatabase().insert("reply_history", null, v);
    }

    /**
     * Three rows: a group message five days old, and two from Bob three days ago and now. Bob's
     * "Hi<#>there" is shown with a newline in place of <#>, and "###" is shown as the dont_reply
     * string; only the newest row has priority.
     */
    private void twoContacts() {
        row("Team", "Ann", 1, "Lunch?", "Sure", 0, now - 5 * DAY);
        row("Bob", "Bob", 0, "Hello", "Hi<#>there", 0, now - 3 * DAY);
        row("Bob", "Bob", 0, "Again", "###", 1, now);
    }

    private MainActivity start() {
        // setup() runs create, start and resume; idling the main looper then lets posted work such
        // as list loading complete.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Holders exist only after layout, so this lays the list out in a fixed 1080 by 4000 box
     * first; a position that did not get laid out has no holder, and the call below would then
     * throw on null.
     */
    private View item(MainActivity a, int listId, int position) {
        RecyclerView list = a.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Visible means VISIBLE for the wanted panel and GONE, not INVISIBLE, for the other two.
     */
    private void assertShown(MainActivity a, int shownId) {
        for (int id : new int[]{R.id.history_list, R.id.chat_list, R.id.troubleshoot_view}) {
            assertEquals(id == shownId ? View.VISIBLE : View.GONE, a.findViewById(id).getVisibility());
        }
    }

    @Test
    public void historyListsRepliesNewestFirst() {
        twoContacts();
        MainActivity a = start();
        assertShown(a, R.id.history_list);
        // One item per stored row: three rows give three items, with no merging by contact.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.history_list)).getAdapter().getItemCount());

        // Position 0 is the row stamped now, so the list is ordered newest first.
        View today = item(a, R.id.history_list, 0);
        assertEquals("Bob", text(today, R.id.contact_name));
        assertEquals("Again", text(today, R.id.received_message));
        assertEquals(context.getString(R.string.dont_reply), text(today, R.id.reply_message));
        assertEquals("🔔", text(today, R.id.reply_emoji));
        // A reply from today shows only the short time.
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(now)), text(today, R.id.timestamp));

        assertEquals("Hi\nthere", text(item(a, R.id.history_list, 1), R.id.reply_message));

        View group = item(a, R.id.history_list, 2);
        assertEquals("Team: Ann", text(group, R.id.contact_name));
        assertEquals("", text(group, R.id.reply_emoji));
        // A reply five days old shows the medium date plus the short time.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(now - 5 * DAY)),
                text(group, R.id.timestamp));

        // a holder that showed the bell, recycled for a reply without priority
        RecyclerView list = a.findViewById(R.id.history_list);
        // One holder bound first to position 0 (with the bell) and then to position 1 (without)
        // checks that binding clears the emoji instead of keeping the earlier one.
        RecyclerView.ViewHolder reused = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(reused, 0);
        list.getAdapter().bindViewHolder(reused, 1);
        assertEquals("", text(reused.itemView, R.id.reply_emoji));

        // a reply recorded while the list shows: the listener's updateui broadcast refreshes it
        row("Cleo", "Cleo", 0, "Hey", "Hello", 0, now + 1000);
        // Restricting the broadcast to the app's own package and idling delivers it to the
        // activity's receiver; the new row at now + 1000 is the newest, so it must appear at
        // position 0.
        context.sendBroadcast(new Intent("syvovex.autoresponderforig.updateui").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cleo", text(item(a, R.id.history_list, 0), R.id.contact_name));
    }

    @Test
    public void tappingAReplyOpensThatContactsConversation() {
        twoContacts();
        MainActivity a = start();
        // Position 0 is Bob's newest reply, so Bob's conversation opens.
        item(a, R.id.history_list, 0).performClick();
        assertShown(a, R.id.chat_list);

        DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Expected order, oldest first: a date bubble for each day, then the received message,
        // then the reply; Bob's two rows over two days give six items.
        String[] texts = {day.format(new Date(now - 3 * DAY)), "Hello", "Hi\nthere",
                day.format(new Date(now)), "Again", context.getString(R.string.dont_reply)};
        // Indexed by bubble type: 0 is the date bubble, 1 the contact's message, 2 the app's
        // reply.
        int[] colors = {R.color.chat_daily_bubble_color, R.color.chat_other_message_color, R.color.chat_my_message_color};
        int[] types = {0, 1, 2, 0, 1, 2};
        assertEquals(texts.length, ((RecyclerView) a.findViewById(R.id.chat_list)).getAdapter().getItemCount());
        for (int i = 0; i < texts.length; i++) {
            View bubble = item(a, R.id.chat_list, i);
            assertEquals(texts[i], text(bubble, R.id.message));
            assertEquals(ContextCompat.getColor(context, colors[types[i]]),
                    ((MaterialCardView) bubble.findViewById(R.id.card_view)).getCardBackgroundColor().getDefaultColor());
            // Date bubbles hide the time view; message bubbles show it.
            assertEquals(types[i] == 0 ? View.GONE : View.VISIBLE, bubble.findViewById(R.id.time).getVisibility());
        }
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(now)),
                text(item(a, R.id.chat_list, 5), R.id.time));

        // Back from the conversation returns to the history list instead of closing the activity.
        a.onBackPressed();
        assertShown(a, R.id.history_list);
    }

    /**
     * Opens the panel through the menu item and checks that its fragment has inflated a view.
     */
    private MainActivity troubleshooting() {
        MainActivity a = start();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_not_working));
        assertShown(a, R.id.troubleshoot_view);
        assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.troubleshoot_not_working).getView());
        return a;
    }

    /**
     * Returns the next started Intent, or null when the click started nothing; each call consumes
     * one entry from the started-activity queue.
     */
    private Intent click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void troubleshootingButtonsStartTheirSettings() {
        // Both the request and the app-details intents carry this package: URI as their data.
        Uri app = Uri.parse("package:" + context.getPackageName());
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.android.settings";
        handler.activityInfo.name = "RequestIgnoreBatteryOptimizations";
        // Registering a handler makes the request intent resolvable, and with it the panel keeps
        // battery_settings_card3 visible; the next test, with no handler, sees it GONE.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app), handler);
        MainActivity a = troubleshooting();
        assertEquals(View.VISIBLE, a.findViewById(R.id.battery_settings_card3).getVisibility());

        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, click(a, R.id.battery_settings).getAction());
        Intent details = click(a, R.id.battery_settings2);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(app, details.getData());
        Intent request = click(a, R.id.battery_settings3);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals(app, request.getData());
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, click(a, R.id.notification_settings).getAction());
        // No toast means every button found its settings screen.
        assertEquals(0, ShadowToast.shownToastCount());

        a.onBackPressed();
        assertShown(a, R.id.history_list);
    }

    @Test
    public void troubleshootingWithoutHandlersHidesRequestAndShowsToasts() {
        // With activity checking on, starting an intent that has no matching activity fails, so
        // every button takes its failure path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity a = troubleshooting();
        assertEquals(View.GONE, a.findViewById(R.id.battery_settings_card3).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.plus3).getVisibility());

        for (int id : new int[]{R.id.battery_settings, R.id.battery_settings2, R.id.notification_settings}) {
            assertNull(click(a, id));
        }
        // One toast per button: all three clicks failed and showed could_not_find_setting.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.could_not_find_setting), ShadowToast.getTextOfLatestToast());
    }
}
