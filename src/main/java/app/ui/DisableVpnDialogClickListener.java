package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainActivity;
import com.valletra.mobiwall.view.VPNMainFragment;

public final class DisableVpnDialogClickListener implements DialogInterface.OnClickListener {

    public final VPNMainFragment fragment;
    public final VPNMainActivity activity;

    public DisableVpnDialogClickListener(VPNMainFragment fragment, VPNMainActivity activity) {
        super();
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * Turns the VPN off only while the activity reports it running; otherwise the click does
     * nothing.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.activity.isVpnRunning()) {
            this.fragment.vpnManager.setVpnEnabled(false, this.fragment.l());
        }
    }
}
