/*
 * Receives the outcome of UpdateChecker's update check. When updates were found, it shows a
 * non-cancelable progress dialog and starts a rule download through the owner's UpdateChecker.
 * That dialog, the owner and the context go to SyncResultCallback, which receives the download's
 * result. When nothing was found, no dialog is shown and no download starts.
 */
package app.ui;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.update.UpdateChecker;

import com.valletra.mobiwall.R;

public final class UpdateCheckListener implements UpdateChecker.UpdateResultCallback {

    public final UpdateController owner;
    public final Context context;

    public UpdateCheckListener(final UpdateController owner, final Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onResult(boolean found) {
        if(found) {
            owner.logger.info("Updates available!");
            final AlertDialog dialog;
            // Material builder from API 24 on; older devices use the AppCompat builder, where
            // create() followed by show() does what the Material builder's show() does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
                dialogBuilder.setView(R.layout.main_download_progress);
                dialogBuilder.setCancelable(false);
                dialog = dialogBuilder.show();
            } else {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
                dlgBuilder.setCancelable(false);
                dlgBuilder.setView(R.layout.main_download_progress);
                dialog = dlgBuilder.create();
                dialog.show();
            }

            owner.logger.info("Download Updates started!");
            // Passes false as the second argument, where UpdateController.downloadUpdates passes
            // true.
            owner.updateManager.updateRules(context, false, new SyncResultCallback(
                    owner,
                    dialog,
                    context));
        }
    }
}
