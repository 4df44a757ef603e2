/*
 * Handles the end of an update started from NotificationReceiver by only logging the outcome. The
 * Throwable passed to onError is not logged, and unlike ServiceUpdateCallback no timer is
 * restarted.
 */
package app.notify;

import com.valletra.mobiwall.notifications.NotificationReceiver;

import app.update.UpdateChecker;

public class UpdateErrorCallback implements UpdateChecker.ErrorCallback {

    public final NotificationReceiver receiver;

    public UpdateErrorCallback(
        NotificationReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    @Override
    public void onError(Throwable error) {
        this.receiver.logger.error("Update error");
    }

    @Override public void onComplete() {
        this.receiver.logger.info("Update success");
    }
}
