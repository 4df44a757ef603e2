package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainFragment;

/**
 * Shows the setup dialog through fragment, passing otherFragment. The dialog and button index are
 * ignored.
 */
public final class VpnFragmentRestartListener implements DialogInterface.OnClickListener {

    public final VPNMainFragment fragment;
    public final VPNMainFragment otherFragment;

    public VpnFragmentRestartListener(VPNMainFragment fragment, VPNMainFragment otherFragment) {
        this.fragment = fragment;
        this.otherFragment = otherFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fragment.showWelcomeSetupDialog(otherFragment);
    }
}
