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
     * Runs the update check only while the activity reports the VPN as prepared; otherwise the
     * click does nothing.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.activity.isVpnPrepared()) {
            this.fragment.updateController.startDownload(false, this.fragment.requireContext());
        }
    }
}
