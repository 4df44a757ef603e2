/*
 * Receives the result of an update check made from NotificationReceiver. When updates are
 * available it logs and starts updateRules with the stored context and an UpdateErrorCallback;
 * when there are none it does nothing. The three fields only carry the receiver, checker and
 * context into onResult.
 */
package app.notify;

import android.content.Context;

import app.update.UpdateChecker;

import com.valletra.mobiwall.notifications.NotificationReceiver;

public final class UpdateAvailableListener implements UpdateChecker.UpdateResultCallback {
    public final NotificationReceiver arg$receiver;
    public final UpdateChecker arg$updater;
    public final Context arg$context;

    public UpdateAvailableListener(NotificationReceiver receiver, UpdateChecker updater, Context context) {
        this.arg$receiver = receiver;
        this.arg$updater = updater;
        this.arg$context = context;
    }

    @Override // app.update.UpdateChecker.UpdateResultCallback
    public final void onResult(boolean areUpdatesAvailable) {
        NotificationReceiver receiver = this.arg$receiver;
        UpdateChecker updater = this.arg$updater;
        Context context = this.arg$context;
        if (areUpdatesAvailable) {
            receiver.logger.info("Updates available!");
            receiver.logger.info("Download Updates started!");
            updater.updateRules(context, false, new UpdateErrorCallback(receiver));
        }
    }
}
