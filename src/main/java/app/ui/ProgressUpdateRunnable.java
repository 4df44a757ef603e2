/*
 * Runnable that sets the zip progress bar inside the info activity's progress dialog to the value
 * captured at construction.
 */
package app.ui;

import android.os.Build;
import android.widget.ProgressBar;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.view.InfoActivity;

public final class ProgressUpdateRunnable implements Runnable {

    public final InfoActivity activity;
    public final int progress;
    public ProgressUpdateRunnable(InfoActivity activity, int progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public final void run() {
        InfoActivity infoActivity = this.activity;
        int progress = this.progress;
        // The progress dialog must still be set and contain zipProgressBar when this runs, as
        // neither is checked.
        ProgressBar progressBar = (ProgressBar) infoActivity.progressDialog.findViewById(R.id.zipProgressBar);
        // API 24 added the two-argument setProgress, which animates the change.
        if (Build.VERSION.SDK_INT >= 24) {
            progressBar.setProgress(progress, true);
        } else {
            progressBar.setProgress(progress);
        }
    }
}
