/*
 * Dialog click handler that finishes the PIN access activity given at construction, whichever
 * button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

import com.valletra.mobiwall.view.PinAccessActivity;

public final class FinishActivityClickListener implements DialogInterface.OnClickListener {
    public final PinAccessActivity activity;
    public FinishActivityClickListener(PinAccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.finish();
    }
}
