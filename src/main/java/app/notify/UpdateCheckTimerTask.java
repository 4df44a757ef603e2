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
     * Posts the check through a Handler on the current thread's looper instead of running it
     * directly.
     */
    @Override public void run() {
        new Handler(Looper.myLooper()).post(new UpdateCheckRunnable(this));
    }
}
