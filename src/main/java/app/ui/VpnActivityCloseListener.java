/*
 * Dialog button handler that asks the main activity to request VPN permission again; the dialog
 * and the pressed button are ignored.
 */
package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainActivity;

public final class VpnActivityCloseListener implements DialogInterface.OnClickListener {

    public final VPNMainActivity activity;

    public VpnActivityCloseListener(VPNMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.requestVpnPermission();
    }
}
