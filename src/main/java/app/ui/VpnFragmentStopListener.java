package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainFragment;

/**
 * Shows the setup dialog through fragment, passing otherFragment as the argument. The dialog and
 * button index are ignored.
 */
public final class VpnFragmentStopListener implements DialogInterface.OnClickListener {

    public final VPNMainFragment fragment;
    public final VPNMainFragment otherFragment;

    public VpnFragmentStopListener(VPNMainFragment fragment, VPNMainFragment otherFragment) {
        this.fragment = fragment;
        this.otherFragment = otherFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fragment.showWelcomeSetupDialog(otherFragment);
    }
}
