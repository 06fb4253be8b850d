/*
 * Entry screen that sends a signed-out user to sign-in and otherwise shows the account header
 * above a reply history. onCreate returns right after the redirect, before the layout is set and
 * the receiver registered, so later callbacks check for a missing view or receiver. While the
 * screen exists, it listens for the app's "updateui" broadcast and reloads the history from the
 * reply_history table. One of three stacked views shows at a time: the history, one contact's
 * conversation opened by tapping a history row, or the troubleshooting fragments chosen from the
 * menu. Back returns to the history before leaving.
 */
package syvovex.autoresponderforig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatMessage;
import app.chat.MessageAdapter;
import app.melnobex.MelnoBexAdapter;
import app.melnobex.MelnoBexItem;
import app.troubleshoot.BatterySettingsFragment;
import app.troubleshoot.NotWorkingFragment;
import app.troubleshoot.NotificationSettingsFragment;
import jb.DatabaseHelper;
import listener.OnItemClickListener;

import com.zentazo.ig.auth.AccountHelper;
import com.zentazo.ig.auth.AuthGate;
import com.zentazo.ig.auth.LicenseActivateAty;
import com.zentazo.ig.auth.NavHeaderHelper;
import com.zentazo.ig.utils.LicenseApiClient;
import com.zentazo.ig.utils.MeApiClient;
import com.zentazo.ig.utils.Paywall;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The start: a signed-out user goes to the sign-in screen; a signed-in one sees the account header.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Boolean extra of the starting intent; when true, a signed-in start opens the paywall at
     * once.
     */
    public static final String EXTRA_SHOW_PURCHASE_DIALOG = "show_purchase_dialog";

    /** The listener's and FireReceiver's "updateui" broadcast: a reply was recorded or the pause changed. */
    private BroadcastReceiver updateUiReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A true result means another screen was started for sign-in, so nothing else of this
        // screen is set up.
        if (AuthGate.checkAndRedirect(this)) {
            return;
        }
        setContentView(R.layout.activity_main);
        NavHeaderHelper.populate(this);
        LicenseApiClient.heartbeatAsync(this);
        if (getIntent().getBooleanExtra(EXTRA_SHOW_PURCHASE_DIALOG, false)) {
            Paywall.show(this, null);
        }
        updateUiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads the list's rows only; the view that is showing stays as it is.
                showHistory();
            }
        };
        // The action is built from the package name, so it matches the "updateui" broadcasts this
        // app sends.
        IntentFilter filter = new IntentFilter(getPackageName() + ".updateui");
        // Android 13 and later take an export flag here; NOT_EXPORTED keeps other apps from
        // reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateUiReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateUiReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate stopped at the sign-in redirect.
        if (updateUiReceiver != null) {
            unregisterReceiver(updateUiReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MeApiClient.refreshAsync(this);
        // The list is missing when onCreate redirected without setting the layout; otherwise the
        // history is reloaded each time the screen returns.
        if (findViewById(R.id.history_list) != null) {
            showHistory();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_account) {
            AccountHelper.openAccount(this);
        } else if (id == R.id.action_activate_pro) {
            startActivity(new Intent(this, LicenseActivateAty.class));
        } else if (id == R.id.action_plans) {
            Paywall.show(this, null);
        } else if (id == R.id.action_sign_out) {
            NavHeaderHelper.logout(this);
        } else if (id == R.id.action_not_working) {
            showTroubleshooting();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Reply history, conversation and troubleshooting: one of the three views below the
    // header shows at a time; back from the conversation or troubleshooting returns to the history.

    private void showOnly(int viewId) {
        // All three views must exist in the layout, as each one's visibility is set.
        for (int id : new int[]{R.id.history_list, R.id.chat_list, R.id.troubleshoot_view}) {
            findViewById(id).setVisibility(id == viewId ? View.VISIBLE : View.GONE);
        }
    }

    /** The replies sent, newest first; tapping one opens that contact's conversation. */
    private void showHistory() {
        final ArrayList<MelnoBexItem> items = new ArrayList<>();
        // Newest first by timestamp; there is no selection, so every recorded reply is listed.
        Cursor c = DatabaseHelper.getInstance(this).getReadableDatabase().query("reply_history",
                new String[]{"contact_name", "sender_name", "is_group", "received_message", "reply_message",
                        "priority_notification", "timestamp"}, null, null, null, null, "timestamp DESC");
        while (c.moveToNext()) {
            // Column indexes follow the projection order above; is_group is read as a number,
            // nonzero meaning a group.
            items.add(new MelnoBexItem(c.getString(0), c.getString(1), c.getInt(2) != 0, c.getString(3),
                    c.getString(4), c.getInt(5), c.getLong(6)));
        }
        c.close();
        MelnoBexAdapter adapter = new MelnoBexAdapter(this, items);
        // The tap looks up the row by its position in this same list, so items must stay as built.
        adapter.setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                showConversation(items.get(position).getContactName());
            }
        });
        RecyclerView list = findViewById(R.id.history_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter replaces the old one on every reload, and showHistory does not switch
        // views by itself.
        list.setAdapter(adapter);
    }

    /** The contact's rows in time order: a day bubble when the day changes, then each message and its reply. */
    private void showConversation(String contactName) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        // Days are compared as formatted text, in the device's locale and time zone.
        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String lastDay = null;
        Cursor c = DatabaseHelper.getInstance(this).getReadableDatabase().query("reply_history",
                new String[]{"received_message", "reply_message", "timestamp"}, "contact_name = ?",
                new String[]{contactName}, null, null, "timestamp ASC");
        while (c.moveToNext()) {
            long time = c.getLong(2);
            String day = dayFormat.format(new Date(time));
            // For two replies on one day and one on the next, the rows are: day, in, out, in, out,
            // day, in, out.
            if (!day.equals(lastDay)) {
                messages.add(new ChatMessage(0, day, time));
                lastDay = day;
            }
            // Each history row gives two bubbles at its own time: the received text as type 1 and
            // the reply as type 2.
            messages.add(new ChatMessage(1, c.getString(0), time));
            messages.add(new ChatMessage(2, c.getString(1), time));
        }
        c.close();
        RecyclerView chat = findViewById(R.id.chat_list);
        chat.setLayoutManager(new LinearLayoutManager(this));
        chat.setAdapter(new MessageAdapter(messages));
        showOnly(R.id.chat_list);
    }

    private void showTroubleshooting() {
        // The fragments are added only once; after that, including after the manager restores
        // them, the check finds them and only the view switches.
        if (getSupportFragmentManager().findFragmentById(R.id.troubleshoot_battery) == null) {
            // commitNow adds the fragments synchronously, before the view is shown.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.troubleshoot_battery, BatterySettingsFragment.newInstance())
                    .add(R.id.troubleshoot_notifications, NotificationSettingsFragment.newInstance())
                    .add(R.id.troubleshoot_not_working, NotWorkingFragment.newInstance())
                    .commitNow();
        }
        showOnly(R.id.troubleshoot_view);
    }

    @Override
    public void onBackPressed() {
        View list = findViewById(R.id.history_list);
        // On a conversation or troubleshooting view, back returns to the history; on the history,
        // or with no layout after a redirect, it leaves as usual.
        if (list != null && list.getVisibility() != View.VISIBLE) {
            showOnly(R.id.history_list);
        } else {
            super.onBackPressed();
        }
    }
}
