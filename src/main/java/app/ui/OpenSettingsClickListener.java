/*
 * Dialog click handler that opens the system application-details settings screen for this app,
 * then finishes the PIN access activity. The button index is ignored.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.valletra.mobiwall.view.PinAccessActivity;

import java.util.Objects;

public final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    public final PinAccessActivity activity;
    public OpenSettingsClickListener(PinAccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Activity activity = this.activity;
        Objects.requireNonNull(activity);

        // The URI takes the form "package:" plus this app's package name, which is how this
        // settings action identifies the app to show.
        Intent settings = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));

        activity.startActivity(settings);
        // Finishing after the start takes the PIN screen off the back stack, so it is not shown on
        // return from settings.
        this.activity.finish();
    }
}
