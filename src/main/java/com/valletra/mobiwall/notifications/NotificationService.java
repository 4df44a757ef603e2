/*
 * Started service that, on each start command, replaces any running Timer with a new one that
 * repeatedly runs an UpdateCheckTimerTask at a fixed period. onDestroy cancels that timer.
 * Returning START_STICKY asks the system to recreate the service after it is killed, and onBind
 * returns null, so it cannot be bound.
 */
package com.valletra.mobiwall.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.notify.UpdateCheckTimerTask;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationService extends Service {
    public static final int DEFAULT_FLAGS = 0;
    public Logger logger = LoggerFactory.getLogger(NotificationService.class);
    public String logTag = "Timers";
    public Timer timer;
    public TimerTask timerTask;

    public NotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startTimer(int time) {
        // a timer from an earlier start command is cancelled first
        stopTimer();
        timer = new Timer();

        timerTask = new UpdateCheckTimerTask(NotificationService.this);

        // time is in seconds; the first run and the period are both time * 1000 ms, computed in
        // int arithmetic.
        timer.schedule(timerTask, time * 1000, time * 1000);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onCreate() {
        Log.i(logTag, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "onDestroy");
        stopTimer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(logTag, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        int hour = (60 * 60);

        // hour * 84 = 3600 * 84 = 302400 seconds, so the task first runs after 84 hours and then
        // every 84 hours; 302400 * 1000 = 302,400,000 ms still fits in an int.
        startTimer(hour * 84);
        return START_STICKY;
    }
}
