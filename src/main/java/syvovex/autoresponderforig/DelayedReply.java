/*
 * Sends a matched rule's reply as if it were typed into the notification, then records the
 * outcome. run splits the rule's reply on "<#>" and picks every part, a random part or the first
 * part, according to multipleReplies. It fills each part's placeholders and sends it through the
 * stored reply action, with a random pause in seconds between parts. record then replaces the
 * rule_executed row and stores the sender's next rule; only when something went out does it update
 * the counters, the contact, the history and the optional priority alert. The wake lock passed in
 * is released when run ends, whether it succeeded or threw.
 */
package syvovex.autoresponderforig;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import qb.PauseController;

/**
 * Sends a matched rule's reply through the notification's reply action once its delay has passed, then
 * records it: the reply counts, the contact's reply count, the rule run and the rule state, the history.
 */
class DelayedReply implements Runnable {

    /**
     * Channel for the high-importance alert posted when priorityAlert is 1; it is created at that
     * point on Android 8 and later.
     */
    private static final String PRIORITY_CHANNEL_ID = "priority_alert";

    private final NotificationReceiver receiver;
    private final String replyMessage;
    /**
     * Which parts to send: "all", "random", or any other value for the first part only.
     */
    private final String multipleReplies;
    /**
     * Together with multipleReplyDelay, the bounds in seconds of the random pause between two
     * parts sent in one run.
     */
    private final int multipleReplyDelayMax;
    private final int multipleReplyDelay;
    private final String incomingMessage;
    private final int ruleId;
    private final String ruleReceivedMessage;
    private final String patternMatching;
    private final String sender;
    private final String groupSender;
    private final long processingTime;
    private final int receivedCount;
    private final int replyCount;
    private final ArrayList<RemoteInput> remoteInputs;
    private final NotificationCompat.Action action;
    private final boolean isGroup;
    private final String packageName;
    private final int priorityAlert;
    private final String threadId;
    private final String dialogflowContext;
    private final String ruleLabel;
    /**
     * Counters computed by the caller; record stores them as given, without adding this reply to
     * them.
     */
    private final long contactsCount;
    private final long groupCount;
    private final long currentDayCount;
    /**
     * Held by the caller while the reply waits; run releases it in its finally block.
     */
    private final PowerManager.WakeLock wakeLock;
    /**
     * When nonzero, stored as the sender's next rule; 0 stores this rule's own id instead.
     */
    private final int goToRule;

    DelayedReply(NotificationTask task, String replyMessage, String multipleReplies,
                                  int multipleReplyDelayMax, int multipleReplyDelay, String incomingMessage, int ruleId,
                                  String ruleReceivedMessage, String patternMatching, String sender, String groupSender,
                                  long processingTime, int receivedCount, int replyCount,
                                  ArrayList<RemoteInput> remoteInputs, Bundle extras, NotificationCompat.Action action,
                                  int replyDelay, boolean isGroup, boolean isWildcardReply, int showAd, boolean isWelcome,
                                  boolean testNotification, String packageName, int priorityAlert, String threadId,
                                  long totalDelay, boolean isCommand, String dialogflowContext, String ruleLabel,
                                  long contactsCount, long groupCount, long currentAllCount, long currentDayCount,
                                  int contactId, PowerManager.WakeLock wakeLock, int goToRule) {
        // Only the receiver is kept from the task; its context, settings, database, editors and
        // random source serve run and record.
        this.receiver = task.receiver;
        this.replyMessage = replyMessage;
        this.multipleReplies = multipleReplies;
        this.multipleReplyDelayMax = multipleReplyDelayMax;
        this.multipleReplyDelay = multipleReplyDelay;
        this.incomingMessage = incomingMessage;
        this.ruleId = ruleId;
        this.ruleReceivedMessage = ruleReceivedMessage;
        this.patternMatching = patternMatching;
        this.sender = sender;
        this.groupSender = groupSender;
        this.processingTime = processingTime;
        this.receivedCount = receivedCount;
        this.replyCount = replyCount;
        this.remoteInputs = remoteInputs;
        this.action = action;
        this.isGroup = isGroup;
        this.packageName = packageName;
        this.priorityAlert = priorityAlert;
        this.threadId = threadId;
        this.dialogflowContext = dialogflowContext;
        this.ruleLabel = ruleLabel;
        this.contactsCount = contactsCount;
        this.groupCount = groupCount;
        this.currentDayCount = currentDayCount;
        this.wakeLock = wakeLock;
        this.goToRule = goToRule;
    }

