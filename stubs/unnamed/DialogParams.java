package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

/** Stand-in for AndroidX's AlertController.AlertParams: what DialogBuilder builds a dialog from. */
public class DialogParams {
    /**
     * There are no icon, neutral button, cursor, choice or dismiss fields, unlike AndroidX.
     */
    public CharSequence title;
    public CharSequence message;
    public View view;
    public CharSequence[] items;
    public ListAdapter adapter;
    public DialogInterface.OnClickListener itemClickListener;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    public DialogInterface.OnClickListener negativeButtonListener;
    public boolean cancelable = true;
}
