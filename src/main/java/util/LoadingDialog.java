/*
 * Keeps one process-wide loading dialog: getInstance lazily creates the single LoadingDialog, show
 * replaces any dialog already up with a new non-cancelable one owned by the given activity, and
 * dismiss closes it when it can and then forgets it.
 */
package util;

import android.app.Activity;
import android.app.ProgressDialog;

public class LoadingDialog {

    private static LoadingDialog instance;
    private ProgressDialog progressDialog;

    public static LoadingDialog getInstance() {
        if (instance == null) {
            instance = new LoadingDialog();
        }
        return instance;
    }

    public void show(Activity activity) {
        dismiss();
        progressDialog = new ProgressDialog(activity);
        // Stored so dismiss can check whether this dialog's activity is destroyed.
        progressDialog.setOwnerActivity(activity);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismiss() {
        // The window of a destroyed screen's dialog is already gone, as after a rotation
        if (progressDialog != null && progressDialog.isShowing() && !progressDialog.getOwnerActivity().isDestroyed()) {
            progressDialog.dismiss();
        }
        // Cleared on every path, so a repeated dismiss does nothing.
        progressDialog = null;
    }
}
