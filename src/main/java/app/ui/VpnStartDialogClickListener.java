/*
 * Answers a dialog button by asking the activity to request VPN permission. The button pressed is
 * not checked, so each button it is attached to has the same effect.
 */
package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainActivity;
import com.valletra.mobiwall.view.VPNMainFragment;

public final class VpnStartDialogClickListener implements DialogInterface.OnClickListener {

    public final VPNMainActivity activity;

    public VpnStartDialogClickListener(VPNMainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int requestCode = VPNMainFragment.requestCode;
        this.activity.requestVpnPermission();
    }
}
