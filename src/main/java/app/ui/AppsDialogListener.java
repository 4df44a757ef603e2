package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainFragment;

public final class AppsDialogListener implements DialogInterface.OnClickListener {
    public final VPNMainFragment fragment;

    public AppsDialogListener(VPNMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Calls onAppsSelected on the fragment before the apps screen opens.
        fragment.onAppsSelected();
        fragment.updateController.onNavigationClick("apps", fragment.E);
    }
}
