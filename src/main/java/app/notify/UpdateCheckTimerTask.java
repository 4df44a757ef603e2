package app.notify;

import android.os.Handler;
import android.os.Looper;

import com.valletra.mobiwall.notifications.NotificationService;

import java.util.TimerTask;

public class UpdateCheckTimerTask extends TimerTask {

    public final NotificationService service;

    public UpdateCheckTimerTask(NotificationService service) {
        super();
        this.service = service;
    }

    /**
     * Posts the check through a Handler on the main thread's looper (the timer's thread has none)
     * instead of running it directly.
     */
    @Override public void run() {
        new Handler(Looper.getMainLooper()).post(new UpdateCheckRunnable(this));
    }
}
