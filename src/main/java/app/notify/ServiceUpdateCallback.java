/*
 * Handles the end of a rule update started by the notification service. Each outcome stops the
 * service timer and starts it again, with a shorter delay after most errors than after success.
 */
package app.notify;

import android.content.Context;
import android.content.SharedPreferences;

import app.update.UpdateChecker;

import com.valletra.mobiwall.notifications.NotificationService;

public class ServiceUpdateCallback implements UpdateChecker.ErrorCallback {

    public final NotificationService service;

    public ServiceUpdateCallback(NotificationService service) {
        this.service = service;
    }

    @Override
    public void onError(Throwable error) {
        this.service.logger.error("Update error");
        this.service.stopTimer();
        Context context = this.service;
        SharedPreferences pref = context.getSharedPreferences("updateAttempt",
            Context.MODE_PRIVATE);
        // The counter starts at 1 and onComplete never resets it. Errors write 2, 3, 4 and 5 and
        // each of those restarts the timer with 10800. The fifth error reads 5, resets the counter
        // to 1 and gets the 302400 delay.
        int attempt = pref.getInt("attempt", 1);
        SharedPreferences.Editor editor = context
            .getSharedPreferences("updateAttempt",
                Context.MODE_PRIVATE).edit();
        if(attempt >= 5) {
            editor.putInt("attempt",1);
        } else {
            editor.putInt("attempt", attempt + 1);
        }
        editor.apply();
        // after too many failed attempts, wait longer before retrying
        if(attempt >= 5) {
            this.service.startTimer(302400);
        } else {
            this.service.startTimer(10800);
        }
    }

    @Override public void onComplete() {
        this.service.logger.info("Update success");
        this.service.stopTimer();
        this.service.startTimer(302400);
    }
}
