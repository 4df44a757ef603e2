/*
 * Error callback for a sync that closes the progress dialog, then shows the result dialog through
 * the update controller. Error and completion differ only in the third argument: false on error,
 * true on completion.
 */
package app.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.update.UpdateChecker.ErrorCallback;

public class SyncResultCallback implements ErrorCallback {

    public final AlertDialog dialog;
    public final Context context;

    public final UpdateController owner;

    public SyncResultCallback(UpdateController owner, AlertDialog progressDialog, Context context) {
        this.owner = owner;
        this.dialog = progressDialog;
        this.context = context;
    }

    @Override
    public void onError(Throwable e) {
        // Dismissing first keeps the progress dialog from staying under the result dialog.
        dialog.dismiss();
        UpdateController.showResultDialog(owner, false, false, context);
    }

    @Override
    public void onComplete() {
        dialog.dismiss();
        UpdateController.showResultDialog(owner, false, true, context);
    }
}
