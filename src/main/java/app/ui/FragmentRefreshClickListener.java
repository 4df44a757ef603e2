package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainFragment;

/**
 * Dialog button handler that vibrates and opens the apps screen.
 */
public final class FragmentRefreshClickListener implements DialogInterface.OnClickListener {

    public final VPNMainFragment fragment;

    public FragmentRefreshClickListener(VPNMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        VPNMainFragment fragment = this.fragment;
        fragment.vibrate();

        // open the apps screen
        fragment.updateController.onNavigationClick("apps", fragment.getView());
    }
}
