/*
 * Runs one update check for the service that owns the given timer task, using a fresh
 * UpdateChecker on the application context. The result goes to UpdateCheckCallback with the same
 * checker, which can then download the rules.
 */
package app.notify;

import app.update.UpdateChecker;

import com.valletra.mobiwall.notifications.NotificationService;

public final class UpdateCheckRunnable implements Runnable {
    public final UpdateCheckTimerTask updateCheckTimerTask;

    public UpdateCheckRunnable(UpdateCheckTimerTask task) {
        this.updateCheckTimerTask = task;
    }

    @Override
    public final void run() {
        NotificationService notificationService = updateCheckTimerTask.service;
        UpdateChecker updater = new UpdateChecker(notificationService.getApplicationContext());
        updater.checkUpdates(true, new UpdateCheckCallback(notificationService, updater));
    }
}
