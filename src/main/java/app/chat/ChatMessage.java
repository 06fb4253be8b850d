package app.chat;

/**
 * One bubble of a conversation: type 0 a day line, 1 a received message, 2 the reply sent.
 */
public class ChatMessage {

    private final int type;
    private final String text;
    private final long timestamp;

    public ChatMessage(int type, String text, long timestamp) {
        this.type = type;
        this.text = text;
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
