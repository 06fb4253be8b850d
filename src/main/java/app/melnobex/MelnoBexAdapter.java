/*
 * Binds reply-history entries into rows with a single view type. Each MelnoBexItem fills a
 * MelnoBexViewHolder with the received text, the formatted reply, the contact label, a bell marker
 * and a timestamp. Row clicks go to an optional OnItemClickListener, which is given the bound
 * position.
 */
package app.melnobex;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import listener.OnItemClickListener;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import syvovex.autoresponderforig.R;
import utils.ConditionChecks;

/**
 * Single view type; every item is cast to MelnoBexItem when bound.
 */
public class MelnoBexAdapter extends RecyclerView.Adapter {

    private final Activity activity;
    /**
     * Optional; while it is null, row clicks do nothing.
     */
    private OnItemClickListener listener;
    private List items;

    public MelnoBexAdapter(Activity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);
        MelnoBexItem item = (MelnoBexItem) this.items.get(position);
        if (viewType == 0) {
            MelnoBexViewHolder vh = (MelnoBexViewHolder) holder;
            // The received text is shown as is, while the reply text goes through
            // ConditionChecks.formatText.
            vh.receivedText.setText(item.getReceivedMessage());
            vh.replyText.setText(
                    ConditionChecks.formatText(this.activity.getApplicationContext(), item.getReplyMessage()));
            if (item.isGroup()) {
                // Group entries show "Contact: Sender", for example "Family: Ann"; other entries
                // show the contact name only.
                vh.contactNameText.setText(item.getContactName() + ": " + item.getSenderName());
            } else {
                vh.contactNameText.setText(item.getContactName());
            }
            if (item.getPriorityNotification() >= 1) {
                // Any priority of 1 or more shows the bell. Setting an empty string in the else
                // branch clears a bell left by a recycled row.
                vh.replyEmojiText.setText("🔔");
            } else {
                vh.replyEmojiText.setText("");
            }
            // Today's entries show only a short time; older ones show a medium date with a short
            // time.
            if (DateUtils.isToday(item.getTimestamp())) {
                vh.timestampText.setText(
                        DateFormat.getTimeInstance(DateFormat.SHORT)
                                .format(new Date(item.getTimestamp())));
            } else {
                vh.timestampText.setText(
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                                .format(new Date(item.getTimestamp())));
            }

        }
        // The listener is read at click time, but the position is the one captured when the row
        // was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (MelnoBexAdapter.this.listener != null) {
                    MelnoBexAdapter.this.listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent without attaching, so the layout's own params are applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.reply_history_list_item, parent, false);
        return new MelnoBexViewHolder(v);
    }
}
