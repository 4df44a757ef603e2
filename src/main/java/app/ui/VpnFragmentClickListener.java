package app.ui;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.valletra.mobiwall.view.VPNMainFragment;

/**
 * Dialog button handler that clears the statistics. Every button index gives the same result.
 */
public final class VpnFragmentClickListener implements DialogInterface.OnClickListener {

    /**
     * Fragment whose update controller does the work.
     */
    public final VPNMainFragment fragment;
    /**
     * Supplies only the context for the call.
     */
    public final VPNMainFragment parentFragment;


    public VpnFragmentClickListener(VPNMainFragment fragment, VPNMainFragment parentFragment) {
        this.fragment = fragment;
        this.parentFragment = parentFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        VPNMainFragment fragment = this.fragment;
        Fragment parentFragment = this.parentFragment;
        // requireContext throws IllegalStateException when the second fragment is not attached to
        // a context.
        fragment.updateController.clearRules(parentFragment.requireContext());
    }
}
