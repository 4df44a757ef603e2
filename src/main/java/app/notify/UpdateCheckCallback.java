/*
 * When the service's update check reports updates, starts updateRules with the application context
 * and a ServiceUpdateCallback, which restarts the service timer once the update ends. With no
 * updates it returns without touching the timer.
 */
package app.notify;

import android.content.Context;

import app.update.UpdateChecker;

import com.valletra.mobiwall.notifications.NotificationService;

public final class UpdateCheckCallback implements UpdateChecker.UpdateResultCallback {
    public final NotificationService service;
    public final UpdateChecker updater;

    public UpdateCheckCallback(NotificationService service, UpdateChecker updater) {
        this.service = service;
        this.updater = updater;
    }

    @Override // app.update.UpdateChecker.UpdateResultCallback
    public final void onResult(boolean areUpdatesAvailable) {
        if (areUpdatesAvailable) {
            Context context = service.getApplicationContext();
            service.logger.info("Download Updates started!");
            updater.updateRules(context, false, new ServiceUpdateCallback(service));
            return;
        }
    }
}
