/*
 * Renders a list of ChatMessage items in a RecyclerView as card bubbles whose style depends on
 * each message's type. onBindViewHolder passes every bind to bindMessage. bindMessage builds new
 * layout parameters, sets the top margin by comparing the item's type with the previous item's
 * type, sets the formatted text, and then applies the margins, gravity, colours, time label and
 * link handling for types 0, 1 and 2. The adapter reads the list it was given directly, with no
 * copy, and casts each element to ChatMessage at every access. Because getItemViewType returns the
 * position, each row has its own view type and its own holder.
 */
package app.chat;

import android.content.Context;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.text.DateFormat;
import java.util.ArrayList;

import syvovex.autoresponderforig.R;
import utils.ConditionChecks;

/**
 * Shows ChatMessage items as bubbles. Type 0 is centred with no time. Type 1 has no gravity and
 * shows a time. Type 2 is end-aligned with a time.
 */
public class MessageAdapter extends RecyclerView.Adapter {

    /**
     * Raw list whose elements must all be ChatMessage, since every access casts them; a
     * non-ChatMessage element fails with ClassCastException during bind.
     */
    ArrayList messages;

    /**
     * Keeps the caller's list reference itself, so item count and contents follow that list as it
     * changes.
     */
    public MessageAdapter(ArrayList messages) {
        this.messages = messages;
    }

    /**
     * Formats epoch milliseconds as a short, locale-dependent clock time; the long is boxed and
     * DateFormat accepts it as a Number.
     */
    public static String formatTime(long timestamp) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(timestamp);
    }

    /**
     * Needs a holder made by onCreateViewHolder and a valid position; it reads the previous item
     * to decide spacing, so an item's look depends on its neighbour.
     */
    public void bindMessage(MessageViewHolder messageViewHolder, int position) {
        Context context = messageViewHolder.container.getContext();
        int messageType = ((ChatMessage) this.messages.get(position)).getType();
        // Fresh params are built on every bind, so no margins carry over.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 4dp to pixels and truncates; at density 2.75 this gives 11px.
        layoutParams.bottomMargin = (int) (density * 4.0f);
        // Spacing rule: position 0 gets 8dp on top, a change of type from the previous item gets
        // 4dp, and a run of same-type messages gets 0 so bubbles stack. At density 2.0 these are
        // 16px, 8px and 0px.
        if (position <= 0 || messageType != ((ChatMessage) this.messages.get(position - 1)).getType()) {
            int firstItemMargin = 0;
            if (position == 0) {
                firstItemMargin = 4;
            }
            layoutParams.topMargin = (int) (density * (firstItemMargin + 4));
        } else {
            layoutParams.topMargin = 0;
        }
        // Every type, including types outside 0 to 2, gets its text; for any other type value the
        // built params are never applied.
        messageViewHolder.messageText.setText(ConditionChecks.formatText(context, ((ChatMessage) this.messages.get(position)).getText()));
        // Type 0: 16dp on both sides, centred, time hidden and no minimum width. The bottom
        // padding reuses bottomMargin, which is already in pixels.
        if (messageType == 0) {
            layoutParams.setMarginEnd((int) (density * 16.0f));
            layoutParams.setMarginStart((int) (density * 16.0f));
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            messageViewHolder.cardView.setLayoutParams(layoutParams);
            // Only this branch changes time visibility, minimum width and padding; types 1 and 2
            // leave these as the holder already has them.
            messageViewHolder.timeText.setVisibility(View.GONE);
            messageViewHolder.contentLayout.setMinWidth(0);
            messageViewHolder.contentLayout.setPadding(0, 0, 0, layoutParams.bottomMargin);
            messageViewHolder.cardView.setCardBackgroundColor(
                    ContextCompat.getColor(context, R.color.chat_daily_bubble_color));
            messageViewHolder.cardView.setStrokeWidth(0);
            messageViewHolder.messageText.setTextColor(ContextCompat.getColor(context, R.color.chat_daily_bubble_textColor));

        } else if (messageType == 1) {
            // Type 1 leaves a wide 64dp gap at the end and a 16dp gap at the start, and it does
            // not change the stroke width, unlike types 0 and 2.
            layoutParams.setMarginEnd((int) (density * 64.0f));
            layoutParams.setMarginStart((int) (density * 16.0f));
            messageViewHolder.cardView.setLayoutParams(layoutParams);
            messageViewHolder.timeText.setText(formatTime(((ChatMessage) this.messages.get(position)).getTimestamp()));
            messageViewHolder.cardView.setCardBackgroundColor(
                    ContextCompat.getColor(context, R.color.chat_other_message_color));
            messageViewHolder.messageText.setTextColor(ContextCompat.getColor(context, R.color.black));

            // Must run after setText, because Linkify scans the text currently in the view; only
            // types 1 and 2 make web and email links clickable.
            Linkify.addLinks(messageViewHolder.messageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            messageViewHolder.messageText.setLinksClickable(true);

        } else if (messageType == 2) {
            layoutParams.setMarginEnd((int) (density * 16.0f));
            // Mirrors type 1: the wide gap is at the start and the bubble sits at the end.
            layoutParams.setMarginStart((int) (density * 64.0f));
            layoutParams.gravity = Gravity.END;
            messageViewHolder.cardView.setLayoutParams(layoutParams);
            messageViewHolder.timeText.setText(formatTime(((ChatMessage) this.messages.get(position)).getTimestamp()));
            messageViewHolder.cardView.setCardBackgroundColor(
                    ContextCompat.getColor(context, R.color.chat_my_message_color));
            messageViewHolder.cardView.setStrokeWidth(0);
            messageViewHolder.messageText.setTextColor(ContextCompat.getColor(context, R.color.black));

            Linkify.addLinks(messageViewHolder.messageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            messageViewHolder.messageText.setLinksClickable(true);
        }
    }

    /**
     * Inflates with no parent, so the root's XML layout params are not applied; the explicit
     * full-width, wrap-height params replace them.
     */
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_item, null, false);
        inflate.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new MessageViewHolder(inflate);
    }


    public int getItemCount() {
        return this.messages.size();
    }

    /**
     * The id is the position, so ids shift whenever items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    // Each position is its own view type, so holders are never shared between items.
    public int getItemViewType(int position) {
        return position;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindMessage((MessageViewHolder) viewHolder, position);
    }


    /**
     * Looks up the bubble's subviews once so binds can reuse them; container is used only to
     * obtain a Context.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        ConstraintLayout contentLayout;
        MaterialCardView cardView;
        TextView messageText;
        TextView timeText;

        MessageViewHolder(View view) {
            super(view);
            this.container = view.findViewById(R.id.linearLayout);
            this.contentLayout = view.findViewById(R.id.constraintLayout);
            this.cardView = view.findViewById(R.id.card_view);
            this.messageText = view.findViewById(R.id.message);
            this.timeText = view.findViewById(R.id.time);
        }
    }
}
