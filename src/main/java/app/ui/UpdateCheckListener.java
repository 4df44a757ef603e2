package app.ui;

import android.content.Context;
import android.os.Build;

import app.update.UpdateChecker;

import com.valletra.mobiwall.R;

/**
 * Receives the update check result. When found is false, no dialog is shown and nothing is
 * downloaded.
 */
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
            final d.b.c.g_2 dialog;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final e.d.a.a.n.b dialogBuilder = new e.d.a.a.n.b(context);
                dialogBuilder.l(R.layout.main_download_progress);
                dialogBuilder.a_4.l = false;
                dialog = dialogBuilder.h();
            } else {
                d.b.c.g_2.a dlgBuilder = new d.b.c.g_2.a(context);
                dlgBuilder.a_4.l = false;
                dlgBuilder.f(R.layout.main_download_progress);
                dialog = dlgBuilder.a();
                dialog.show();
            }

            owner.logger.info("Download Updates started!");
            // Passes false, where downloadUpdates passes true. updateManager is already set
            // because startDownload creates it before checking.
            owner.updateManager.updateRules(context, false, new SyncResultCallback(
                    owner,
                    dialog,
                    context));
        }
    }
}
