package app.ui;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import app.statistics.StatisticsManager;

import com.valletra.mobiwall.view.VPNMainFragment;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    public final VPNMainFragment fragment;
    public final VPNMainFragment fragmentCopy;

    public ConfirmDialogClickListener(VPNMainFragment fragment, VPNMainFragment fragmentCopy) {
        super();
        this.fragment = fragment;
        this.fragmentCopy = fragmentCopy;
    }

    /**
     * Settings are reset before the VPN stops, then statistics are cleared. All three steps use
     * host.l() from fragmentCopy, not from fragment.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Fragment host = this.fragmentCopy;
        this.fragment.vpnManager.resetSettings(host.l());
        this.fragment.vpnManager.stopVpn(host.l());
        StatisticsManager.getInstance(host.l()).reset();
    }
}
