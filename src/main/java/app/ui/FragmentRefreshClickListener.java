package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainFragment;

/**
 * Dialog button handler that reloads the fragment and pushes its existing apps list again. Unlike
 * the swipe refresh, it does not recompute the list.
 */
public final class FragmentRefreshClickListener implements DialogInterface.OnClickListener {

    public final VPNMainFragment fragment;

    public FragmentRefreshClickListener(VPNMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        VPNMainFragment fragment = this.fragment;
        fragment.reload();

        // refresh the apps data
        fragment.mainController.update("apps", fragment.apps);
    }
}
