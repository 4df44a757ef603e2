package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainFragment;

/**
 * Hands fragmentCopy to fragment.showPrivacyDialog for any button. The value of which is never
 * checked.
 */
public final class VpnDialogClickListener implements DialogInterface.OnClickListener {

    public final VPNMainFragment fragment;
    public final VPNMainFragment fragmentCopy;

    public VpnDialogClickListener(VPNMainFragment fragment, VPNMainFragment fragmentCopy) {
        super();
        this.fragment = fragment;
        this.fragmentCopy = fragmentCopy;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.fragment.showPrivacyDialog(this.fragmentCopy);
    }
}
