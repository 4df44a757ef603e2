/*
 * Runnable that dismisses the progress dialog held by the info activity and clears that field.
 */
package app.ui;

import android.app.Dialog;

import com.valletra.mobiwall.view.InfoActivity;

public final class DismissDialogRunnable implements Runnable {
    public final InfoActivity activity;
    public DismissDialogRunnable(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        InfoActivity infoActivity = this.activity;
        Dialog dialog = infoActivity.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes a second run skip the dismiss instead of dismissing the
            // same dialog again.
            infoActivity.progressDialog = null;
        }
    }
}
