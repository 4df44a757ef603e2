package app.notify;

import app.update.UpdateChecker;

import com.valletra.mobiwall.notifications.NotificationService;

public final class UpdateCheckRunnable implements Runnable {
    public final UpdateCheckTimerTask arg$service;

    public UpdateCheckRunnable(UpdateCheckTimerTask task) {
        this.arg$service = task;
    }

    /**
     * Creates a fresh checker per run from the application context. That same instance goes to the
     * callback so the download runs on it.
     */
    @Override
    public final void run() {
        UpdateCheckTimerTask updateCheckTimerTask = this.arg$service;
        NotificationService notificationService = updateCheckTimerTask.service;
        int i = NotificationService.DEFAULT_FLAGS;
        UpdateChecker updater = new UpdateChecker(notificationService.getApplicationContext());
        updater.checkUpdates(true, new UpdateCheckCallback(notificationService, updater));
    }
}
