package v3;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The Material dialog builder the rule editor uses for its dialogs.
 */
public class b_2 extends MaterialAlertDialogBuilder {

    public b_2(Context context) {
        super(context);
    }
}
