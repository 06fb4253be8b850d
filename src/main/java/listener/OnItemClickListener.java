package listener;

/**
 * Told which list position was tapped.
 */
public interface OnItemClickListener {

    void onItemClick(int position);
}
