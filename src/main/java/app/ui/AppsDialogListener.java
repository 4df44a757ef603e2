/*
 * Dialog button handler that opens the apps screen through the fragment's UpdateController, using
 * the fragment's current view as the source of the context; the dialog and pressed button are
 * ignored.
 */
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
        // Vibrates before the apps screen opens.
        fragment.vibrate();
        fragment.updateController.onNavigationClick("apps", fragment.getView());
    }
}
