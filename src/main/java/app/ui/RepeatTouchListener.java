/*
 * Turns a press on a view into repeated clicks. Touch-down fires one click at once and schedules
 * repeatRunnable after initialDelay; the runnable then clicks, vibrates briefly and reposts itself
 * every repeatInterval. Release or cancel removes the pending runnable, and the runnable stops
 * itself when the view is no longer enabled; pressedView is the state both sides share.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

public class RepeatTouchListener implements View.OnTouchListener {
    /**
     * Bound to the looper of the thread that builds the listener, so the repeats run on that
     * thread.
     */
    public Handler handler = new Handler(Looper.myLooper());
    /**
     * Not final, so a new value applies from the next touch-down.
     */
    public int initialDelay;
    public final int repeatInterval;
    public final View.OnClickListener clickListener;
    /**
     * Null whenever no press is active.
     */
    public View pressedView;

    public Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressedView.isEnabled()) {
                // Reposting before the click keeps the schedule going; example with 400 ms delay
                // and 100 ms interval: clicks at 0, 400, 500, 600 ms until release.
                handler.postDelayed(this, repeatInterval);
                clickListener.onClick(pressedView);
                Vibrator vibrator = (Vibrator)pressedView.getContext().getSystemService(Context.VIBRATOR_SERVICE);

                // Vibrate as feedback for each repeat
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A 30 ms pulse at amplitude 2 on the 1 to 255 scale, a faint tick.
                    vibrator.vibrate(VibrationEffect.createOneShot(30, 2));
                } else {
                    vibrator.vibrate(30);
                }
            } else {
                // If the button is no longer enabled, stop repeating
                handler.removeCallbacks(repeatRunnable);
                pressedView.setPressed(false);
                pressedView = null;
            }
        }
    };

    public RepeatTouchListener(int initialDelay, int repeatInterval, View.OnClickListener clickListener) {
        // Zero is allowed; a zero interval reposts without delay.
        if (initialDelay < 0 || repeatInterval < 0) {
            throw new IllegalArgumentException("negative interval");
        }

        this.initialDelay = initialDelay;
        this.repeatInterval = repeatInterval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Removing first keeps a second touch-down from running two schedules at once.
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, initialDelay);
                pressedView = view;
                pressedView.setPressed(true);
                // The immediate click means a tap shorter than initialDelay gives exactly one
                // click.
                clickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                if (pressedView != null) {
                    pressedView.setPressed(false);
                }
                pressedView = null;
                return true;
        }
        // Other actions, such as moves, are not consumed and leave the schedule running.
        return false;
    }
}
