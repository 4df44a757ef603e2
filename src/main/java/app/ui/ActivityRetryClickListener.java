/*
 * Dialog click handler that, for whichever button is pressed, asks the VPN main activity given at
 * construction to request the VPN permission.
 */
package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainActivity;

public final class ActivityRetryClickListener implements DialogInterface.OnClickListener {

    public final VPNMainActivity activity;
    public ActivityRetryClickListener(VPNMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.requestVpnPermission();
    }
}
