package unnamed;

import android.app.AlertDialog;
import android.content.Context;

/** Stand-in for AndroidX's AlertDialog.Builder: hands the params on to the platform's AlertDialog. */
public class DialogBuilder {
    public final DialogParams params = new DialogParams();
    private final Context context;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public AppDialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setView(params.view)
                .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
                .setNegativeButton(params.negativeButtonText, params.negativeButtonListener)
                .setCancelable(params.cancelable);
        // Items win over an adapter here, but AndroidX's params use the adapter when both are set.
        if (params.items != null) {
            builder.setItems(params.items, params.itemClickListener);
        } else if (params.adapter != null) {
            builder.setAdapter(params.adapter, params.itemClickListener);
        }
        return new AppDialog(builder.create());
    }
}
