/*
 * Handles one posted notification on a worker thread: it filters by package and per-chat settings,
 * pulls the sender and message out of the extras, records the notification in the contacts table,
 * then walks the rules table to pick one reply rule. A chosen rule's reply text may then be
 * replaced by an external source (Dialogflow, a webhook, the "tasker" mode or a structured reply
 * builder) before the delays are worked out. The reply itself is posted as a DelayedReply on the
 * receiver's looper under a partial wake lock. A per-rule hold timestamp keeps the same rule from
 * firing again for that sender until the wait is over. All shared state lives on the
 * NotificationReceiver: its preferences, rule-state preferences, database handle and
 * pendingReplies list are read and written along the way. Some early exits report through
 * receiver.sendResult, while others return without a report.
 */
package syvovex.autoresponderforig;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import db.DialogflowRequestTask;

import replies.PendingReply;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tasker.TaskerReplyReceiver;
import tasker.TaskerRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.ConditionChecks;
import qb.PauseController;

import jb.DatabaseHelper;

/**
 * Processes an incoming notification, matches it against the reply rules and schedules the reply.
 */
class NotificationTask implements Runnable {
        /**
         * Supplies every piece of shared state used here: preferences and their editor, rule-state
         * preferences and editor, the database handle, pendingReplies, the looper, and the helpers
         * for text handling, condition checks and result reporting.
         */
        final NotificationReceiver receiver;
        /**
         * The notification whose package, id, extras, actions, when value and post time drive the
         * whole run.
         */
        final StatusBarNotification notification;
        /**
         * Only its user handle is read. That handle becomes the thread id, which forms the second
         * half of every package@thread key.
         */
        final StatusBarNotification userNotification;
    /**
     * Only stores the three references; nothing is read or written until run executes.
     */
    NotificationTask(NotificationReceiver receiver, StatusBarNotification notification, StatusBarNotification userNotification) {
        this.receiver = receiver;
            this.notification = notification;
            this.userNotification = userNotification;
        }

