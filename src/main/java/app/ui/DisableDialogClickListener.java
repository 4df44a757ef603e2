package app.ui;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.valletra.mobiwall.view.VPNMainFragment;

public final class DisableDialogClickListener implements DialogInterface.OnClickListener {

    public final VPNMainFragment fragment;
    public final VPNMainFragment fragmentCopy;

    public DisableDialogClickListener(VPNMainFragment fragment, VPNMainFragment fragmentCopy) {
        super();
        this.fragment = fragment;
        this.fragmentCopy = fragmentCopy;
    }

    /**
     * Clears the statistics for any button, using host.requireContext() from fragmentCopy. Unlike
     * ConfirmDialogClickListener, it does not download the rules.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Fragment host = this.fragmentCopy;
        this.fragment.updateController.clearRules(host.requireContext());
    }
}