    @Override
    public void run() {
        try {
            // A rule reply "Hi<#>Hello" splits into "Hi" and "Hello". An empty reply gives no
            // parts: the first-part mode then sends nothing, while random mode's nextInt(0) throws
            // into the catch below.
            String[] replies = StringUtils.splitByWholeSeparator(replyMessage, "<#>");
            List<String> toSend = new ArrayList<>();
            if (multipleReplies.equals("all")) {
                for (String reply : replies) {
                    toSend.add(reply);
                }
            } else if (multipleReplies.equals("random")) {
                toSend.add(replies[receiver.random.nextInt(replies.length)]);
            } else if (replies.length > 0) {
                toSend.add(replies[0]);
            }

            List<String> sent = new ArrayList<>();
            for (String reply : toSend) {
                String text = PauseController.replacePlaceholders(receiver.context, receiver.prefs, receiver.database,
                        incomingMessage, ruleId, ruleReceivedMessage, reply.trim(), patternMatching, sender, groupSender,
                        processingTime, receivedCount, replyCount);
                // A part that becomes "###" after substitution is dropped: it is not sent, not
                // recorded and does not count toward the pause.
                if (text.trim().equals("###")) {
                    continue;
                }
                // The pause comes only between two sent parts, never before the first. With delay
                // 2 and max 5 it is 2 plus 0 to 3, so 2 to 5 seconds. When max is below delay, the
                // bound becomes 1 and the pause is exactly delay.
                if (!sent.isEmpty()) {
                    int pause = multipleReplyDelay + receiver.random.nextInt(Math.max(0, multipleReplyDelayMax - multipleReplyDelay) + 1);
                    Thread.sleep(Math.max(0, pause) * 1000L);
                }
                // A send that throws leaves the loop through the catch, so record is skipped for
                // the whole run, including parts already sent.
                send(text);
                sent.add(text);
            }
            record(sent);
        } catch (Exception e) {
            Log.e("DelayedReply", "reply failed", e);
        } finally {
            // Checked first because releasing a wake lock that is no longer held throws.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    private void send(String text) throws PendingIntent.CanceledException {
        // Every RemoteInput of the action gets the same text under its own result key.
        RemoteInput[] inputs = remoteInputs.toArray(new RemoteInput[0]);
        Bundle results = new Bundle();
        for (RemoteInput input : inputs) {
            results.putCharSequence(input.getResultKey(), text);
        }
        Intent intent = new Intent();
        // The results travel in the fill-in intent; PendingIntent.send merges it into the
        // messenger's intent, which reads them as the typed reply.
        RemoteInput.addResultsToIntent(inputs, intent, results);
        action.getActionIntent().send(receiver.context, 0, intent);
    }

    private void record(List<String> sent) {
        // One time value serves both the rule_executed row and the rule-state time.
        long now = System.currentTimeMillis();
        ContentValues executed = new ContentValues();
        executed.put("sender", sender);
        executed.put("rule_id", ruleId);
        executed.put("timestamp", now);
        executed.put("message_count", receivedCount);
        // Deleting before inserting keeps one row per sender and rule, holding the latest run.
        receiver.database.delete("rule_executed", "sender = ? AND rule_id = ?", new String[]{sender, String.valueOf(ruleId)});
        receiver.database.insert("rule_executed", null, executed);

        // Keys are per sender: for sender "Ann", rule 7 and goToRule 0, "Ann_rule" becomes 7.
        receiver.ruleStateEditor.putInt(sender + "_rule", goToRule != 0 ? goToRule : ruleId);
        receiver.ruleStateEditor.putLong(sender + "_rule_time", now);
        receiver.ruleStateEditor.apply();

        // The rule run and state above are stored even when every part was dropped as "###"; the
        // counters, contact, history and alert need at least one part sent.
        if (sent.isEmpty()) {
            return;
        }

        receiver.prefsEditor.putLong("reply_count_contact", contactsCount);
        receiver.prefsEditor.putLong("reply_count_group", groupCount);
        receiver.prefsEditor.putLong("reply_count_day", currentDayCount);
        receiver.prefsEditor.apply();

        ContentValues contact = new ContentValues();
        // The contact row is found by contact_name equal to the sender; with no such row, the
        // update changes nothing.
        contact.put("reply_count", replyCount + 1);
        receiver.database.update("contacts", contact, "contact_name = ?", new String[]{sender});

        // The history keeps the texts actually sent, joined again with "<#>", while replyMessage
        // passes on the rule's reply before substitution.
        String reply = StringUtils.join(sent, "<#>");
        // replied is true, so sendResult adds a reply_history row; the empty request id means no
        // Tasker broadcast, and the screen is still told to update.
        receiver.sendResult(true, packageName, threadId, incomingMessage, sender, isGroup, groupSender, true, replyMessage,
                reply, String.valueOf(ruleId), ruleLabel, String.valueOf(receivedCount), String.valueOf(replyCount + 1),
                String.valueOf(priorityAlert), dialogflowContext, String.valueOf(processingTime), "");

        if (priorityAlert == 1) {
            NotificationManager manager = receiver.getSystemService(NotificationManager.class);
            // Channels exist only from Android 8; creating a channel that already exists does not
            // reset the user's settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(PRIORITY_CHANNEL_ID,
                        receiver.getString(R.string.priority_alert_channel), NotificationManager.IMPORTANCE_HIGH));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(receiver, PRIORITY_CHANNEL_ID)
                    .setSmallIcon(R.drawable.autoresponderai_white)
                    .setContentTitle(isGroup ? sender + ": " + groupSender : sender)
                    .setContentText(incomingMessage)
                    .setColor(ContextCompat.getColor(receiver, R.color.colorPrimary))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true);
            // The id comes from the sender, so a new alert for the same conversation replaces the
            // one still shown.
            manager.notify(sender.hashCode(), builder.build());
        }
    }
}
