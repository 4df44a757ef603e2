/*
 * Holds the main screen's update, database and navigation actions as a ViewModel. startDownload
 * checks for updates first and lets UpdateCheckListener act on a positive result. downloadUpdates
 * skips the check, stops a running VPN and restarts it from its error or completion callback. The
 * UpdateChecker and AppRuleManager references are fetched lazily, only while still null. The
 * static updateInProgress flag is shared by all instances and links the VPN stop to the later
 * restart.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModel;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.firewall.FirewallController;
import app.sync.AppRuleManager;
import app.sync.DestinationStatsSchemaRegistrar;
import app.sync.StatisticsToggleTransaction;
import app.update.UpdateChecker;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.view.AppsActivity;
import com.valletra.mobiwall.view.InfoActivity;
import com.valletra.mobiwall.view.PinAccessActivity;
import com.valletra.mobiwall.view.PinSetActivity;

import io.realm.Realm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Drives the rule update flow (checking, downloading and showing
 * the results), the rule database and the navigation of the main screen.
 */
public class UpdateController extends ViewModel {
    /**
     * Set to 1 only when downloadUpdates stopped a running VPN; a callback resets it to 0 before
     * restarting, so each stop leads to one restart.
     */
    public static int updateInProgress = 0;
    public Logger logger = LoggerFactory.getLogger(UpdateController.class);

    // We must have a reference to our handlers to interact with the internal database
    public AppRuleManager settingsStore;
    // Reference to the rule updater
    public UpdateChecker updateManager;

    // Pin state
    public PinManager statusChecker = new PinManager();

    /**
     * updateManager and settingsStore stay null until a method that needs them creates them.
     */
    public UpdateController() {}

    public Boolean getStatus() {
        return statusChecker.isPinEnabled();
    }

    // Checks for updates and downloads them when some are available.
    public void startDownload(final boolean isRefresh, final Context context) {
        // Created with the first caller's context and reused after that, so later contexts never
        // reach the checker.
        if (updateManager == null)
            updateManager = new UpdateChecker(context);
        // The result goes to UpdateCheckListener, which shows its own progress dialog only when
        // updates exist.
        updateManager.checkUpdates(isRefresh, new UpdateCheckListener(this, context));
    }

    // Downloads the rules without checking for updates first.
    public void downloadUpdates(final Context context) {
        if (updateManager == null)
            updateManager = new UpdateChecker(context);

        final AlertDialog dialog;
        // Two builder paths by API level. Both show the dialog here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
            dialogBuilder.setView(R.layout.main_reset_rule_progress);
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.show();
        } else {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
            dlgBuilder.setCancelable(false);
            dlgBuilder.setView(R.layout.main_reset_rule_progress);
            dialog = dlgBuilder.create();
            dialog.show();
        }

        // Stop the vpn while updating
        if (FirewallController.getInstance().isVpnRunning()) {
            FirewallController.getInstance().stopVpn();
            updateInProgress = 1;
        }

