package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainFragment;

public final class VpnInfoRestartListener implements DialogInterface.OnClickListener {

    public final VPNMainFragment fragment;
    public final VPNMainFragment otherFragment;

    public VpnInfoRestartListener(VPNMainFragment fragment, VPNMainFragment otherFragment) {
        this.fragment = fragment;
        this.otherFragment = otherFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Opens the info screen from otherFragment's view, then shows the setup dialog, in the
        // same order as InfoDialogListener.
        fragment.updateController.onNavigationClick("info", otherFragment.getView());
        fragment.showWelcomeSetupDialog(otherFragment);
    }
}
