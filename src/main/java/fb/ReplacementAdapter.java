/*
 * Binds AnswerReplacement items to two-line rows for the tag picker, reusing a recycled row view
 * when the list offers one and inflating the platform's two-line layout only when it does not.
 */
package fb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import eb.AnswerReplacement;

/**
 * Lists answer replacements in the rule editor's tag picker: each row shows the title and the text.
 */
public class ReplacementAdapter extends ArrayAdapter<AnswerReplacement> {

    /**
     * getView below does not use this resource id; it inflates simple_list_item_2 itself, so the
     * id only reaches ArrayAdapter.
     */
    public ReplacementAdapter(Context context, int resource, List<AnswerReplacement> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row already has text1 and text2, so inflation is needed only when there is
        // nothing to reuse.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // The item comes from the list given to the constructor, at the position the list view
        // asks for.
        AnswerReplacement item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.getText());
        return view;
    }
}