        logger.info("Download Updates started!");
        // Passes true as the second argument, where UpdateCheckListener passes false. Both
        // callbacks close the progress dialog, show the reset result and restart the VPN if it was
        // stopped above; only the success flag differs.
        updateManager.updateRules(context, true, new UpdateChecker.ErrorCallback() {
            @Override
            public void onError(final Throwable throwable) {
                dialog.dismiss();
                // resetDialog true selects the reset rule layouts, and isUpdateSuccessful false
                // then selects the failure one.
                showResultDialog(UpdateController.this, true, false, context);
                //Restart the Vpn after updating
                if (UpdateController.updateInProgress == 1) {
                    UpdateController.updateInProgress = 0;
                    FirewallController.getInstance().startVpn();
                }
            }

            @Override
            public void onComplete() {
                dialog.dismiss();
                showResultDialog(UpdateController.this, true, true, context);
                //Restart the Vpn after updating
                if (UpdateController.updateInProgress == 1) {
                    UpdateController.updateInProgress = 0;
                    FirewallController.getInstance().startVpn();
                }
            }
        });
    }

    // Shows the result of the update process.
    public static void showResultDialog(final UpdateController controller, final boolean resetDialog, final boolean isUpdateSuccessful, final Context context) {
        // Handler on the context's main looper, used to post a further show() of the dialog.
        final Handler mainHandler = new Handler(context.getMainLooper());
        final int successLayout;
        final int failureLayout;

        // Example: resetDialog true with isUpdateSuccessful false shows main_reset_rule_failure;
        // resetDialog false with true shows main_download_success.
        if (resetDialog) {
            successLayout = R.layout.main_reset_rule_success;
            failureLayout = R.layout.main_reset_rule_failure;
        } else {
            successLayout = R.layout.main_download_success;
            failureLayout = R.layout.main_download_failure;
        }

        AlertDialog alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MaterialAlertDialogBuilder dlgBuilder = new MaterialAlertDialogBuilder(context);
            dlgBuilder.setView(isUpdateSuccessful ? successLayout : failureLayout);
            // Both API paths give the OK button a listener that only dismisses the dialog.
            dlgBuilder.setPositiveButton(context.getString(R.string.common_status_ok), DismissClickListener.INSTANCE);
            dlgBuilder.setCancelable(false);
            alertDialog = dlgBuilder.show();
            mainHandler.post(() -> {
                alertDialog.show();
            });
            // Buttons are styled only after the dialog has been shown, because AlertDialog returns
            // null from getButton before its views are created.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);

        } else {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
            dlgBuilder.setCancelable(false);
            dlgBuilder.setPositiveButton(context.getString(R.string.common_status_ok), DismissDialogListener.INSTANCE);
            dlgBuilder.setView(isUpdateSuccessful ? successLayout : failureLayout);
            alertDialog = dlgBuilder.create();
            alertDialog.show();
            mainHandler.post(() -> {
                alertDialog.show();
            });
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        }
    }

    // Clears the rule database.
    public void clearRules(final Context context) {
        // Fetched once and then reused by both clearRules and setProtectionEnabled.
        if (settingsStore == null)
            settingsStore = AppRuleManager.getInstance(context);
        // The clearing work is the transaction object DestinationStatsSchemaRegistrar.INSTANCE,
        // run on settingsStore's Realm.
        settingsStore.realm.executeTransaction(DestinationStatsSchemaRegistrar.INSTANCE);
    }

    /**
     * Maps a screen identifier to its activity and starts it from the view's context; an
     * identifier not listed starts nothing.
     */
    public void onNavigationClick(final String identifier, final View v) {
        Context ctx = v.getContext();
        switch (identifier) {
            case "pin_access":
                ctx.startActivity(new Intent(ctx, PinAccessActivity.class));
                break;
            case "pin_activity":
                ctx.startActivity(new Intent(ctx, PinSetActivity.class));
                break;
            case "apps":
                ctx.startActivity(new Intent(ctx, AppsActivity.class));
                break;
            case "info":
                ctx.startActivity(new Intent(ctx, InfoActivity.class));
                break;
        }
    }

    public void setProtectionEnabled(final boolean isEnabled, final Context context) {
        // The returned instance is not kept; the call only runs before the Realm below is opened.
        AppRuleManager.getInstance(context);
        // A separate Realm is opened for the toggle and closed straight after its transaction,
        // instead of using settingsStore's Realm.
        Realm database = MobiwallApplication.openRealm();
        database.executeTransaction(new StatisticsToggleTransaction(isEnabled));
        database.close();
        // Turning protection off also runs the same clearing transaction as clearRules; turning it
        // on leaves the stored data as is.
        if (!isEnabled) {
            // Clear DB here
            if (this.settingsStore == null)
                this.settingsStore = AppRuleManager.getInstance(context);

            this.settingsStore.realm.executeTransaction(DestinationStatsSchemaRegistrar.INSTANCE);
        }
    }
}
