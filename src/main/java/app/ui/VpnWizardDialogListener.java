/*
 * Dialog button handler that starts an update check through the fragment's UpdateController with
 * the refresh flag false. It does so only if the activity reports the VPN as prepared; otherwise
 * the press does nothing.
 */
package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainActivity;
import com.valletra.mobiwall.view.VPNMainFragment;

public final class VpnWizardDialogListener implements DialogInterface.OnClickListener {

    public final VPNMainFragment fragment;
    public final VPNMainActivity  activity;

    public VpnWizardDialogListener(VPNMainFragment fragment, VPNMainActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(activity.isVpnPrepared())
            fragment.updateController.startDownload(false, fragment.requireContext());
    }
}
