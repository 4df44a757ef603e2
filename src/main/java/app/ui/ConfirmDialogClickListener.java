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
     * Downloads the rules again (clearing the old ones first), clears the statistics, then
     * recounts them. All three steps use host.requireContext() from fragmentCopy, not from
     * fragment.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Fragment host = this.fragmentCopy;
        this.fragment.updateController.downloadUpdates(host.requireContext());
        this.fragment.updateController.clearRules(host.requireContext());
        StatisticsManager.getInstance(host.requireContext()).startCalculation();
    }
}
