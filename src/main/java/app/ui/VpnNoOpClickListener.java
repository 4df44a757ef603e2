package app.ui;

import android.content.DialogInterface;

/**
 * Holds no state, so one shared instance serves every dialog. The button only closes the dialog.
 */
public final class VpnNoOpClickListener implements DialogInterface.OnClickListener {

    public static final VpnNoOpClickListener INSTANCE = new VpnNoOpClickListener();


    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Nothing to do besides closing the dialog
    }
}
