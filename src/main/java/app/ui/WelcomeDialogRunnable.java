/*
 * Replaces the setup dialog with the welcome ready dialog when run. It treats its
 * PermissionGrantedCallback as a VPNMainFragment and dismisses that fragment's setup dialog. If
 * the fragment still has its main activity, it shows a non-cancelable dialog whose OK button is
 * tinted in the primary colour. The OK handler depends on API level: DisableVpnDialogClickListener
 * from API 24 on, VpnWizardDialogListener below it. Last, welcomeState moves from 0 to 1, and any
 * other value is left unchanged.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.view.VPNMainActivity;
import com.valletra.mobiwall.view.VPNMainFragment;

public final class WelcomeDialogRunnable implements Runnable {

    public final PermissionGrantedCallback target;

    public WelcomeDialogRunnable(PermissionGrantedCallback target) {
        this.target = target;
    }

    @Override
    public void run() {
        // The cast throws ClassCastException if target is not a VPNMainFragment.
        final VPNMainFragment fragment = (VPNMainFragment) target;
        // Only when the setup dialog is still set.
        if (fragment.setupDialog != null) {

            fragment.setupDialog.dismiss();

            // A null activity skips the new dialog, but the setup dialog has already been
            // dismissed and welcomeState still advances.
            VPNMainActivity vpnMainActivity = fragment.getVpnActivity();
            if (vpnMainActivity != null) {
                AlertDialog alertDialog;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    MaterialAlertDialogBuilder dlgBuilderWelcomeReady = new MaterialAlertDialogBuilder(fragment.requireContext());
                    dlgBuilderWelcomeReady.setCancelable(false);
                    dlgBuilderWelcomeReady.setView(R.layout.main_welcome_ready);

                    dlgBuilderWelcomeReady.setPositiveButton(R.string.welcome_setupResults_actionTextOk,
                            new DisableVpnDialogClickListener(fragment, vpnMainActivity));

                    alertDialog = dlgBuilderWelcomeReady.show();
                    // Buttons exist only after show(), so they are styled afterwards.
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(fragment.getResources().getColor(R.color.colorPrimary,null));
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);

                } else {
                    AlertDialog.Builder dlgBuilderWelcomeReady = new AlertDialog.Builder(fragment.requireContext());
                    dlgBuilderWelcomeReady.setCancelable(false);
                    dlgBuilderWelcomeReady.setPositiveButton(R.string.welcome_setupResults_actionTextOk,
                            new VpnWizardDialogListener(fragment, vpnMainActivity));
                    dlgBuilderWelcomeReady.setView(R.layout.main_welcome_ready);

                    // On older devices, create() followed by show() matches what the Material
                    // builder's show() does above.
                    alertDialog = dlgBuilderWelcomeReady.create();
                    alertDialog.show();
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(fragment.getResources().getColor(R.color.colorPrimary));
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                }
            }
            if (fragment.welcomeState == 0) {
                fragment.welcomeState = 1;
            }
        }
    }
}
