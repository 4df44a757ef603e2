/*
 * Runnable that blocks its thread, polling VpnService.prepare every 500 ms until it returns null,
 * then posts a WelcomeDialogRunnable carrying the callback to the main thread.
 */
package app.ui;

import android.content.Context;
import android.net.VpnService;
import android.os.Handler;

public class VpnPermissionWaiter implements Runnable {
    public final Context context;
    public final PermissionGrantedCallback callback;

    public VpnPermissionWaiter(Context context, PermissionGrantedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public void run() {
        // The handler is bound to the main looper so the callback runs there whatever thread does
        // the polling.
        final Handler mainHandler = new Handler(context.getMainLooper());

        // Wait for the permission to be granted
        while(!isAuthorized(context)) {
            try {
                // This sleep blocks the calling thread, so running it on the main thread would
                // freeze the UI.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop continues, so it does not stop the
                // wait.
                e.printStackTrace();
            }
        }

        // Permission granted, notify the callback on the main thread
        mainHandler.post(new WelcomeDialogRunnable(callback));
    }

    private boolean isAuthorized(Context context) {
        // prepare returns null once the user has granted this app VPN consent.
        return VpnService.prepare(context) == null;
    }
}
