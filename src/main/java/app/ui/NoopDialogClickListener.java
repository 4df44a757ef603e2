package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.VPNMainFragment;

/**
 * A single shared INSTANCE serves every dialog, because the listener holds no state.
 */
public final class NoopDialogClickListener implements DialogInterface.OnClickListener {

    public static final NoopDialogClickListener INSTANCE = new NoopDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // only reads the fragment's static field; nothing else to do
        int requestCode = VPNMainFragment.requestCode;
    }
}
