package app.dialog;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertController;

public class AlertItemClickListener implements AdapterView.OnItemClickListener {
    public final AlertController.AlertParams builder;
    public final AlertController controller;

    public AlertItemClickListener(AlertController.AlertParams alertParams, AlertController alertController) {
        this.builder = alertParams;
        this.controller = alertController;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // The click listener gets the item position i before any dismissal; j, the row id, is not
        // used.
        this.builder.mOnClickListener.onClick(this.controller.mDialog, i);
        // Only single-choice lists keep the dialog open after a selection
        if (!this.builder.mIsSingleChoice) {
            this.controller.mDialog.dismiss();
        }
    }
}
