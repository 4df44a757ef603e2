package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainFragment;

public final class InfoDialogListener implements DialogInterface.OnClickListener {
    public final VPNMainFragment fragment;
    public final VPNMainFragment sourceFragment;

    public InfoDialogListener(VPNMainFragment fragment, VPNMainFragment sourceFragment) {
        this.fragment = fragment;
        this.sourceFragment = sourceFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Opens the info screen first, then shows the setup dialog with sourceFragment as the argument.
        fragment.updateController.onNavigationClick("info", sourceFragment.getView());
        fragment.showWelcomeSetupDialog(sourceFragment);
    }
}