        /**
         * Runs the whole pipeline once and returns early at each filter. The order matters: the
         * contact's timestamps are stored before the reply switch is checked, and received_count
         * is raised before any rule is tested. As a result a message is counted and marked as seen
         * even when no reply follows.
         */
        @Override
        public void run() {
            // Start time for processingTime, which is measured up to the point where the reply is
            // scheduled. It therefore includes any blocking external request made below.
            long processingStart = System.currentTimeMillis();
            String packageName = notification.getPackageName();
            // The user handle's string form serves as the thread id, so chats seen under different
            // device users or profiles get separate package@thread keys.
            String threadId = "" + userNotification.getUser();
            // Collects the RemoteInputs of the reply action. It is filled when an action is found,
            // may be replaced by restored inputs later, and is finally handed to DelayedReply.
            ArrayList<RemoteInput> incomingRemoteInputs = new ArrayList<>();
            // The simple setting selects where the whitelist comes from. "all" and "custom" read
            // the free-text package_name list, "all2" (also the default) means no whitelist, and
            // any other value is itself used as the comma-separated list. For example, "custom"
            // with package_name " a.b, c.d " yields "a.b, c.d" after trimming.
            String whitelistedPackages = receiver.prefs.getString("package_name_simple","all2");
            if (whitelistedPackages.equals("all") || whitelistedPackages.equals("custom")) {
                whitelistedPackages = receiver.prefs.getString("package_name", "").trim();
            } else if (whitelistedPackages.equals("all2")) {
                whitelistedPackages = "";
            }

            // Called once per task, after the whitelist has been read and before any receiver
            // helper such as isReplyEnabled or the text normalizers runs.
            receiver.refreshSettings();

            // testNotification marks the app's own notification with the fixed id below.
            // hasSpecificVersion means that notification names a target chat.
            // packageNameWhitelisted lets a test without a target pass the whitelist check.
            boolean testNotification = false;
            boolean packageNameWhitelisted = false;
            boolean hasSpecificVersion = false;

            // A notification from this app with id 735799 is treated as a test message. When its
            // specific_version extra is not blank, it has the form package@thread and makes the
            // test act as if it came from that chat: "com.example.app@thread1" sets packageName
            // "com.example.app" and threadId "thread1". A blank extra marks the test as
            // whitelisted instead.
            if (packageName.toLowerCase().equals(receiver.context.getPackageName()) && notification.getId() == 735799) {
                String specificVersion = notification.getNotification().extras.getString("specific_version");
                if (!specificVersion.trim().isEmpty()) {
                    packageName = StringUtils.split(specificVersion, '@')[0];
                    threadId = StringUtils.split(specificVersion, '@')[1];
                    hasSpecificVersion = true;
                } else {
                    packageNameWhitelisted = true;
                }
                testNotification = true;
            }

            // A list made only of commas and spaces counts as no whitelist. For example, " , ,"
            // becomes an empty list, which the check below treats as unconfigured.
            if (whitelistedPackages.replace(",", "").trim().isEmpty()) {
                whitelistedPackages = "";
            }

            // Entries are lowercased and trimmed before comparing, but packageName is compared as
            // it is. For example, entry " Com.A.B " matches package "com.a.b". With no whitelist,
            // StringUtils.split returns no entries and the loop does nothing.
            for (String wh:StringUtils.split(whitelistedPackages, ',')) {
                if (wh.toLowerCase().trim().equals(packageName)) packageNameWhitelisted = true;
            }

            // Processing continues in two cases: no whitelist is set and the package passes these
            // substring checks, or the package (or a test without a target) was whitelisted above.
            // Any other notification ends the task without any record.
            if ((whitelistedPackages.equals("") && (packageName.toLowerCase().contains("com.instagra") || packageName.toLowerCase().contains("com.parallel.space") || packageName.toLowerCase().contains("") || packageName.toLowerCase().contains("com.excelliance.multiaccount") || packageName.toLowerCase().contains("com.excean.parallelspace"))) || packageNameWhitelisted) {
                // From Android 8.0 on, a notification from a package that passes this check is
                // dropped unless its channel id starts with "instagram" in lower case. Channels
                // only exist from that release, so older releases skip the channel test entirely.
                if (((packageName.toLowerCase().contains("com.parallel.space") || packageName.toLowerCase().contains("")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !notification.getNotification().getChannelId().toLowerCase().startsWith("instagram"))) {
                    return;
                }

                // copy, the set returned by SharedPreferences must not be modified
                Set<String> packageNameSet = new HashSet<>(receiver.prefs.getStringSet("package_name_set", new HashSet<String>()));

                // Each chat seen is recorded once as package@thread in package_name_set. Plain
                // test notifications are left out because they have no real chat. apply updates
                // the in-memory preferences at once and writes to disk in the background.
                if (!packageNameSet.contains(packageName + "@" + threadId) && (!testNotification || hasSpecificVersion)) {
                    packageNameSet.add(packageName + "@" + threadId);
                    receiver.prefsEditor.putStringSet("package_name_set", packageNameSet);
                    receiver.prefsEditor.apply();
                }

                // Chats the user switched off are listed as package@thread in
                // disable_package_name. A plain test notification ignores this list, so it can
                // always be tried.
                Set<String> disabledPackageNameSet = receiver.prefs.getStringSet("disable_package_name", new HashSet<String>());

                if (disabledPackageNameSet.contains(packageName + "@" + threadId) && (!testNotification || hasSpecificVersion)) {
                    return;
                }

                // The reply action is looked up first on the notification itself and then on its
                // car-extender unread conversation. Both lookups may give null, in which case a
                // stored action may be restored near the end.
                NotificationCompat.Action waVoiceAction = NotificationReceiver.getReplyAction(notification.getNotification());
                NotificationCompat.Action notificationAction = waVoiceAction;

                if (notificationAction == null) {
                    NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(notification.getNotification());
                    NotificationCompat.Action carAction = NotificationReceiver.getCarReplyAction(carExtender.getUnreadConversation());
                    notificationAction = carAction;
                }

                // Raw text fields from the notification extras. Only the title and the text drive
                // the logic below; the other fields are only logged, and the whole extras bundle
                // is later handed to DelayedReply.
                Bundle extras = notification.getNotification().extras;
                String sender = extras.getString(Notification.EXTRA_TITLE);
                CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
                String text2 = extras.getString(Notification.EXTRA_SUB_TEXT);
                CharSequence[] textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                String infoText = extras.getString(Notification.EXTRA_INFO_TEXT);
                String summaryText = extras.getString(Notification.EXTRA_SUMMARY_TEXT);
                String conversationTitle = extras.getString(Notification.EXTRA_CONVERSATION_TITLE);
                CharSequence bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                String tickerText = "";

                // tickerText defaults to an empty string, so the log below prints that instead of
                // reaching its null branch when the notification has no ticker.
                if (notification.getNotification().tickerText != null) {
                    tickerText = notification.getNotification().tickerText.toString();
                }

                // Diagnostic dump of the extracted fields between two separator lines. Each branch
                // chooses between a fixed word and the value, so every Log.d call gets a non-null
                // message.
                receiver.logState();
                Log.d("****", "||||||||||||||||||||||||||||||||||");

                if (sender == null) {
                    Log.d("incoming_sender", "null");
                } else {
                    Log.d("incoming_sender", sender);
                }

                if (text == null) {
                    Log.d("incoming_message", "null");
                } else {
                    Log.d("incoming_message", text.toString());
                }

                if (text2 == null) {
                    Log.d("sub_text", "null");
                } else {
                    Log.d("sub_text", text2);
                }

                // For text lines only the last entry is logged; an empty array logs "empty"
                // instead of indexing past its end.
                if (textLines == null) {
                    Log.d("text_lines", "null");
                } else if (textLines.length > 0) {
                    Log.d("text_lines", textLines[textLines.length - 1].toString());
                } else {
                    Log.d("text_lines", "empty");
                }

                if (infoText == null) {
                    Log.d("info_text", "null");
                } else {
                    Log.d("info_text", infoText);
                }

                if (summaryText == null) {
                    Log.d("summary_text", "null");
                } else {
                    Log.d("summary_text", summaryText);
                }

                if (conversationTitle == null) {
                    Log.d("conversation_title", "null");
                } else {
                    Log.d("conversation_title", conversationTitle);
                }

                if (bigText == null) {
                    Log.d("", "null");
                } else {
                    Log.d("", bigText.toString());
                }

                if (tickerText != null) {
                    Log.d("tickerText", tickerText);
                } else {
                    Log.d("tickerText", "null");
                }

               Log.d("****", "||||||||||||||||||||||||||||||||||");
                // Both title and text are required. A notification lacking either ends the task
                // here, after its chat key has already been stored in package_name_set.
                if (sender != null && text != null) {
                    // senderText starts as the notification text. The cleanup below also changes
                    // sender, which from here on serves as the contact key in the database and the
                    // preferences.
                    String senderText = text.toString();
                    try {
                        // Both strings pass through CLEANUP_PATTERN. Any NullPointerException
                        // raised during the cleanup is only printed, and the values keep whatever
                        // they held at that moment.
                        senderText = NotificationReceiver.CLEANUP_PATTERN.matcher(senderText.replaceAll("", "")).replaceAll("");
                        sender = NotificationReceiver.CLEANUP_PATTERN.matcher(sender.replaceAll("", "")).replaceAll("").replace("", "").replace("", "").replace("", "");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if (senderText.contains("")) return;

                    if (senderText.startsWith("(")) {
                        senderText = senderText.replaceFirst("", "").trim();
                    }

                    // When the title is the generic "Instagram", the real name is taken from the
                    // message text: the part before the first ':' if there is one, otherwise the
                    // first space-separated word. For example, "alex: see you" gives sender
                    // "alex". Any failure sets the placeholder "[name_error]".
                    if (sender.equals("Instagram")) {
                        try {
                            if (senderText.contains(":")) {
                                sender = senderText.split(":")[0];
                            } else {
                                sender = senderText.split(" ")[0];
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sender = "[name_error]";
                        }
                    }

                    boolean isGroup = false;
                    String groupSender = "";
                    // Strips a leading "name: " prefix. The greedy .* removes everything up to the
                    // last ": " within one line, so "alex: re: hi" becomes "hi". Text without ": "
                    // stays unchanged.
                    String incomingMessage = senderText.replaceFirst(".*: ", "");
                    // For MessagingStyle notifications, the person of the newest listed message
                    // becomes groupSender. It stays empty when there is no style, no message or no
                    // person.
                    NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification.getNotification());
                    if (style != null) {
                        List<NotificationCompat.MessagingStyle.Message> messages = style.getMessages();
                        if (messages != null && !messages.isEmpty()) {
                            NotificationCompat.MessagingStyle.Message message = messages.get(messages.size()-1);
                            if (message.getPerson() != null) {
                                groupSender = (String) message.getPerson().getName();
                            }
                        }
                    }

                    // A found action is stored at once as a PendingReply, so a later notification
                    // of the same chat that lacks an action can reuse it. The key drops everything
                    // up to the last "@ ", so "Team @ alex" becomes "alex". Entries are appended
                    // on each such notification and never replace an earlier one.
                    if (notificationAction != null) {
                        incomingRemoteInputs.addAll(Arrays.asList(notificationAction.getRemoteInputs()));
                        PendingReply pendingReply = new PendingReply();
                        pendingReply.setKey(sender.replaceFirst(".*@ ", ""));
                        pendingReply.setAction(notificationAction);
                        pendingReply.setRemoteInputs(incomingRemoteInputs);
                        pendingReply.setRestorable(false);
                        receiver.pendingReplies.add(pendingReply);
                    }

                    // This branch is the only place isGroup becomes true. Group handling (group
                    // contact patterns, the is_group column, groupSender matching) therefore
                    // applies only to test notifications that take this branch.
                    if (testNotification && sender.startsWith("")) {
                        sender = sender.replaceFirst("", "");
                        isGroup = true;
                    }

                    // Defaults used when the contact has no row yet or reading it fails. A last
                    // timestamp of 0 lets any notification through the duplicate check below.
                    long lastTimestamp = 0;
                    long firstNotificationTimestamp = 0;

                    int contactId = 0;

                    boolean contactExists = false;

                    // The database helper and an open writable database are created lazily and
                    // kept on the receiver, so later tasks reuse them. A closed handle is reopened
                    // rather than used.
                    if (receiver.dbHelper == null) {
                        receiver.dbHelper = DatabaseHelper.getInstance(receiver.getApplicationContext());
                    }

                    if (receiver.database == null || !receiver.database.isOpen()) {
                        receiver.database = receiver.dbHelper.getWritableDatabase();
                    }

                    try {
                        // Reads the contact's stored notification timestamps and row id by exact
                        // contact_name. Only the first row is used if several rows share the name.
                        String[] projection = {"", "last_notification_timestamp", "last_notification_first_post_timestamp"};
                        String selection = "contact_name = ?";
                        String[] selectionArgs = {sender};
                        String sortOrder = "";

                        // If the query itself fails, contactExists stays false and an insert
                        // follows below. If only the column reads fail, contactExists is already
                        // true but the timestamps stay at 0.
                        Cursor c = receiver.database.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
                        if (c.getCount() > 0) {
                            contactExists = true;

                            c.moveToFirst();

                            try {
                                lastTimestamp = c.getLong(c.getColumnIndexOrThrow("last_notification_timestamp"));
                                firstNotificationTimestamp = c.getLong(c.getColumnIndexOrThrow("last_notification_first_post_timestamp"));
                                contactId = c.getInt(c.getColumnIndexOrThrow(""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            contactExists = false;
                        }

                        c.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.i("NotificationReceiver", "Last notification timestamp: " + lastTimestamp + " Notification timestamp: " + notification.getNotification().when);

                    // Duplicate guard: a notification whose when value is not newer than the
                    // stored last_notification_timestamp is treated as already handled. For
                    // example, with 1500 stored, when 1500 returns here, while when 1600 passes
                    // and becomes the new stored value.
                    if (notification.getNotification().when <= lastTimestamp) {
                        Log.i("NotificationReceiver", "Notification timestamp: return");
                        return;
                    } else {
                        // In this branch when always exceeds lastTimestamp, so the post time is
                        // always recorded as this notification's first post timestamp.
                        if (notification.getNotification().when != lastTimestamp) {
                            firstNotificationTimestamp = notification.getPostTime();
                        }
                        lastTimestamp = notification.getNotification().when;
                    }

                    // Existing contacts only get their two timestamps updated. New ones are
                    // inserted with zeroed counters and the group and test flags of this
                    // notification. Each write runs in its own transaction, which commits only if
                    // setTransactionSuccessful was reached before endTransaction.
                    if (contactExists) {
                        receiver.database.beginTransaction();
                        try {
                            ContentValues values = new ContentValues();
                            values.put("last_notification_timestamp", lastTimestamp);
                            values.put("last_notification_first_post_timestamp", firstNotificationTimestamp);
                            String selection = "contact_name = ?";
                            String[] selectionArgs = {sender};

                            receiver.database.update("contacts", values, selection, selectionArgs);
                            receiver.database.setTransactionSuccessful();
                        } finally {
                            receiver.database.endTransaction();
                        }
                    } else {
                        // New contacts start with received_count and reply_count at 0. The counter
                        // update further down raises received_count to 1 for this very message.
                        ContentValues values = new ContentValues();
                        values.put("contact_name", sender);
                        values.put("is_group", isGroup);
                        values.put("is_test_chat", testNotification);
                        values.put("received_count", 0);
                        values.put("reply_count", 0);
                        values.put("last_notification_timestamp", lastTimestamp);
                        values.put("last_notification_first_post_timestamp", firstNotificationTimestamp);
                        values.put("cleverbot_cs", "");

                        receiver.database.beginTransaction();

                        try {
                            long newRowId = receiver.database.insert("contacts", null, values);
                            Log.d("Contact added with ID:", Long.toString(newRowId));
                            // The new row id becomes contactId, narrowed from long to int, and is
                            // later handed to DelayedReply.
                            contactId = (int)newRowId;
                            receiver.database.setTransactionSuccessful();
                        } finally {
                            receiver.database.endTransaction();
                        }
                    }

                    // Checked after the timestamps are stored. A notification that arrives while
                    // replies are off is still marked as seen, so it will not be answered once
                    // replies are turned on again.
                    receiver.replyEnabled = receiver.isReplyEnabled();

                    if (!receiver.replyEnabled) {
                        // Its first argument is false; every other sendResult call in this task
                        // passes true.
                        receiver.sendResult(false, packageName, "", incomingMessage, sender, isGroup, groupSender, false, "", "", "", "","","", "", "", "", "");
                        return;
                    }

                    // Id of the rule last answered for this sender, or 0 if there is none. It
                    // decides which subrules are eligible and feeds the repeat prevention near the
                    // end.
                    int lastRuleId = receiver.ruleStatePrefs.getInt(sender + "_rule", 0);

                    Log.i("incoming_sender", sender);
                    Log.i("incoming_message", incomingMessage);
                    Log.i("isGroup", String.valueOf(isGroup));
                    Log.i("last_rule_id", String.valueOf(lastRuleId));

                    String[] projection = {"received_count", "is_test_chat", "first_message_timestamp", "reply_count"};
                    String selection = "contact_name = ?";
                    String[] selectionArgs = {sender};
                    String sortOrder = "";

                    // Second read of the same contact row, this time for counters. It runs after
                    // the insert above, so a new contact is found here as well.
                    Cursor c = receiver.database.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);

                    // lastTimestamp2 is the processing time of this message. It also seeds
                    // first_message_timestamp when the contact has none yet.
                    long lastTimestamp2 = System.currentTimeMillis();
                    int receivedCount = 0;
                    boolean updateTest = true;
                    long firstTimestamp = lastTimestamp2;
                    int replyCount = 0;

                    // A missing row or column throws inside this try. The exception is printed and
                    // the defaults stay, which leaves receivedCount at 0.
                    try {
                        c.moveToFirst();

                        // The received counter is raised in memory here and written back below.
                        // For example, a stored 4 becomes 5 for this message.
                        receivedCount = c.getInt(c.getColumnIndexOrThrow("received_count")) + 1;

                        // updateTest stays true when the stored flag is null or 1. Only a chat
                        // stored as non-test (0) keeps its flag when a test notification arrives.
                        if ( c.isNull(c.getColumnIndexOrThrow("is_test_chat"))) {
                            updateTest = true;
                        } else {
                            updateTest = c.getInt(c.getColumnIndexOrThrow("is_test_chat")) == 1;
                        }

                        if ( c.isNull(c.getColumnIndexOrThrow("first_message_timestamp"))) {
                            firstTimestamp = lastTimestamp2;
                        } else {
                            firstTimestamp = c.getLong(c.getColumnIndexOrThrow("first_message_timestamp"));
                        }

                        replyCount = c.getInt(c.getColumnIndexOrThrow("reply_count"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    boolean isWelcome = false;

                    // The welcome case covers a first message (count 1) and also the fallback
                    // count of 0 left by a failed read.
                    if (receivedCount <= 1) isWelcome = true;

                    // Writes back the counters and timestamps. is_test_chat is rewritten only when
                    // updateTest holds, and is_group is skipped when a test notification hits a
                    // chat stored as non-test, so tests do not overwrite a real chat's flags.
                    receiver.database.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("received_count", receivedCount);
                        if (updateTest) values.put("is_test_chat", testNotification);
                        values.put("first_message_timestamp", firstTimestamp);
                        values.put("last_message_timestamp", lastTimestamp2);
                        if (!testNotification || updateTest) values.put("is_group", isGroup);
                        String selection2 = "contact_name = ?";
                        String[] selectionArgs2 = {sender};

                        receiver.database.update("contacts", values, selection2, selectionArgs2);

                        receiver.database.setTransactionSuccessful();

                        Log.d("Received count contact", Integer.toString(receivedCount));
                    } finally {
                        receiver.database.endTransaction();
                    }

                    c.close();

                    // Every rule column the matching loop reads. The cursor stays open across the
                    // loop and is closed on both ways out of this stretch: the early dont_reply_if
                    // exit and the line after the loop.
                    String[] columns = {"", "label", "received_message", "reply_message", "recipients", "contacts", "ignored_contacts", "reply_delay", "reply_delay_max", "multiple_reply_delay", "multiple_reply_delay_max", "disabled", "pattern_matching", "multiple_replies", "specific_times", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "pause_type", "show_ad", "pause_value", "subrule_of", "go_to_rule", "req_screen_off", "req_charging", "req_silent", "req_do_not_disturb", "req_car_mode", "prev_rule_timeout", "priority_alert", "probability", "package_names"};

                    // Subrules (subrule_of > 0) sort before top-level rules, then by order_id2
                    // ascending, so an eligible follow-up of the previous rule wins over any
                    // top-level rule. For example, with last rule 7, a rule with subrule_of 7 is
                    // tested before every rule with subrule_of 0.
                    String order = "(CASE WHEN subrule_of > 0 THEN 1 ELSE 0 END) DESC, order_id2";

                    Cursor rulesCursor = receiver.database.query(
                            "rules",
                            columns,
                            null,
                            null,
                            null,
                            null,
                            order
                    );

                    String recipient = "";

                    if (isGroup) {
                        recipient = "";
                    } else {
                        recipient = "";
                    }

                    // Four variants of the message for matching. For each rule text, keepsCase and
                    // keepsCharacters choose the variant compared: both give the original message,
                    // keepsCase alone the condensed original, keepsCharacters alone the lowercase
                    // text, and neither the condensed lowercase text. The fourth, normalized
                    // condensed lowercase variant serves the "similar" mode.
                    String receivedMessageLowerCase = receiver.toLowerCaseText(incomingMessage);
                    String receivedMessageAlphaNumeric = receiver.condenseText(incomingMessage);
                    String receivedMessageCondensed = receiver.condenseText(receivedMessageLowerCase);
                    String receivedMessageCondensedLowerCase = receiver.normalizeText(receivedMessageCondensed);

                    // Unignore command: in a one-to-one chat, a non-empty message equal (ignoring
                    // case) to the unignore_message setting removes the sender from
                    // ignored_contacts, and a comma left at the front is trimmed. It runs before
                    // the ignore check below, which therefore already sees the shortened list.
                    if (!isGroup && receiver.prefs.getString("unignore_message","").trim().equalsIgnoreCase(incomingMessage) && !incomingMessage.isEmpty()) {
                        String ignoredContactsStr = receiver.prefs.getString("ignored_contacts", "");

                        String newIgnoredContacts = ignoredContactsStr.replaceAll("" + Pattern.quote(sender) + "", "");

                        if (newIgnoredContacts.startsWith(",")) {
                            newIgnoredContacts = newIgnoredContacts.substring(1).trim();
                        }

                        receiver.prefsEditor.putString("ignored_contacts", newIgnoredContacts);
                        receiver.prefsEditor.apply();
                    }

                    // A message matching any keyword of dont_reply_if ends processing before any
                    // rule is tested. The rules cursor has to be closed on this path, because the
                    // line after the loop that normally closes it is never reached.
                    String dontReplyIf = receiver.prefs.getString("dont_reply_if", "").trim();
                    if (!dontReplyIf.isEmpty() && receiver.matchesAnyKeyword(dontReplyIf, incomingMessage)) {
                        // The received count is passed as text in the thirteenth argument.
                        receiver.sendResult(true, packageName, "", incomingMessage, sender, isGroup, groupSender, false, "","","","","" + Integer.toString(receivedCount),"", "", "", "", "");
                        rulesCursor.close();
                        return;
                    }

                    // isSpecific tells whether the sender is in the global specific_contacts list.
                    // Each CONTACT_PATTERN match is one entry. For a group entry with a chat part
                    // (group 2) and a member list (group 3), the chat must match the sender and
                    // one listed member must match groupSender. Otherwise group 1 is tested
                    // against the sender and, in groups, against groupSender. Asterisks are
                    // removed before each pattern is built, and the scan stops at the first hit.
                    boolean isSpecific = false;
                    String specificContacts = receiver.prefs.getString("specific_contacts", "");

                    if (!specificContacts.trim().isEmpty()) {
                        Matcher m = NotificationReceiver.CONTACT_PATTERN.matcher(specificContacts);
                        while (m.find()) {
                            if (isGroup && m.group(2) != null && m.group(3) != null && !groupSender.isEmpty()) {
                                if (Pattern.matches("" + m.group(2).trim().replace("*", "") + "", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                    for (String specificOutGroup:
                                            StringUtils.split(m.group(3), ',')) {
                                        if (Pattern.matches("" + specificOutGroup.trim().replace("*", "") + "", groupSender.replace("", "").replace("", "").replace("", "").trim())) {
                                            isSpecific = true;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                    isSpecific = true;
                                }

                                if (isGroup && !groupSender.isEmpty()) {
                                    if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", groupSender.replace("", "").replace("", "").replace("", "").trim())) {
                                        isSpecific = true;
                                    }
                                }
                            }

                            if (isSpecific) {
                                break;
                            }
                        }
                    }

                    // isIgnored applies the same entry rules to the global ignored_contacts list,
                    // as it stands after the unignore step above.
                    boolean isIgnored = false;
                    String ignoredContacts = receiver.prefs.getString("ignored_contacts", "");

                    if (!ignoredContacts.trim().isEmpty()) {
                        Matcher m = NotificationReceiver.CONTACT_PATTERN.matcher(ignoredContacts);
                        while (m.find()) {
                            if (isGroup && m.group(2) != null && m.group(3) != null && !groupSender.isEmpty()) {
                                if (Pattern.matches("" + m.group(2).trim().replace("*", "") + "", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                    for (String specificOutGroup:
                                            StringUtils.split(m.group(3), ',')) {
                                        if (Pattern.matches("" + specificOutGroup.trim().replace("*", "") + "", groupSender.replace("", "").replace("", "").replace("", "").trim())) {
                                            isIgnored = true;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                    isIgnored = true;
                                }

                                if (isGroup && !groupSender.isEmpty()) {
                                    if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", groupSender.replace("", "").replace("", "").replace("", "").trim())) {
                                        isIgnored = true;
                                    }
                                }
                            }

                            if (isIgnored) {
                                break;
                            }
                        }
                    }

                    // Values of the chosen rule. Each rule that matches overwrites them, using -1
                    // for a delay that is blank or unreadable. For the first-reply delay and its
                    // maximum, the global setting later replaces that -1.
                    int ruleId = 0;
                    int replyDelay = 0;
                    int replyDelayMax = 0;
                    int multipleReplyDelay = 0;
                    int multipleReplyDelayMax = 0;
                    String ruleReceivedMessage = "";
                    String patternMatching = "";
                    String multipleRepliesInt = "single";
                    String replyMessage = "";
                    int showAd = 0;
                    int goToRule = 0;
                    int priorityAlert = 0;
                    String ruleLabel = "";

                    // foundRule stops the scan at the first concrete match. starCancel records
                    // that a "*" rule in "none" mode was already captured as a fallback.
                    // ruleAFound is true for enabled rules.
                    boolean foundRule = false;
                    boolean starCancel = false;
                    boolean ruleAFound = false;

                    // Scans the rules in the sort order above. Every skip inside uses continue,
                    // which moves on to the next rule.
                    while (rulesCursor.moveToNext() && !foundRule) {
                        // disabled == 0 marks an enabled rule; a disabled rule is passed over
                        // without any further check.
                        if (rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("disabled")) == 0) {
                            ruleAFound = true;
                        } else {
                            ruleAFound = false;
                        }

                        if (ruleAFound) {
                            if (recipient.contains(rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("recipients")))) {
                                int subruleOf = 0;

                                if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("subrule_of"))) {
                                    subruleOf = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("subrule_of"));
                                }

                                // Top-level rules are always eligible; a subrule is eligible only
                                // when its parent is the rule last answered for this sender. For
                                // example, lastRuleId 7 admits subrule_of 7 but not subrule_of 9.
                                if (subruleOf == 0 || subruleOf == lastRuleId) {
                                    ruleReceivedMessage = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("received_message"));
                                    patternMatching = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("pattern_matching"));
                                    String ruleContacts = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("contacts"));
                                    String ruleIgnoredContacts = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("ignored_contacts"));

                                    // Each optional condition column falls back to a neutral value
                                    // when null: 0 for the requirement flags and the timeout, 1.0
                                    // for the probability, and empty for the package list.
                                    int reqScreenOff = 0;
                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("req_screen_off"))) {
                                        reqScreenOff = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("req_screen_off"));
                                    }

                                    int reqCharging = 0;
                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("req_charging"))) {
                                        reqCharging = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("req_charging"));
                                    }

                                    int reqSilent = 0;
                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("req_silent"))) {
                                        reqSilent = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("req_silent"));
                                    }

