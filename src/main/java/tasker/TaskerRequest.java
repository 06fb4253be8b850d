package tasker;

/**
 * One reply asked of Tasker: its id (the message id FireReceiver's "reply" action answers to), and the
 * reply text and result (the rule to go to) that come back.
 */
public class TaskerRequest {

    private final int id;
    private String reply;
    private String result;

    public TaskerRequest(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
