/*
 * Dialog button handler that only calls the activity's requestVpnPermission, whatever dialog or
 * button triggered it.
 */
package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainActivity;

public final class VpnActivityExitListener implements DialogInterface.OnClickListener {

    public final VPNMainActivity activity;

    public VpnActivityExitListener(VPNMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.requestVpnPermission();
    }
}
