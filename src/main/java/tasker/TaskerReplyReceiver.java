package tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

/**
 * Receives the TASKER_REPLY broadcast FireReceiver sends for a request: takes its reply and go_to_rule_id
 * into the request and releases the waiting notification task.
 */
public class TaskerReplyReceiver extends BroadcastReceiver {

    private final CountDownLatch latch;
    private final TaskerRequest request;

    public TaskerReplyReceiver(CountDownLatch latch, TaskerRequest request) {
        this.latch = latch;
        this.request = request;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        request.setReply(intent.getStringExtra("reply"));
        request.setResult(intent.getStringExtra("go_to_rule_id"));
        latch.countDown();
    }
}
