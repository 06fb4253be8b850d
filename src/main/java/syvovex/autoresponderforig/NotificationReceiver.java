package syvovex.autoresponderforig;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zentazo.ig.utils.LicenseGate;

import org.apache.commons.lang3.StringUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import jb.DatabaseHelper;
import replies.PendingReply;

/**
 * The notification listener: each posted notification goes to a NotificationTask on a background thread.
 * Holds the state the tasks share (settings, database, reply actions seen) and the text rules they match with.
 */
public class NotificationReceiver extends NotificationListenerService {

    // invisible marks (zero-width and direction characters) that messengers put around names and texts
    static final Pattern CLEANUP_PATTERN = Pattern.compile("[\\u200B-\\u200F\\u202A-\\u202E\\u2060-\\u2064\\uFEFF]");
    // one entry of a comma list: a name, group(1), or "Group(member, member)", group(2) and group(3)
    static final Pattern CONTACT_PATTERN = Pattern.compile("\\s*(([^,()]+)\\(([^)]*)\\)|[^,()]+)");
    // hour or minute of a time range: am/pm marks, then spaces, then anything else but digits
    static final Pattern TIME_CLEANUP_FIRST = Pattern.compile("(?i)[ap]m");
    static final Pattern TIME_CLEANUP_SECOND = Pattern.compile("\\s+");
    static final Pattern TIME_CLEANUP_THIRD = Pattern.compile("[^0-9]");

    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences ruleStatePrefs;
    SharedPreferences.Editor ruleStateEditor;
    DatabaseHelper dbHelper;
    SQLiteDatabase database;
    FirebaseAnalytics analytics;
    final Random random = new Random();
    long lastDate;
    boolean premium;
    boolean replyEnabled;
    Looper looper;
    final List<PendingReply> pendingReplies = Collections.synchronizedList(new ArrayList<PendingReply>());
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    private HandlerThread replyThread;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        ruleStatePrefs = getSharedPreferences("rule_state", Context.MODE_PRIVATE);
        ruleStateEditor = ruleStatePrefs.edit();
        dbHelper = DatabaseHelper.getInstance(this);
        database = dbHelper.getWritableDatabase();
        analytics = FirebaseAnalytics.getInstance(this);
        replyThread = new HandlerThread("DelayedReply");
        replyThread.start();
        looper = replyThread.getLooper();
        refreshSettings();
        replyEnabled = isReplyEnabled();
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        replyThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        executor.execute(new NotificationTask(this, sbn, sbn));
    }

    void refreshSettings() {
        lastDate = prefs.getLong("date", 0);
        premium = LicenseGate.isProActive(this);
    }

    boolean isReplyEnabled() {
        return !getFileStreamPath("paused").exists();
    }

    void logState() {
        Log.d("NotificationReceiver", "reply enabled: " + replyEnabled + ", premium: " + premium
                + ", pending replies: " + pendingReplies.size());
    }

    /**
     * Reports one handled message: a reply sent (replied) goes into reply_history; a Tasker request is
     * broadcast; the screen is told to update.
     */
    void sendResult(boolean enabled, String packageName, String threadId, String receivedMessage, String sender,
                    boolean isGroup, String groupSender, boolean replied, String replyMessage, String sentMessage,
                    String ruleId, String ruleLabel, String receivedCount, String replyCount, String priority,
                    String dialogflowContext, String processingTime, String taskerRequestId) {
        if (replied) {
            ContentValues values = new ContentValues();
            values.put("contact_name", sender);
            values.put("sender_name", groupSender);
            values.put("is_group", isGroup);
            values.put("received_message", receivedMessage);
            values.put("reply_message", sentMessage);
            values.put("priority_notification", priority.isEmpty() ? 0 : Integer.parseInt(priority));
            values.put("timestamp", System.currentTimeMillis());
            database.insert("reply_history", null, values);
        }
        if (!taskerRequestId.isEmpty()) {
            // For a Tasker profile: it answers with the plug-in's reply action quoting request_id.
            Intent request = new Intent(getPackageName() + ".TASKER_REQUEST");
            request.putExtra("request_id", taskerRequestId);
            request.putExtra("sender", sender);
            request.putExtra("group_sender", groupSender);
            request.putExtra("message", receivedMessage);
            request.putExtra("rule_id", ruleId);
            sendBroadcast(request);
        }
        Intent intent = new Intent("syvovex.autoresponderforig.updateui");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** The notification's action that takes free text through a RemoteInput; null when it has none. */
    static NotificationCompat.Action getReplyAction(Notification notification) {
        for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
            NotificationCompat.Action action = NotificationCompat.getAction(notification, i);
            if (action != null && action.getRemoteInputs() != null) {
                for (RemoteInput remoteInput : action.getRemoteInputs()) {
                    if (remoteInput.getAllowFreeFormInput()) {
                        return action;
                    }
                }
            }
        }
        return null;
    }

    /** An action made of the car extender's reply intent and RemoteInput; null when there is none. */
    static NotificationCompat.Action getCarReplyAction(NotificationCompat.CarExtender.UnreadConversation conversation) {
        if (conversation == null || conversation.getReplyPendingIntent() == null || conversation.getRemoteInput() == null) {
            return null;
        }
        return new NotificationCompat.Action.Builder(0, "Reply", conversation.getReplyPendingIntent())
                .addRemoteInput(conversation.getRemoteInput()).build();
    }

    String toLowerCaseText(String text) {
        return text.toLowerCase();
    }

    /** Letters, digits and single spaces only. */
    String condenseText(String text) {
        return text.replaceAll("[^\\p{L}\\p{M}\\p{N}\\s]", "").replaceAll("\\s+", " ").trim();
    }

    /** The text without accents. */
    String normalizeText(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** A rule text with a capital letter is matched case-sensitively. */
    boolean keepsCase(String ruleText) {
        return !ruleText.equals(ruleText.toLowerCase());
    }

    /** A rule text with punctuation or symbols (other than the pattern marks * and /) is matched with them. */
    boolean keepsCharacters(String ruleText) {
        String text = ruleText.replace("*", "").replace("/", "");
        return !condenseText(text).equals(text.replaceAll("\\s+", " ").trim());
    }

    /** Equal but for a slip: at most one edit in four characters of the longer text. */
    boolean isSimilar(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        int allowed = Math.max(a.length(), b.length()) / 4;
        return StringUtils.getLevenshteinDistance(a, b, allowed) != -1;
    }

    /** Whether the message contains one of the comma-separated keywords, ignoring case and accents. */
    boolean matchesAnyKeyword(String keywords, String message) {
        String text = normalizeText(toLowerCaseText(message));
        for (String keyword : StringUtils.split(keywords, ',')) {
            keyword = normalizeText(toLowerCaseText(keyword.trim()));
            if (!keyword.isEmpty() && text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
