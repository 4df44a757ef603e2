package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatDialog;

public class AlertItemClickListener implements AdapterView.OnItemClickListener {
    // The alert's item listener and single-choice flag (appcompat's AlertController is package-private)
    public final DialogInterface.OnClickListener onClickListener;
    public final boolean isSingleChoice;
    public final AppCompatDialog dialog;

    public AlertItemClickListener(DialogInterface.OnClickListener onClickListener, boolean isSingleChoice, AppCompatDialog dialog) {
        this.onClickListener = onClickListener;
        this.isSingleChoice = isSingleChoice;
        this.dialog = dialog;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // The click listener gets the item position i before any dismissal; j, the row id, is not
        // used.
        this.onClickListener.onClick(this.dialog, i);
        // Only single-choice lists keep the dialog open after a selection
        if (!this.isSingleChoice) {
            this.dialog.dismiss();
        }
    }
}
