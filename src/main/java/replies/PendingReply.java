package replies;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.util.ArrayList;

/**
 * A chat's last reply action with its remote inputs, kept so that a later notification of the same chat
 * that carries no reply action can still be answered.
 */
public class PendingReply {

    private String key;
    private NotificationCompat.Action action;
    private ArrayList<RemoteInput> remoteInputs;
    private boolean restorable;
    private boolean group;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public NotificationCompat.Action getAction() {
        return action;
    }

    public void setAction(NotificationCompat.Action action) {
        this.action = action;
    }

    public ArrayList<RemoteInput> getRemoteInputs() {
        return remoteInputs;
    }

    public void setRemoteInputs(ArrayList<RemoteInput> remoteInputs) {
        this.remoteInputs = remoteInputs;
    }

    public void setRestorable(boolean restorable) {
        this.restorable = restorable;
    }

    public boolean isGroup() {
        return group;
    }
}
