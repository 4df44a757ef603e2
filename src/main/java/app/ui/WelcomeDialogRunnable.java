package app.ui;

import android.content.DialogInterface;
import android.os.Build;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.view.VPNMainActivity;
import com.valletra.mobiwall.view.VPNMainFragment;

/**
 * Replaces the setup dialog with the welcome-ready dialog. target must be a VPNMainFragment, or
 * the cast throws ClassCastException.
 */
public final class WelcomeDialogRunnable implements Runnable {

    public final PermissionGrantedCallback target;

    public WelcomeDialogRunnable(PermissionGrantedCallback target) {
        this.target = target;
    }

    @Override
    public void run() {
        final VPNMainFragment fragment = (VPNMainFragment) target;
        // Only when the setup dialog is still set.
        if (fragment.setupDialog != null) {

            fragment.setupDialog.dismiss();

            VPNMainActivity vpnMainActivity = fragment.getMainActivity();
            // Without an activity no dialog is shown, but welcomeState still advances.
            if (vpnMainActivity != null) {
                d.b.c.g_2 alertDialog;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    e.d.a.a.n.b dlgBuilderWelcomeReady = new e.d.a.a.n.b(fragment.l());
                    dlgBuilderWelcomeReady.a_4.l = false;
                    dlgBuilderWelcomeReady.l(R.layout.main_welcome_ready);

                    // From N the OK button uses DisableVpnDialogClickListener. Older versions use
                    // VpnWizardDialogListener.
                    dlgBuilderWelcomeReady.j(R.string.welcome_setupResults_actionTextOk,
                            new DisableVpnDialogClickListener(fragment, vpnMainActivity));

                    alertDialog = dlgBuilderWelcomeReady.h();
                    alertDialog.c(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(fragment.v().getColor(R.color.colorPrimary,null));
                    alertDialog.c(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFFFFFFFF);

                } else {
                    d.b.c.g_2.a dlgBuilderWelcomeReady = new d.b.c.g_2.a(fragment.l());
                    dlgBuilderWelcomeReady.a_4.l = false;
                    dlgBuilderWelcomeReady.d(R.string.welcome_setupResults_actionTextOk,
                            new VpnWizardDialogListener(fragment, vpnMainActivity));
                    dlgBuilderWelcomeReady.f(R.layout.main_welcome_ready);

                    alertDialog = dlgBuilderWelcomeReady.a();
                    alertDialog.show();
                    alertDialog.c(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(fragment.v().getColor(R.color.colorPrimary));
                    alertDialog.c(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFFFFFFFF);
                }
            }
            // Only moves 0 to 1. Any other value is left as it is, so a later state is never moved
            // back.
            if (fragment.welcomeState == 0) {
                fragment.welcomeState = 1;
            }
        }
    }
}
