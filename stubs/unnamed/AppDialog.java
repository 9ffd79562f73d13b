package unnamed;

import android.app.AlertDialog;

/** Stand-in for AndroidX's AlertDialog: the platform dialog that DialogBuilder made. */
public class AppDialog {
    private final AlertDialog dialog;

    AppDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