                                    int reqDoNotDisturb = 0;
                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("req_do_not_disturb"))) {
                                        reqDoNotDisturb = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("req_do_not_disturb"));
                                    }

                                    int reqCarMode = 0;
                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("req_car_mode"))) {
                                        reqCarMode = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("req_car_mode"));
                                    }

                                    // prev_rule_timeout is in seconds. The rule stays eligible
                                    // only while the sender's last rule time plus this timeout is
                                    // still in the future. For example, last time 100000 ms and
                                    // timeout 60 keep the rule open until 160000 ms; 0 turns the
                                    // condition off.
                                    int prevRuleTimeout = 0;
                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("prev_rule_timeout"))) {
                                        prevRuleTimeout = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("prev_rule_timeout"));
                                    }

                                    // A probability other than 1.0 is drawn against a uniform
                                    // value in [0, 1), and the rule passes when the draw is at
                                    // most the probability. With 0.3 it passes roughly three times
                                    // in ten; exactly 1.0 skips the draw.
                                    double ruleProbability = 1.0;
                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("probability"))) {
                                        ruleProbability = rulesCursor.getDouble(rulesCursor.getColumnIndexOrThrow("probability"));
                                    }

                                    // package_names holds comma-separated package@thread keys,
                                    // each trimmed before comparison, for example "a.b@x , c.d@y".
                                    String packageNames = "";
                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("package_names"))) {
                                        packageNames = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("package_names")).trim();
                                    }

                                    // All of these must hold. The package list is empty, the
                                    // notification is a plain test, or the list holds this
                                    // package@thread key. Every required device state is present.
                                    // The previous-rule timeout has not run out. The probability
                                    // draw succeeds. The global specific and ignored lists count
                                    // only for rules without a contact or ignore list of their
                                    // own.
                                    if ((packageNames.isEmpty() || (testNotification && !hasSpecificVersion) || Arrays.asList(StringUtils.stripAll(StringUtils.split(packageNames,','))).contains(packageName + "@" + threadId)) &&
                                            !(reqScreenOff == 1 && !ConditionChecks.isScreenOff(receiver.context)) &&
                                            !(reqCharging == 1 && !ConditionChecks.isCharging(receiver.context)) &&
                                            !(reqSilent == 1 && !ConditionChecks.isSilent(receiver.context)) &&
                                            !(reqDoNotDisturb == 1 && !ConditionChecks.isDoNotDisturb(receiver.context)) &&
                                            !(reqCarMode == 1 && !ConditionChecks.isCarMode(receiver.context)) &&
                                            !(prevRuleTimeout != 0 && receiver.ruleStatePrefs.getLong(sender + "_rule_time", 0) + prevRuleTimeout * 1000 < System.currentTimeMillis()) &&
                                            !(ruleProbability != 1.0 && (ThreadLocalRandom.current().nextDouble() > ruleProbability)) &&
                                            !(!specificContacts.trim().isEmpty() && ruleContacts.trim().isEmpty() && !isSpecific) &&
                                            !(!ignoredContacts.trim().isEmpty() && ruleIgnoredContacts.trim().isEmpty() && isIgnored)) {

                                            // A rule-level contact list, if present, takes the
                                            // place of the global specific check: at least one
                                            // entry must match, under the same group and member
                                            // rules. Unlike the global scan, this loop does not
                                            // stop at the first hit.
                                            if (!ruleContacts.trim().isEmpty()) {
                                                boolean isContactEnabled = false;

                                                Matcher m = NotificationReceiver.CONTACT_PATTERN.matcher(ruleContacts);
                                                while (m.find()) {
                                                    if (isGroup && m.group(2) != null && m.group(3) != null && !groupSender.isEmpty()) {
                                                        if (Pattern.matches("" + m.group(2).trim().replace("*", "") + "", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                                            for (String ruleContactsOutGroup:
                                                                    StringUtils.split(m.group(3), ',')) {
                                                                if (Pattern.matches("" + ruleContactsOutGroup.trim().replace("*", "") + "", groupSender.replace("", "").replace("", "").replace("", "").trim())) {
                                                                    isContactEnabled = true;
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                                            isContactEnabled = true;
                                                        }

                                                        if (isGroup && !groupSender.isEmpty()) {
                                                            if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", groupSender.replace("", "").replace("", "").replace("", "").trim())) {
                                                                isContactEnabled = true;
                                                            }
                                                        }
                                                    }
                                                }

                                                // This continue belongs to the rule loop, so a
                                                // sender outside the rule's contacts moves on to the
                                                // next rule.
                                                if (!isContactEnabled) {
                                                    continue;
                                                }
                                            }

                                            // A rule-level ignore list works the same way and
                                            // skips the rule when any entry matches the sender or,
                                            // in groups, the member.
                                            if (!ruleIgnoredContacts.trim().isEmpty()) {
                                                boolean isContactIgnored = false;

                                                Matcher m = NotificationReceiver.CONTACT_PATTERN.matcher(ruleIgnoredContacts);
                                                while (m.find()) {
                                                    if (isGroup && m.group(2) != null && m.group(3) != null && !groupSender.isEmpty()) {
                                                        if (Pattern.matches("" + m.group(2).trim().replace("*", "") + "", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                                            for (String ruleContactsOutGroup:
                                                                    StringUtils.split(m.group(3), ',')) {
                                                                if (Pattern.matches("" + ruleContactsOutGroup.trim().replace("*", "") + "", groupSender.replace("", "").replace("", "").replace("", "").trim())) {
                                                                    isContactIgnored = true;
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                                            isContactIgnored = true;
                                                        }

                                                        if (isGroup && !groupSender.isEmpty()) {
                                                            if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", groupSender.replace("", "").replace("", "").replace("", "").trim())) {
                                                                isContactIgnored = true;
                                                            }
                                                        }
                                                    }
                                                }

                                                if (isContactIgnored) {
                                                    continue;
                                                }
                                            }

                                                // With specific_times set, the rule applies only
                                                // inside one of today's time ranges. Each weekday
                                                // column holds comma-separated ranges; spaces are
                                                // removed and ':' becomes '.'. For example, "9:00 -
                                                // 17:30, 20:00-22:00" turns into
                                                // "9.00-17.30,20.00-22.00" and yields two ranges.
                                                int specificTimesInt = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("specific_times"));
                                                boolean specificTimesBool = specificTimesInt == 1;
                                                String mondayTime = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("monday"));
                                                String tuesdayTime = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("tuesday"));
                                                String wednesdayTime = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("wednesday"));
                                                String thursdayTime = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("thursday"));
                                                String fridayTime = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("friday"));
                                                String saturdayTime = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("saturday"));
                                                String sundayTime = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("sunday"));

                                                Calendar currentTimeCalendar = Calendar.getInstance();
                                                // The day of week comes from a second Calendar
                                                // instance and picks the matching weekday column in
                                                // the switch below.
                                                int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                                                if (specificTimesBool) {
                                                    boolean isInTimeRange = false;
                                                    try {
                                                        String todayTime = "";

                                                        switch (today) {
                                                            case Calendar.SUNDAY:
                                                                todayTime = sundayTime.replace(" ","").replace(":",".");
                                                                break;
                                                            case Calendar.MONDAY:
                                                                todayTime = mondayTime.replace(" ","").replace(":",".");
                                                                break;
                                                            case Calendar.TUESDAY:
                                                                todayTime = tuesdayTime.replace(" ","").replace(":",".");
                                                                break;
                                                            case Calendar.WEDNESDAY:
                                                                todayTime = wednesdayTime.replace(" ","").replace(":",".");
                                                                break;
                                                            case Calendar.THURSDAY:
                                                                todayTime = thursdayTime.replace(" ","").replace(":",".");
                                                                break;
                                                            case Calendar.FRIDAY:
                                                                todayTime = fridayTime.replace(" ","").replace(":",".");
                                                                break;
                                                            case Calendar.SATURDAY:
                                                                todayTime = saturdayTime.replace(" ","").replace(":",".");
                                                                break;
                                                        }

                                                        String[] times = StringUtils.stripAll(StringUtils.split(todayTime,','));

                                                        // a rule without a time range for today is skipped
                                                        if (!todayTime.contains("-")) {
                                                            continue;
                                                        }

                                                        // Each range is split at '-' into begin and end, and
                                                        // each end at '.' into hour and minute, so
                                                        // "9.00-17.30" gives hour 9, minute 00 and hour 17,
                                                        // minute 30. Items without '-' or with only one side
                                                        // are passed over.
                                                        for (String time : times) {
                                                            if (time.contains("-")) {
                                                                String[] timeRange = StringUtils.stripAll(StringUtils.split(time,'-'));

                                                                if (timeRange.length > 1) {
                                                                    String[] beginHalves = StringUtils.stripAll(StringUtils.split(timeRange[0], '.'));
                                                                    String[] endHalves = StringUtils.stripAll(StringUtils.split(timeRange[1], '.'));

                                                                    if (beginHalves.length > 0 && endHalves.length > 0) {
                                                                        Calendar beginCalendar = Calendar.getInstance();
                                                                        // Hours and minutes go through the three
                                                                        // TIME_CLEANUP patterns before parsing. Anything
                                                                        // Integer.parseInt cannot read throws and ends the
                                                                        // whole check through the catch below.
                                                                        String beginHourString = NotificationReceiver.TIME_CLEANUP_THIRD.matcher(NotificationReceiver.TIME_CLEANUP_SECOND.matcher(NotificationReceiver.TIME_CLEANUP_FIRST.matcher(beginHalves[0]).replaceAll("")).replaceAll("")).replaceAll("");
                                                                        int beginHour = Integer.parseInt(beginHourString);

                                                                        if (timeRange[0].toLowerCase().contains("")) {
                                                                            beginCalendar.set(Calendar.HOUR_OF_DAY, beginHour + (beginHour == 12 ? 0 : 12));
                                                                        } else {
                                                                            beginCalendar.set(Calendar.HOUR_OF_DAY, beginHour + (timeRange[0].toLowerCase().contains("") && beginHour == 12 ? 0 - 12 : 0));
                                                                        }

                                                                        // A missing minute part means minute 0. Seconds and
                                                                        // milliseconds of both calendars keep the values of
                                                                        // the moment they were created, since only the hour
                                                                        // and minute are set.
                                                                        if (beginHalves.length > 1)
                                                                            beginCalendar.set(Calendar.MINUTE, Integer.parseInt(NotificationReceiver.TIME_CLEANUP_THIRD.matcher(NotificationReceiver.TIME_CLEANUP_SECOND.matcher(NotificationReceiver.TIME_CLEANUP_FIRST.matcher(beginHalves[1]).replaceAll("")).replaceAll("")).replaceAll("")));
                                                                        else
                                                                            beginCalendar.set(Calendar.MINUTE, 0);

                                                                        Calendar endCalendar = Calendar.getInstance();
                                                                        String endHourString = NotificationReceiver.TIME_CLEANUP_THIRD.matcher(NotificationReceiver.TIME_CLEANUP_SECOND.matcher(NotificationReceiver.TIME_CLEANUP_FIRST.matcher(endHalves[0]).replaceAll("")).replaceAll("")).replaceAll("");
                                                                        int endHour = Integer.parseInt(endHourString);

                                                                        if (timeRange[1].toLowerCase().contains(""))
                                                                            endCalendar.set(Calendar.HOUR_OF_DAY, endHour + (endHour == 12 ? 0 : 12));
                                                                        else
                                                                            endCalendar.set(Calendar.HOUR_OF_DAY, endHour + (timeRange[1].toLowerCase().contains("") && endHour == 12 ? 24 - 12 : 0));

                                                                        if (endHalves.length > 1)
                                                                            endCalendar.set(Calendar.MINUTE, Integer.parseInt(NotificationReceiver.TIME_CLEANUP_THIRD.matcher(NotificationReceiver.TIME_CLEANUP_SECOND.matcher(NotificationReceiver.TIME_CLEANUP_FIRST.matcher(endHalves[1]).replaceAll("")).replaceAll("")).replaceAll("")));
                                                                        else
                                                                            endCalendar.set(Calendar.MINUTE, 0);

                                                                        // Both bounds are exclusive: the current time must
                                                                        // be strictly after the begin and strictly before
                                                                        // the end on the same day. One matching range is
                                                                        // enough, and later ranges cannot undo it.
                                                                        if (currentTimeCalendar.after(beginCalendar) && currentTimeCalendar.before(endCalendar)) {
                                                                            isInTimeRange = true;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        // A parsing failure is only logged. isInTimeRange
                                                        // keeps whatever the earlier ranges set, so without
                                                        // an earlier hit the rule is skipped.
                                                        Log.e("NotificationReceiver", "specific_times failed");
                                                    }

                                                    if (!isInTimeRange) {
                                                        continue;
                                                    }
                                                }

                                                // Pause check: once the rule has run for this
                                                // sender, pause_value and pause_type keep it silent
                                                // for a number of received messages or for a time
                                                // span. A value of 0 or less turns the check off.
                                                boolean isPaused = false;
                                                Cursor cursor = null;
                                                try {
                                                    String pauseType = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("pause_type"));
                                                    long pauseValue = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("pause_value"));

                                                    if (pauseValue > 0) {
                                                        String[] pauseProjection = {"", ""};
                                                        // The rule id is passed as a LIKE argument, and only
                                                        // the first returned row is consulted.
                                                        String pauseSelection = "sender = ? AND rule_id LIKE ?";
                                                        String[] pauseSelectionArgs = {sender, String.valueOf(rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("")))};

                                                        cursor = receiver.database.query("rule_executed", pauseProjection, pauseSelection, pauseSelectionArgs, null, null, "");
                                                        if (cursor.moveToFirst()) {
                                                            // Time units are converted to milliseconds, for
                                                            // example 5 minutes to 300000, in long arithmetic
                                                            // because pauseValue is a long. Any other type keeps
                                                            // the raw value, which is what leaves a "messages"
                                                            // count unconverted.
                                                            switch (pauseType) {
                                                                case "seconds":
                                                                    pauseValue = pauseValue * 1000;
                                                                    break;
                                                                case "minutes":
                                                                    pauseValue = pauseValue * 60 * 1000;
                                                                    break;
                                                                case "hours":
                                                                    pauseValue = pauseValue * 60 * 60 * 1000;
                                                                    break;
                                                                case "days":
                                                                    pauseValue = pauseValue * 24 * 60 * 60 * 1000;
                                                                    break;
                                                            }

                                                            // Message pause: the rule stays paused while at most
                                                            // pauseValue messages have arrived since the stored
                                                            // message_count. With pause 3 and a stored 10, count
                                                            // 12 pauses (2 ≤ 3) and count 14 does not (4 > 3).
                                                            if (pauseType.equals("messages")) {
                                                                if (receivedCount - cursor.getInt(cursor.getColumnIndexOrThrow("message_count")) <= pauseValue) {
                                                                    isPaused = true;
                                                                }
                                                            } else {
                                                                // Time pause: the rule stays paused while the time
                                                                // since the stored timestamp is at most the
                                                                // converted pauseValue.
                                                                long lastTimestamp3 = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));

                                                                if ((System.currentTimeMillis() - lastTimestamp3) <= pauseValue)
                                                                    isPaused = true;
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // Any failure, such as a missing column, is printed
                                                    // and leaves the rule unpaused. The finally block
                                                    // closes the pause cursor on every path.
                                                    e.printStackTrace();
                                                } finally {
                                                    if (cursor != null)
                                                        cursor.close();
                                                }

                                                if (isPaused) {
                                                    continue;
                                                }

                                                // Mode "none" (exact): each trimmed, non-empty comma
                                                // entry is normalized and compared with the message
                                                // variant chosen by that entry's keepsCase and
                                                // keepsCharacters, after lowercasing and
                                                // normalizing. The first equal entry is a match.
                                                if (patternMatching.equals("none")) {
                                                    boolean isExactMatch = false;
                                                    for (String exactMessage : StringUtils.split(ruleReceivedMessage,',')) {
                                                        exactMessage = exactMessage.trim();

                                                        if (!exactMessage.isEmpty()) {
                                                            boolean messageMatches = receiver.normalizeText(exactMessage).equals(receiver.normalizeText((receiver.keepsCase(exactMessage) ? (receiver.keepsCharacters(exactMessage) ? incomingMessage : receivedMessageAlphaNumeric) : (receiver.keepsCharacters(exactMessage) ? receivedMessageLowerCase : receivedMessageCondensed)).toLowerCase()));

                                                            if (messageMatches) {
                                                                isExactMatch = true;
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    // Besides the entries, a rule text that contains a
                                                    // comma is also compared as a whole with the
                                                    // message, so a message carrying the same commas can
                                                    // match as one piece.
                                                    if (isExactMatch || (ruleReceivedMessage.contains(",") && receiver.normalizeText(ruleReceivedMessage.trim()).equals(receiver.normalizeText((receiver.keepsCase(ruleReceivedMessage.trim()) ? (receiver.keepsCharacters(ruleReceivedMessage.trim()) ? incomingMessage : receivedMessageAlphaNumeric) : (receiver.keepsCharacters(ruleReceivedMessage.trim()) ? receivedMessageLowerCase : receivedMessageCondensed)).toLowerCase()))))
                                                    {
                                                        // The row's reply, id, label, mode, ad flag, go-to
                                                        // rule, priority alert and delay settings become the
                                                        // chosen values; foundRule then ends the scan after
                                                        // this row.
                                                        replyMessage = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_message"));
                                                        ruleId = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow(""));
                                                        String remoteRepliesString = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay"));
                                                        String remoteRepliesString2 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay_max"));
                                                        String remoteRepliesString3 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay"));
                                                        String remoteRepliesString4 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                                                        multipleRepliesInt = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_replies"));
                                                        ruleLabel = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("label"));
                                                        showAd = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("show_ad"));

                                                        int goToRule2 = 0;
                                                        if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("go_to_rule"))) {
                                                            goToRule2 = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("go_to_rule"));
                                                        }

                                                        goToRule = goToRule2;

                                                        int priorityAlert2 = 0;
                                                        if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("priority_alert"))) {
                                                            priorityAlert2 = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("priority_alert"));
                                                        }

                                                        priorityAlert = priorityAlert2;

                                                        // Delays are stored as text. Null, empty or
                                                        // unparseable values become -1, which for the
                                                        // first-reply delay and its maximum means the global
                                                        // reply_delay settings are used later.
                                                        int replyDelayInt = -1;
                                                        if (remoteRepliesString != null && !remoteRepliesString.equals("")) {
                                                            try {
                                                                replyDelayInt = Integer.parseInt(remoteRepliesString);
                                                            } catch (Exception e) {
                                                                replyDelayInt = -1;
                                                            }
                                                        }

                                                        replyDelay = replyDelayInt;

                                                        int replyDelayMaxInt = -1;
                                                        if (remoteRepliesString2 != null && !remoteRepliesString2.equals("")) {
                                                            try {
                                                                replyDelayMaxInt = Integer.parseInt(remoteRepliesString2);
                                                            } catch (Exception e) {
                                                                replyDelayMaxInt = -1;
                                                            }
                                                        }

                                                        replyDelayMax = replyDelayMaxInt;

                                                        int multipleReplyDelayInt = -1;
                                                        if (remoteRepliesString3 != null && !remoteRepliesString3.equals("")) {
                                                            try {
                                                                multipleReplyDelayInt = Integer.parseInt(remoteRepliesString3);
                                                            } catch (Exception e) {
                                                                multipleReplyDelayInt = -1;
                                                            }
                                                        }

                                                        multipleReplyDelay = multipleReplyDelayInt;

                                                        int multipleReplyDelayMaxInt = -1;
                                                        if (remoteRepliesString4 != null && !remoteRepliesString4.equals("")) {
                                                            try {
                                                                multipleReplyDelayMaxInt = Integer.parseInt(remoteRepliesString4);
                                                            } catch (Exception e) {
                                                                multipleReplyDelayMaxInt = -1;
                                                            }
                                                        }

                                                        multipleReplyDelayMax = multipleReplyDelayMaxInt;

                                                        foundRule = true;
                                                    }

                                                    // the first wildcard rule is remembered as fallback
                                                    if (ruleReceivedMessage.equals("*") && !starCancel) {
                                                        replyMessage = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_message"));
                                                        ruleId = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow(""));
                                                        String remoteRepliesString = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay"));
                                                        String remoteRepliesString2 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay_max"));
                                                        String remoteRepliesString3 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay"));
                                                        String remoteRepliesString4 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                                                        multipleRepliesInt = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_replies"));
                                                        ruleLabel = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("label"));
                                                        showAd = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("show_ad"));

                                                        int goToRule2 = 0;
                                                        if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("go_to_rule"))) {
                                                            goToRule2 = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("go_to_rule"));
                                                        }

                                                        goToRule = goToRule2;

                                                        int priorityAlert2 = 0;
                                                        if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("priority_alert"))) {
                                                            priorityAlert2 = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("priority_alert"));
                                                        }

                                                        priorityAlert = priorityAlert2;

                                                        int replyDelayInt = -1;
                                                        if (remoteRepliesString != null && !remoteRepliesString.equals("")) {
                                                            try {
                                                                replyDelayInt = Integer.parseInt(remoteRepliesString);
                                                            } catch (Exception e) {
                                                                replyDelayInt = -1;
                                                            }
                                                        }

                                                        replyDelay = replyDelayInt;

                                                        int replyDelayMaxInt = -1;
                                                        if (remoteRepliesString2 != null && !remoteRepliesString2.equals("")) {
                                                            try {
                                                                replyDelayMaxInt = Integer.parseInt(remoteRepliesString2);
                                                            } catch (Exception e) {
                                                                replyDelayMaxInt = -1;
                                                            }
                                                        }

                                                        replyDelayMax = replyDelayMaxInt;

                                                        int multipleReplyDelayInt = -1;
                                                        if (remoteRepliesString3 != null && !remoteRepliesString3.equals("")) {
                                                            try {
                                                                multipleReplyDelayInt = Integer.parseInt(remoteRepliesString3);
                                                            } catch (Exception e) {
                                                                multipleReplyDelayInt = -1;
                                                            }
                                                        }

                                                        multipleReplyDelay = multipleReplyDelayInt;

                                                        int multipleReplyDelayMaxInt = -1;
                                                        if (remoteRepliesString4 != null && !remoteRepliesString4.equals("")) {
                                                            try {
                                                                multipleReplyDelayMaxInt = Integer.parseInt(remoteRepliesString4);
                                                            } catch (Exception e) {
                                                                multipleReplyDelayMaxInt = -1;
                                                            }
                                                        }

                                                        multipleReplyDelayMax = multipleReplyDelayMaxInt;

                                                        starCancel = true;
                                                    }

                                                } else if (patternMatching.equals("normal")) {
                                                    // Mode "normal": the normalized rule text holds
                                                    // alternatives separated by "//", and within each
                                                    // one '*' stands for any run of characters. Each
                                                    // literal piece is quoted and the pieces are joined
                                                    // by ".*", so "good*morning" becomes a pattern that
                                                    // matches "good sunny morning" in full. The first
                                                    // matching alternative wins.
                                                    boolean isPatternMatch = false;
                                                    for (String or : StringUtils.stripAll(StringUtils.splitByWholeSeparator(receiver.normalizeText(ruleReceivedMessage),"//"))) {
                                                        if (or.isEmpty())
                                                            continue;

                                                        // splitPreserveAllTokens keeps empty pieces, so a
                                                        // leading or trailing '*' still produces ".*" at
                                                        // that end of the pattern.
                                                        String[] and = StringUtils.splitPreserveAllTokens(or, '*');
                                                        for (int s = 0; s < and.length; s++) {
                                                            and[s] = Pattern.quote(and[s]);
                                                        }

                                                        StringBuilder emailPatternBuilder = new StringBuilder();
                                                        int counter = 0;
                                                        for (String s : and) {
                                                            emailPatternBuilder.append(s);
                                                            if (counter < and.length-1) {
                                                                emailPatternBuilder.append(".*");
                                                            }
                                                            counter++;
                                                        }

                                                        String emailPattern = emailPatternBuilder.toString();

                                                        if (ruleAFound) {
                                                            try {
                                                                // The built expression must match the whole chosen
                                                                // message variant after normalizeText. A pattern
                                                                // that fails throws into the empty catch and counts
                                                                // as no match.
                                                                if (Pattern.matches("" + emailPattern, receiver.normalizeText(receiver.keepsCase(ruleReceivedMessage) ? (receiver.keepsCharacters(ruleReceivedMessage) ? incomingMessage : receivedMessageAlphaNumeric) : (receiver.keepsCharacters(ruleReceivedMessage) ? receivedMessageLowerCase : receivedMessageCondensed)))) {
                                                                    isPatternMatch = true;
                                                                    break;
                                                                }
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                    }

                                                    // Without a matching alternative the rule is
                                                    // skipped; any "*" fallback captured earlier is
                                                    // kept.
                                                    if (!isPatternMatch) {
                                                        continue;
                                                    }

                                                    replyMessage = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_message"));
                                                    ruleId = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow(""));
                                                    String remoteRepliesString = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay"));
                                                    String remoteRepliesString2 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay_max"));
                                                    String remoteRepliesString3 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay"));
                                                    String remoteRepliesString4 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                                                    multipleRepliesInt = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_replies"));
                                                    ruleLabel = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("label"));
                                                    showAd = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("show_ad"));

                                                    int goToRule2 = 0;
                                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("go_to_rule"))) {
                                                        goToRule2 = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("go_to_rule"));
                                                    }

                                                    goToRule = goToRule2;

                                                    int priorityAlert2 = 0;
                                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("priority_alert"))) {
                                                        priorityAlert2 = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("priority_alert"));
                                                    }

                                                    priorityAlert = priorityAlert2;

                                                    int replyDelayInt = -1;
                                                    if (remoteRepliesString != null && !remoteRepliesString.equals("")) {
                                                        try {
                                                            replyDelayInt = Integer.parseInt(remoteRepliesString);
                                                        } catch (Exception e) {
                                                            replyDelayInt = -1;
                                                        }
                                                    }

                                                    replyDelay = replyDelayInt;

                                                    int replyDelayMaxInt = -1;
                                                    if (remoteRepliesString2 != null && !remoteRepliesString2.equals("")) {
                                                        try {
                                                            replyDelayMaxInt = Integer.parseInt(remoteRepliesString2);
                                                        } catch (Exception e) {
                                                            replyDelayMaxInt = -1;
                                                        }
                                                    }

                                                    replyDelayMax = replyDelayMaxInt;

                                                    int multipleReplyDelayInt = -1;
                                                    if (remoteRepliesString3 != null && !remoteRepliesString3.equals("")) {
                                                        try {
                                                            multipleReplyDelayInt = Integer.parseInt(remoteRepliesString3);
                                                        } catch (Exception e) {
                                                            multipleReplyDelayInt = -1;
                                                        }
                                                    }

                                                    multipleReplyDelay = multipleReplyDelayInt;

                                                    int multipleReplyDelayMaxInt = -1;
                                                    if (remoteRepliesString4 != null && !remoteRepliesString4.equals("")) {
                                                        try {
                                                            multipleReplyDelayMaxInt = Integer.parseInt(remoteRepliesString4);
                                                        } catch (Exception e) {
                                                            multipleReplyDelayMaxInt = -1;
                                                        }
                                                    }

                                                    multipleReplyDelayMax = multipleReplyDelayMaxInt;

                                                    foundRule = true;
                                                } else if (patternMatching.equals("similar")) {
                                                    // Mode "similar": each "//" alternative of the
                                                    // lowercased, normalized rule text is lowercased,
                                                    // condensed and normalized again, then compared by
                                                    // receiver.isSimilar with the normalized condensed
                                                    // lowercase message. The first similar alternative
                                                    // selects the rule.
                                                    boolean isSimilarMatch = false;
                                                    for (String receivedRuleItem : StringUtils.stripAll(StringUtils.splitByWholeSeparator(receiver.normalizeText(ruleReceivedMessage.toLowerCase()),"//"))) {
                                                        if (receivedRuleItem.isEmpty())
                                                            continue;

                                                        if (ruleAFound) {
                                                            if (receiver.isSimilar(receiver.normalizeText(receiver.condenseText(receiver.toLowerCaseText(receivedRuleItem))), receivedMessageCondensedLowerCase.toLowerCase())) {
                                                                isSimilarMatch = true;
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (!isSimilarMatch) {
                                                        continue;
                                                    }

                                                    replyMessage = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_message"));
                                                    ruleId = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow(""));
                                                    String remoteRepliesString = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay"));
                                                    String remoteRepliesString2 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay_max"));
                                                    String remoteRepliesString3 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay"));
                                                    String remoteRepliesString4 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                                                    multipleRepliesInt = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_replies"));
                                                    ruleLabel = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("label"));
                                                    showAd = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("show_ad"));

                                                    int goToRule2 = 0;
                                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("go_to_rule"))) {
                                                        goToRule2 = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("go_to_rule"));
                                                    }

                                                    goToRule = goToRule2;

                                                    int priorityAlert2 = 0;
                                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("priority_alert"))) {
                                                        priorityAlert2 = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("priority_alert"));
                                                    }

                                                    priorityAlert = priorityAlert2;

                                                    int replyDelayInt = -1;
                                                    if (remoteRepliesString != null && !remoteRepliesString.equals("")) {
                                                        try {
                                                            replyDelayInt = Integer.parseInt(remoteRepliesString);
                                                        } catch (Exception e) {
                                                            replyDelayInt = -1;
                                                        }
                                                    }

                                                    replyDelay = replyDelayInt;

                                                    int replyDelayMaxInt = -1;
                                                    if (remoteRepliesString2 != null && !remoteRepliesString2.equals("")) {
                                                        try {
                                                            replyDelayMaxInt = Integer.parseInt(remoteRepliesString2);
                                                        } catch (Exception e) {
                                                            replyDelayMaxInt = -1;
                                                        }
                                                    }

                                                    replyDelayMax = replyDelayMaxInt;

                                                    int multipleReplyDelayInt = -1;
                                                    if (remoteRepliesString3 != null && !remoteRepliesString3.equals("")) {
                                                        try {
                                                            multipleReplyDelayInt = Integer.parseInt(remoteRepliesString3);
                                                        } catch (Exception e) {
                                                            multipleReplyDelayInt = -1;
                                                        }
                                                    }

                                                    multipleReplyDelay = multipleReplyDelayInt;

                                                    int multipleReplyDelayMaxInt = -1;
                                                    if (remoteRepliesString4 != null && !remoteRepliesString4.equals("")) {
                                                        try {
                                                            multipleReplyDelayMaxInt = Integer.parseInt(remoteRepliesString4);
                                                        } catch (Exception e) {
                                                            multipleReplyDelayMaxInt = -1;
                                                        }
                                                    }

                                                    multipleReplyDelayMax = multipleReplyDelayMaxInt;

                                                    foundRule = true;
                                                } else if (patternMatching.equals("expert")) {
                                                    // Mode "expert": the rule text is a Java regular
                                                    // expression that must match the entire original
                                                    // message, with no normalization. An invalid
                                                    // expression skips the rule instead of ending the
                                                    // task.
                                                    if (!ruleAFound) {
                                                        continue;
                                                    }

                                                    boolean matched;
                                                    try {
                                                        matched = Pattern.matches("" + ruleReceivedMessage, incomingMessage);
                                                    } catch (Exception e) {
                                                        continue;
                                                    }

                                                    if (!matched) {
                                                        continue;
                                                    }

                                                    replyMessage = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_message"));
                                                    ruleId = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow(""));
                                                    String remoteRepliesString = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay"));
                                                    String remoteRepliesString2 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay_max"));
                                                    String remoteRepliesString3 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay"));
                                                    String remoteRepliesString4 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                                                    multipleRepliesInt = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_replies"));
                                                    ruleLabel = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("label"));
                                                    showAd = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("show_ad"));

                                                    int goToRule2 = 0;
                                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("go_to_rule"))) {
                                                        goToRule2 = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("go_to_rule"));
                                                    }

                                                    goToRule = goToRule2;

                                                    int priorityAlert2 = 0;
                                                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("priority_alert"))) {
                                                        priorityAlert2 = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("priority_alert"));
                                                    }

                                                    priorityAlert = priorityAlert2;

                                                    int replyDelayInt = -1;
                                                    if (remoteRepliesString != null && !remoteRepliesString.equals("")) {
                                                        try {
                                                            replyDelayInt = Integer.parseInt(remoteRepliesString);
                                                        } catch (Exception e) {
                                                            replyDelayInt = -1;
                                                        }
                                                    }

                                                    replyDelay = replyDelayInt;

                                                    int replyDelayMaxInt = -1;
                                                    if (remoteRepliesString2 != null && !remoteRepliesString2.equals("")) {
                                                        try {
                                                            replyDelayMaxInt = Integer.parseInt(remoteRepliesString2);
                                                        } catch (Exception e) {
                                                            replyDelayMaxInt = -1;
                                                        }
                                                    }

                                                    replyDelayMax = replyDelayMaxInt;

                                                    int multipleReplyDelayInt = -1;
                                                    if (remoteRepliesString3 != null && !remoteRepliesString3.equals("")) {
                                                        try {
                                                            multipleReplyDelayInt = Integer.parseInt(remoteRepliesString3);
                                                        } catch (Exception e) {
                                                            multipleReplyDelayInt = -1;
                                                        }
                                                    }

                                                    multipleReplyDelay = multipleReplyDelayInt;

                                                    int multipleReplyDelayMaxInt = -1;
                                                    if (remoteRepliesString4 != null && !remoteRepliesString4.equals("")) {
                                                        try {
                                                            multipleReplyDelayMaxInt = Integer.parseInt(remoteRepliesString4);
                                                        } catch (Exception e) {
                                                            multipleReplyDelayMaxInt = -1;
                                                        }
                                                    }

                                                    multipleReplyDelayMax = multipleReplyDelayMaxInt;

                                                    foundRule = true;
                                                } else if (patternMatching.equals("welcome")) {
                                                    // Mode "welcome": no text is tested, and the rule
                                                    // applies only when isWelcome holds for this
                                                    // message. A mode value other than the five handled
                                                    // here matches nothing.
                                                    if (isWelcome) {
                                                        replyMessage = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_message"));
                                                        ruleId = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow(""));
                                                        String remoteRepliesString = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay"));
                                                        String remoteRepliesString2 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay_max"));
                                                        String remoteRepliesString3 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay"));
                                                        String remoteRepliesString4 = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                                                        multipleRepliesInt = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_replies"));
                                                        ruleLabel = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("label"));
                                                        showAd = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("show_ad"));

                                                        int goToRule2 = 0;
                                                        if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("go_to_rule"))) {
                                                            goToRule2 = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("go_to_rule"));
                                                        }

                                                        goToRule = goToRule2;

                                                        int priorityAlert2 = 0;
                                                        if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("priority_alert"))) {
                                                            priorityAlert2 = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("priority_alert"));
                                                        }

                                                        priorityAlert = priorityAlert2;

                                                        int replyDelayInt = -1;
                                                        if (remoteRepliesString != null && !remoteRepliesString.equals("")) {
                                                            try {
                                                                replyDelayInt = Integer.parseInt(remoteRepliesString);
                                                            } catch (Exception e) {
                                                                replyDelayInt = -1;
                                                            }
                                                        }

                                                        replyDelay = replyDelayInt;

                                                        int replyDelayMaxInt = -1;
                                                        if (remoteRepliesString2 != null && !remoteRepliesString2.equals("")) {
                                                            try {
                                                                replyDelayMaxInt = Integer.parseInt(remoteRepliesString2);
                                                            } catch (Exception e) {
                                                                replyDelayMaxInt = -1;
                                                            }
                                                        }

                                                        replyDelayMax = replyDelayMaxInt;

                                                        int multipleReplyDelayInt = -1;
                                                        if (remoteRepliesString3 != null && !remoteRepliesString3.equals("")) {
                                                            try {
                                                                multipleReplyDelayInt = Integer.parseInt(remoteRepliesString3);
                                                            } catch (Exception e) {
                                                                multipleReplyDelayInt = -1;
                                                            }
                                                        }

                                                        multipleReplyDelay = multipleReplyDelayInt;

                                                        int multipleReplyDelayMaxInt = -1;
                                                        if (remoteRepliesString4 != null && !remoteRepliesString4.equals("")) {
                                                            try {
                                                                multipleReplyDelayMaxInt = Integer.parseInt(remoteRepliesString4);
                                                            } catch (Exception e) {
                                                                multipleReplyDelayMaxInt = -1;
                                                            }
                                                        }

                                                        multipleReplyDelayMax = multipleReplyDelayMaxInt;

                                                        foundRule = true;
                                                    }
                                                }
                                    }
                                }
                            }
                        }
                    }

                    // When no concrete rule matched but a "*" fallback was captured, that fallback
                    // is used and flagged for DelayedReply as a wildcard reply.
                    boolean isWildcardReply = false;
                    if (!foundRule && starCancel) {
                        foundRule = true;
                        isWildcardReply = true;
                    }

                    // Closed here, on the normal way out of the scan.
                    rulesCursor.close();

                    // Ignore command: in one-to-one chats the sender is added to ignored_contacts
                    // when the message equals ignore_message (ignoring case), or when the chosen
                    // rule's id appears as "#id" in that setting. For example, "#12, #15" becomes
                    // "#12,#15" and ignores the sender once rule 15 is chosen, while the reply
                    // itself still goes out. This runs before the no-rule exit, so the text form
                    // also works when no rule matched.
                    String ignoreOnMessage = receiver.prefs.getString("ignore_message", "").trim();

                    if ((!isGroup && ignoreOnMessage.equalsIgnoreCase(incomingMessage) && !incomingMessage.isEmpty()) || (!isGroup && foundRule && !ignoreOnMessage.isEmpty() && Arrays.asList(StringUtils.splitByWholeSeparator(ignoreOnMessage.replace(" ",""),",")).contains("#" + ruleId))) {
                        String ignoredContactsStr = receiver.prefs.getString("ignored_contacts", "");

                        boolean contactIgnored = false;

                        // The sender is searched in the current list as quoted, literal text. An
                        // existing entry leaves the list untouched, so repeating the command does
                        // not duplicate it.
                        Pattern pattern = Pattern.compile("" + Pattern.quote(sender) + "");
                        Matcher matcher = pattern.matcher(ignoredContactsStr);

                        if(matcher.find()) {
                            contactIgnored = true;
                        }

                        if (!contactIgnored) {
                            // Entries are joined with ", ", and an empty list simply takes the
                            // sender. For example, "bob" plus sender "alex" gives "bob, alex".
                            if (ignoredContactsStr.trim().isEmpty())
                                ignoredContactsStr = sender;
                            else
                                ignoredContactsStr = ignoredContactsStr + ", " + sender;

                            receiver.prefsEditor.putString("ignored_contacts", ignoredContactsStr);
                            receiver.prefsEditor.apply();
                        }
                    }

                    // With no rule and no fallback, the message is reported with its count and no
                    // reply is made.
                    if (!foundRule) {
                        receiver.sendResult(true, packageName, "", incomingMessage, sender, isGroup, groupSender, false, "", "", "", "","" + Integer.toString(receivedCount),"","", "", "", "");
                        return;
                    }

                    // A first-reply delay of -1 falls back to the global reply_delay setting in
                    // seconds, and a blank or unparseable setting gives 0. The maximum does the
                    // same with reply_delay_max.
                    if (replyDelay == -1) {
                        String rule_reply_delay = receiver.prefs.getString("reply_delay", "");
                        if (rule_reply_delay.trim().equals("")) {
                            replyDelay = 0;
                        } else {
                            try {
                                replyDelay = Integer.parseInt(rule_reply_delay);
                            } catch (Exception e) {
                                replyDelay = 0;
                            }
                        }
                    }

                    if (replyDelayMax == -1) {
                        String rule_reply_delay_max = receiver.prefs.getString("reply_delay_max", "");
                        if (rule_reply_delay_max.trim().equals("")) {
                            replyDelayMax = 0;
                        } else {
                            try {
                                replyDelayMax = Integer.parseInt(rule_reply_delay_max);
                            } catch (Exception e) {
                                replyDelayMax = 0;
                            }
                        }
                    }

                    // Repeat prevention window in seconds, default "2". A blank value becomes "0",
                    // while an unparseable one leaves the number at 0 without the text being "0".
                    String rule_ignore_duration = receiver.prefs.getString("prevent_repeating_rules_duration", "2");
                    if (rule_ignore_duration.trim().equals("")) rule_ignore_duration = "0";

                    int ruleIgnoreDurationInt = 0;

                    try {
                        ruleIgnoreDurationInt = Integer.parseInt(rule_ignore_duration);
                    } catch (Exception e) {

                    }


                    // With prevent_repeating_rules on, the same rule as last time is refused for
                    // this sender while the stored rule time plus the window is in the future, and
                    // always when the window is "0". For example, window 2, stored 10000 ms and
                    // now 11500 ms: 12000 > 11500, so the reply is blocked.
                    if ((receiver.prefs.getBoolean("prevent_repeating_rules", false) && ((lastRuleId == ruleId && receiver.ruleStatePrefs.getLong(sender + "_rule_time", 0) + ruleIgnoreDurationInt * 1000 > System.currentTimeMillis()) || (lastRuleId == ruleId && rule_ignore_duration.equals("0"))))) {
                        Log.d("prevention","triggered");
                        receiver.sendResult(true, packageName, "", incomingMessage, sender, isGroup, groupSender, false, "", "", "", "","" + Integer.toString(receivedCount),"", "", "", "", "");
                        return;
                    }

                    // Without an action on this notification, one stored by an earlier
                    // notification with the same chat key and group flag is restored together with
                    // its remote inputs. The loop has no break, so the last matching entry in the
                    // list wins.
                    if (notificationAction == null) {
                        Log.d("action", "not found, try to restore");
                        for (int i = 0; i < receiver.pendingReplies.size(); i++) {
                            if (((PendingReply) receiver.pendingReplies.get(i)).getKey().equals(sender.replaceFirst(".*@ ", "")) && ((PendingReply) receiver.pendingReplies.get(i)).isGroup() == isGroup) {
                                notificationAction = ((PendingReply) receiver.pendingReplies.get(i)).getAction();
                                incomingRemoteInputs.clear();
                                incomingRemoteInputs.addAll(((PendingReply) receiver.pendingReplies.get(i)).getRemoteInputs());
                                Log.d("action", "not found, restore");
                            }
                        }
                    }

                    // Without any action there is no way to send a reply, so the task ends without
                    // reporting a result.
                    if (notificationAction == null) return;

                    // Hold check: while an earlier reply of this rule to this sender is still
                    // pending, its _hold timestamp lies in the future and the message is dropped
                    // without a report. The hold is written at the end of this block.
                    if (receiver.ruleStatePrefs.getLong(sender + "_rule_" + ruleId + "_hold", 0) < System.currentTimeMillis()) {
                        boolean isCommand = false;

                        // dialogflowContext carries the action name returned by the Dialogflow
                        // modes on to DelayedReply; every other mode leaves it empty.
                        String dialogflowContext = "";

                        // Mode "dialogflow": the cleaned message is cut to 256 characters, and the
                        // cleaned sender, cut to 36, becomes the session id, so each sender keeps
                        // its own conversation. Both are sent to Dialogflow, and the part of the
                        // reply text before "///" goes as the request's second argument.
                        if (multipleRepliesInt.equals("dialogflow")) {
                            try {
                                String receivedMessageRegex = NotificationReceiver.CLEANUP_PATTERN.matcher(incomingMessage).replaceAll("");
                                String receivedMessage = ConditionChecks.truncate(receivedMessageRegex, 256);
                                String dialogflowSessionKey = NotificationReceiver.CLEANUP_PATTERN.matcher(sender).replaceAll("").replace("+", "").replaceAll("", "_");
                                String sessionId = ConditionChecks.truncate(dialogflowSessionKey,36);

                                String lang = "";
                                // The part after "///" is URL-encoded as the language, so "KEY ///
                                // de" gives "KEY" and "de". Without the separator the whole reply
                                // text is used and lang stays empty.
                                String[] apiKeyLang = StringUtils.splitByWholeSeparator(replyMessage, "///");

                                if (apiKeyLang.length > 1) {
                                    replyMessage = apiKeyLang[0].trim();
                                    String rawLang = apiKeyLang[1].trim();
                                    lang = URLEncoder.encode(rawLang, "utf-8");
                                }

                                DialogflowRequestTask dialogflowRequestTask = new DialogflowRequestTask();

                                // get() blocks this worker thread until the request task finishes.
                                // Any exception from it lands in the outer catch, which reports
                                // the message and returns.
                                JSONObject json = dialogflowRequestTask.execute("https://api.dialogflow.com/v1/query?v=20150910&lang=" + lang + "&query=" + URLEncoder.encode(receivedMessage, "utf-8") + "&sessionId=" + sessionId, replyMessage.trim()).get();

                                if (json == null) {
                                    receiver.sendResult(true, packageName, "", incomingMessage, sender, isGroup, groupSender, false, "", "", "", "",""+ Integer.toString(receivedCount),"","", "", "", "");
                                    return;
                                } else if (json.has("ar_error")) {
                                    Toast.makeText(receiver.context, json.getString("ar_error"), Toast.LENGTH_LONG).show();
                                    receiver.sendResult(true, packageName, "", incomingMessage, sender, isGroup, groupSender, false, "", "", "", "",""+ Integer.toString(receivedCount),"","", "", "", "");
                                    return;
                                }

                                StringBuilder dialogflowReplyMessagesBuilder = new StringBuilder();

                                if (json.getJSONObject("result").getJSONObject("fulfillment").has("messages")) {
                                    JSONArray dialogflowMessages = json.getJSONObject("result").getJSONObject("fulfillment").getJSONArray("messages");

                                    boolean isFirstMessage = true;

                                    for (int m = 0; m < dialogflowMessages.length(); m++) {
                                        JSONObject dialogflowMessage = dialogflowMessages.getJSONObject(m);

                                        if (dialogflowMessage.getString("type").equals("0") && !dialogflowMessage.has("platform")) {
                                            if (!isFirstMessage) dialogflowReplyMessagesBuilder.append("<#>");

                                            dialogflowReplyMessagesBuilder.append(dialogflowMessage.getString("speech"));
                                            isFirstMessage = false;
                                        }
                                    }
                                } else {
                                    receiver.sendResult(true, packageName, "", incomingMessage, sender, isGroup, groupSender, false, "", "", "", "",""+ Integer.toString(receivedCount),"","", "", "", "");
                                    return;
                                }

                                replyMessage = dialogflowReplyMessagesBuilder.toString();

                                if (replyMessage.trim().isEmpty()) {
                                    receiver.sendResult(true, packageName, "", incomingMessage, sender, isGroup, groupSender, false, "", "", "", "",""+ Integer.toString(receivedCount),"","", "", "", "");
                                    return;
                                }

                                // The dialogflow_reply analytics event is logged only once a
                                // usable reply exists.
                                Bundle bundle = new Bundle();
                                bundle.putString("content_type", "dialogflow_reply");
                                receiver.analytics.logEvent("dialogflow_reply", bundle);

                                try {
                                    // The result's action name becomes dialogflowContext. A
                                    // response without one keeps the context empty and still sends
                                    // the reply.
                                    dialogflowContext = json.getJSONObject("result").getString("action");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    dialogflowContext = "";
                                }

                            } catch (Exception e) {
                                receiver.sendResult(true, packageName, "", incomingMessage, sender, isGroup, groupSender, false, "", "", "", "",""+ Integer.toString(receivedCount),"","", "", "", "");
                                e.printStackTrace();
                                return;
                            }

                            // Switched to "all" because the external text has replaced the rule's
                            // reply, as in the other external modes.
                            multipleRepliesInt = "all";
                        } else if (multipleRepliesInt.equals("dialogflow2")) {
                            // Mode "dialogflow2": queryDialogflowV2 gets the message, sender and
                            // the rule's reply text. It returns the reply at index 0 and the
                            // action at index 1, or null, which reports the message without a
                            // reply.
                            String replyMessageNew = replyMessage;
                            String action = "";

                            String[] result = PauseController.queryDialogflowV2(receiver.context, receiver.analytics, incomingMessage, sender, replyMessageNew);

                            if (result == null) {
                                receiver.sendResult(true, packageName, "", incomingMessage, sender, isGroup, groupSender, false, "", "", "", "",""+ Integer.toString(receivedCount),"","", "", "", "");
                                return;
                            }

                            replyMessage = result[0];
                            action = result[1];
                            dialogflowContext = action;
                            multipleRepliesInt = "all";
                        } else if (multipleRepliesInt.equals("webhook")) {
                            // Mode "webhook": requestWebhookReply receives the full context of
                            // this message and rule and returns the reply text, or null for no
                            // reply.
                            replyMessage = PauseController.requestWebhookReply(receiver.context, receiver.analytics, packageName, ruleId, incomingMessage, sender, isGroup, groupSender, replyMessage, testNotification, receiver.prefs, receiver.database, ruleReceivedMessage, patternMatching, receivedCount, replyCount);

                            if (replyMessage == null) {
                                receiver.sendResult(true, packageName, "", incomingMessage, sender, isGroup, groupSender, false, "", "", "", "",""+ Integer.toString(receivedCount),"","", "", "", "");
                                return;
                            }

                            multipleRepliesInt = "all";
                        } else if (multipleRepliesInt.equals("tasker")) {
                            // Mode "tasker": a one-shot latch and a request with a random
                            // non-negative id wait for a broadcast on the action
                            // <package>.TASKER_REPLY.<id>. Concurrent requests therefore listen on
                            // different actions.
                            CountDownLatch latch = new CountDownLatch(1);

                            TaskerRequest request = new TaskerRequest(ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE));
                            TaskerReplyReceiver taskerReplyReceiver = new TaskerReplyReceiver(latch, request);

                            // From Android 13 on, the receiver is registered with
                            // RECEIVER_NOT_EXPORTED, so only broadcasts from this app or the
                            // system reach it; older releases have no such flag.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                receiver.registerReceiver(taskerReplyReceiver, new IntentFilter(receiver.getPackageName()+".TASKER_REPLY." + request.getId()), Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                receiver.registerReceiver(taskerReplyReceiver, new IntentFilter(receiver.getPackageName()+".TASKER_REPLY." + request.getId()));
                            }

                            // The request is announced through sendResult, with the rule's reply
                            // text and, as the last argument, the request id. This happens before
                            // the thread starts waiting.
                            receiver.sendResult(true, packageName, "", incomingMessage, sender, isGroup, groupSender, false, replyMessage, replyMessage, Integer.toString(ruleId), ruleLabel,""+ Integer.toString(receivedCount),"","", "", "", String.valueOf(request.getId()));

                            try {
                                // Waits at most 25 seconds on this worker thread. A timeout or an
                                // interrupt simply continues with the latch still at 1.
                                latch.await(25, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // The receiver is unregistered on every path after the wait, whether
                            // or not a reply came.
                            receiver.unregisterReceiver(taskerReplyReceiver);

                            // Only a delivered reply replaces the rule's text. The digits of the
                            // result string become goToRule, so "rule 12" gives 12. A result
                            // without digits, or with a number too large for an int, keeps the
                            // rule's own go_to_rule.
                            if (latch.getCount() == 0) {
                                replyMessage = request.getReply();

                                String actionNumber = request.getResult().replaceAll("[^0-9]", "");
                                if (!actionNumber.isEmpty()) {
                                    try {
                                        int intAction = Integer.parseInt(actionNumber);
                                        goToRule = intAction;
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }
                            multipleRepliesInt = "all";
                            // Marks this reply for DelayedReply as coming from the "tasker" mode.
                            isCommand = true;
                        } else if (multipleRepliesInt.equals("")) {
                            // Here the reply text is a record of fields separated by "<#>", with
                            // empty fields kept; fewer than 11 fields means no reply. Fields 0, 3,
                            // 4 and the optional 11 get their placeholders filled first.
                            // buildStructuredReply then combines them with fields 1, 2 and 5 to 10
                            // into one reply.
                            String[] repliesArray = StringUtils.splitByWholeSeparatorPreserveAllTokens(replyMessage,"<#>");
                            if (!(repliesArray.length >= 11)) {
                                replyMessage = null;
                            } else {
                                String factChoice = repliesArray[0];
                                String factCount = repliesArray[3];

                                String subtractTimes = PauseController.replacePlaceholders(receiver.context, receiver.prefs, receiver.database, incomingMessage, ruleId, ruleReceivedMessage, factChoice, patternMatching, sender, groupSender, -1L, receivedCount, replyCount);

                                String subtracTimes = PauseController.replacePlaceholders(receiver.context, receiver.prefs, receiver.database, incomingMessage, ruleId, ruleReceivedMessage, factCount, patternMatching, sender, groupSender, -1L, receivedCount, replyCount);
                                String linkText = "";
                                if (repliesArray.length >= 12)
                                    linkText = PauseController.replacePlaceholders(receiver.context, receiver.prefs, receiver.database, incomingMessage, ruleId, ruleReceivedMessage, repliesArray[11], patternMatching, sender, groupSender, -1L, receivedCount, replyCount);

                                String sendFileUrl = PauseController.replacePlaceholders(receiver.context, receiver.prefs, receiver.database, incomingMessage, ruleId, ruleReceivedMessage, repliesArray[4], patternMatching, sender, groupSender, -1L, receivedCount, replyCount);
                                replyMessage = PauseController.buildStructuredReply(receiver.context, receiver.analytics, subtractTimes, repliesArray[1], repliesArray[2], subtracTimes, linkText, sendFileUrl, repliesArray[5], repliesArray[6], repliesArray[7], repliesArray[8], repliesArray[9], repliesArray[10]);
                                multipleRepliesInt = "single";
                            }

                            if (replyMessage == null) {
                                receiver.sendResult(true, packageName, "", incomingMessage, sender, isGroup, groupSender, false, "", "", "", "",""+ Integer.toString(receivedCount),"","", "", "", "");
                                return;
                            }
                        }

                        // A maximum of 0, or one below the minimum, is raised to the minimum. This
                        // applies to the spacing between several replies and to the first delay
                        // alike; for example, delay 5 with max 0 becomes the range 5..5.
                        if (multipleReplyDelayMax == 0 || multipleReplyDelay > multipleReplyDelayMax)
                            multipleReplyDelayMax = multipleReplyDelay;
                        if (replyDelayMax == 0 || replyDelay > replyDelayMax)
                            replyDelayMax = replyDelay;

                        int replyDelayRand = 0;
                        if (replyDelayMax < replyDelay) {

                        } else {
                            // The first delay is drawn uniformly from replyDelay to replyDelayMax
                            // seconds, inclusive. With 5 and 10, nextInt(6) yields 0..5, giving
                            // 5..10.
                            replyDelayRand = replyDelay + receiver.random.nextInt(replyDelayMax - replyDelay + 1);
                        }

                        // Number of "<#>" parts in the final reply; for example, "Hi<#>Bye<#>Ok"
                        // gives 3.
                        int replyCountAll = StringUtils.stripAll(StringUtils.splitByWholeSeparator(replyMessage,"<#>")).length;

                        // Total seconds until the last part: the first delay plus the maximum
                        // spacing for every further part. For example, a first delay of 5, 3 parts
                        // and a spacing max of 2 give 5 + 2·2 = 9.
                        long totalDelayFinal =  replyDelayRand + (replyCountAll-1)*multipleReplyDelayMax;

                        // Reply counters for this reply are worked out here and handed to
                        // DelayedReply; these lines do not write them back. currentAllCount is
                        // taken before either counter is raised, so 10 group and 4 contact replies
                        // give 15.
                        long groupCount = receiver.prefs.getLong("reply_count_group", 0);
                        long contactsCount = receiver.prefs.getLong("reply_count_contact", 0);

                        long currentAllCount = groupCount + contactsCount + 1;

                        if (isGroup)
                            groupCount = groupCount+1;
                        else
                            contactsCount = contactsCount+1;

                        // The day counter plus one for this reply, read before the daily reset
                        // below.
                        long currentDayCount = receiver.prefs.getLong("reply_count_day", 0);
                        currentDayCount = currentDayCount+1;

                        // Converted to milliseconds for the wake-lock timeout and the hold.
                        long toWaitTime = 1000 * totalDelayFinal;


                        // Covers everything since processingStart, including any blocking request
                        // above, and is handed to DelayedReply.
                        long processingTime =  System.currentTimeMillis() - processingStart;

                        long toWaitTime2 = toWaitTime;

                        // The daily counter is reset once the stored date is no longer today; test
                        // notifications never trigger the reset.
                        if (!DateUtils.isToday(receiver.lastDate) && !testNotification) {
                            receiver.prefsEditor.putLong("date", System.currentTimeMillis());
                            receiver.prefsEditor.putLong("reply_count_day", 0);
                            receiver.lastDate = System.currentTimeMillis();
                            receiver.prefsEditor.apply();
                        }

                        // Without premium, real replies stop once 500 have been counted today.
                        // Instead, a high-priority notification with id 500 opens MainActivity
                        // with show_purchase_dialog. Reusing the id and setOnlyAlertOnce update
                        // that same notification rather than alerting again. No reply is scheduled
                        // and no hold is written.
                        if (!testNotification && !receiver.premium && receiver.prefs.getLong("reply_count_day", 0) >= 500) {
                            String CHANNEL_ID = "";  // The id of the channel.

                            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(receiver.getApplicationContext(), CHANNEL_ID)
                                    .setSmallIcon(R.drawable.autoresponderai_white)
                                    .setLargeIcon(BitmapFactory.decodeResource(receiver.context.getResources(), R.drawable.launcher))
                                    .setContentTitle(receiver.context.getResources().getString(R.string.daily_limit_reached))
                                    .setContentText(receiver.context.getResources().getString(R.string.daily_limit_reached_text))
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(receiver.context.getResources().getString(R.string.daily_limit_reached_text)))
                                    .setColor(ContextCompat.getColor(receiver.context, R.color.colorPrimary))
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setOnlyAlertOnce(true).setAutoCancel(true);

                            Intent notIntent = new Intent(receiver.getApplicationContext(), MainActivity.class);
                            notIntent.putExtra("show_purchase_dialog", true);

                            PendingIntent pendingIntent = null;

                            // Apps targeting Android 12 or later must state a PendingIntent's
                            // mutability, hence FLAG_IMMUTABLE. FLAG_UPDATE_CURRENT refreshes the
                            // extras of an existing matching intent.
                            pendingIntent = PendingIntent.getActivity(receiver.context, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            notBuilder.setContentIntent(pendingIntent);
                            NotificationManager notificationManager;
                            notificationManager = (NotificationManager) receiver.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(500, notBuilder.build());
                        } else {
                            // A partial wake lock keeps the CPU running during the wait. Its
                            // timeout of the total wait plus 5 seconds releases it at the latest
                            // then. The lock itself is handed to DelayedReply.
                            PowerManager powerManager = (PowerManager) receiver.context.getSystemService(Context.POWER_SERVICE);
                            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoResponder:DelayWakeLock");
                            wakeLock.acquire(toWaitTime + 5 * 1000L);


                            // DelayedReply receives this task and every value it needs. Only the
                            // first delay is applied by postDelayed on the receiver's looper,
                            // converted from seconds to milliseconds; the rest of totalDelayFinal
                            // travels along as arguments.
                            DelayedReply thread = new DelayedReply(this, replyMessage, multipleRepliesInt, multipleReplyDelayMax, multipleReplyDelay, incomingMessage, ruleId, ruleReceivedMessage, patternMatching, sender, groupSender, processingTime, receivedCount, replyCount, incomingRemoteInputs, extras, notificationAction, replyDelayRand, isGroup, isWildcardReply, showAd, isWelcome, testNotification, packageName, priorityAlert, threadId, totalDelayFinal, isCommand, dialogflowContext, ruleLabel, contactsCount, groupCount, currentAllCount, currentDayCount, contactId, wakeLock, goToRule);
                            new Handler(receiver.looper).postDelayed(thread, replyDelayRand * 1000);

                            // The hold blocks this rule for this sender until the whole reply
                            // sequence should be done. With a total delay of 0 no hold is written,
                            // so the next message can trigger the rule right away, subject to
                            // repeat prevention.
                            if (totalDelayFinal != 0) {
                                receiver.ruleStateEditor.putLong(sender + "_rule_" + ruleId + "_hold", System.currentTimeMillis() + toWaitTime2);
                                receiver.ruleStateEditor.apply();
                            }

                        }
                    }
                }
            }
        }
    }
