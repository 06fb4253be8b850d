/*
 * Holds one sent reply as an unchanging value: the chat it went to, who wrote the message it
 * answered, whether that chat is a group, both texts, a priority flag and a time. The constructor
 * sets every field once, and only getters read them, so an item read from a list later still holds
 * what it was built with.
 */
package app.melnobex;

/**
 * One reply_history row: a reply sent, what it answered, to whom and when.
 */
public class MelnoBexItem {

    private final String contactName;
    private final String senderName;
    private final boolean group;
    private final String receivedMessage;
    private final String replyMessage;
    /**
     * Kept as an int to match the reply_history column priority_notification, which defaults to 0
     * when a row leaves it out.
     */
    private final int priorityNotification;
    /**
     * Stored exactly as the caller passes it; nothing here converts or checks the unit.
     */
    private final long timestamp;

    public MelnoBexItem(String contactName, String senderName, boolean group, String receivedMessage,
                        String replyMessage, int priorityNotification, long timestamp) {
        this.contactName = contactName;
        this.senderName = senderName;
        this.group = group;
        this.receivedMessage = receivedMessage;
        this.replyMessage = replyMessage;
        this.priorityNotification = priorityNotification;
        this.timestamp = timestamp;
    }

    public String getContactName() {
        return contactName;
    }

    public String getSenderName() {
        return senderName;
    }

    public boolean isGroup() {
        return group;
    }

    public String getReceivedMessage() {
        return receivedMessage;
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    public int getPriorityNotification() {
        return priorityNotification;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
