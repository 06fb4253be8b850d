/*
 * Caches the five text views of a reply-history row, found once by id, for MelnoBexAdapter to fill
 * on each bind.
 */
package app.melnobex;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import syvovex.autoresponderforig.R;

public class MelnoBexViewHolder extends RecyclerView.ViewHolder {

    public TextView contactNameText;
    public TextView receivedText;
    public TextView replyEmojiText;
    public TextView replyText;
    public TextView timestampText;

    public MelnoBexViewHolder(View itemView) {
        super(itemView);
        this.receivedText = itemView.findViewById(R.id.received_message);
        this.replyText = itemView.findViewById(R.id.reply_message);
        this.contactNameText = itemView.findViewById(R.id.contact_name);
        this.replyEmojiText = itemView.findViewById(R.id.reply_emoji);
        this.timestampText = itemView.findViewById(R.id.timestamp);
    }
}
