package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainFragment;

/**
 * Dialog button handler that passes the second fragment to showPrivacyDialog. The button index is
 * ignored.
 */
public final class FragmentSwapClickListener implements DialogInterface.OnClickListener {

    public final VPNMainFragment fragment;
    public final VPNMainFragment otherFragment;

    public FragmentSwapClickListener(VPNMainFragment fragment, VPNMainFragment otherFragment) {
        this.fragment = fragment;
        this.otherFragment = otherFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.fragment.showPrivacyDialog(this.otherFragment);
    }
}
