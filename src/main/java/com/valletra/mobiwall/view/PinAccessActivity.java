/*
 * Gates the app behind a four-digit PIN when PIN protection is on. Once the themed PIN screen is
 * built, it checks `PinManager.isPinEnabled()`; when that is false it opens `VPNMainActivity` and
 * closes itself. Otherwise it keeps the keypad, whose input goes to `PinCodeListener`. If no
 * encrypted PIN is found in the private preference file, it also shows a dialog that cannot be
 * dismissed, offering OK or Settings. The night-mode value read at the start drives both the theme
 * and the later colour overrides, so the two stay consistent.
 */
package com.valletra.mobiwall.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.valletra.mobiwall.R;

import app.ui.CloseActivityClickListener;
import app.ui.FinishActivityClickListener;
import app.ui.OpenSettingsClickListener;
import app.ui.OpenSettingsDialogListener;
import app.ui.PinCodeListener;
import app.ui.PinManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import in.arjsna.passcodeview.PassCodeView;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Full-screen PIN prompt; the public fields are left open so the listeners it creates can reach
 * its views and manager.
 */
public class PinAccessActivity extends Activity {

    public PinManager pinManager;
    public PassCodeView passCodeView;
    public TextView promptView;
    /**
     * Night bits of the current uiMode, kept so the dialog built later in `onCreate` can recolour
     * its text the same way.
     */
    public int nightMode;
    public KeyStore keyStore;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Masking leaves only the night bits, so the value is `UI_MODE_NIGHT_YES`,
        // `UI_MODE_NIGHT_NO` or `UI_MODE_NIGHT_UNDEFINED`; only YES picks the dark theme.
        this.nightMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (Configuration.UI_MODE_NIGHT_YES == nightMode) {
            this.setTheme(R.style.AppTheme_Night_Pin);
        } else {
            this.setTheme(R.style.AppTheme_Light_Pin);
        }
        // The theme must already be set here, because `setContentView` inflates the layout with
        // whatever theme is active.
        setContentView(R.layout.pin_activity);
        this.passCodeView = this.findViewById(R.id.pass_code_view);
        this.pinManager = new PinManager(this);
        this.promptView = this.findViewById(R.id.promptview);
        this.promptView.setText(R.string.pin_unlock_title);
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading with a null parameter is how the Android keystore is opened; a failure is
            // only printed and leaves the store unloaded.
            this.keyStore.load(null);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Four digits must match the length that `PinSetActivity` requires when it stores a PIN.
        this.passCodeView.setDigitLength(4);
        this.passCodeView.reset();
        this.passCodeView.setEmptyDrawable(R.drawable.empty);
        this.passCodeView.setFilledDrawable(R.drawable.filled);
        if(Configuration.UI_MODE_NIGHT_YES == this.nightMode) {
            this.passCodeView.setKeyTextColor(Color.WHITE);
            this.passCodeView.setBackgroundColor(Color.BLACK);
            ((ConstraintLayout)this.findViewById(R.id.layoutPin)).setBackgroundColor(Color.BLACK);
        }
        // The listener is attached before the enabled check, so the keypad is ready whenever this
        // activity stays open.
        this.passCodeView.setOnTextChangeListener(new PinCodeListener(this));
        // With PIN protection off, there is nothing to unlock, so control passes straight to the
        // main screen and this activity leaves the back stack.
        if (!this.pinManager.isPinEnabled()) {
            startActivity(new Intent(this, VPNMainActivity.class));
            finish();
        } else {
            boolean pinSet;
            try {
                // A PIN counts as set only if the "encryption" entry written by `PinSetActivity`
                // exists; its contents are not checked here.
                pinSet = this.getSharedPreferences("com.valletra.mobiwall.pin", MODE_PRIVATE).getString("encryption", null) != null;
            } catch (Exception e) {
                this.pinManager.logger.error("Impossible to check sharedPreferences!", e);
                // A preference read that fails is handled like a missing PIN, so the warning
                // dialog is shown instead of a usable keypad.
                pinSet = false;
            }
            if (!pinSet) {
                // On API 24 and later the Material builder and the theme-aware `getColor(id,
                // theme)` are used; older devices take the plain builder branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    MaterialAlertDialogBuilder materialBuilder = new MaterialAlertDialogBuilder(this);
                    materialBuilder.setView(R.layout.pin_compromised);
                    AlertDialog.Builder dialogBuilder = materialBuilder.setPositiveButton(R.string.common_status_ok, new FinishActivityClickListener(this));
                    String settingsTitle = this.getResources().getString(R.string.settings);
                    OpenSettingsDialogListener settingsListener = new OpenSettingsDialogListener(this);
                    dialogBuilder.setNeutralButton(settingsTitle, settingsListener);
                    // Not cancelable, so back or an outside tap cannot close the warning; only the
                    // OK or Settings listener ends it.
                    dialogBuilder.setCancelable(false);
                    // `show()` both creates and displays the dialog; its views and buttons exist
                    // only after this, which is why all styling follows.
                    AlertDialog dialog = dialogBuilder.show();
                    // In night mode the dialog text is forced to dark grey so it stays readable on
                    // the dialog's own light surface.
                    if(Configuration.UI_MODE_NIGHT_YES == this.nightMode) {
                        ((TextView) dialog.findViewById(R.id.titlePinCompromised)).setTextColor(Color.DKGRAY);
                        ((TextView) dialog.findViewById(R.id.textPinCompromised)).setTextColor(Color.DKGRAY);
                    }
                    // Red marks OK, the button that closes the activity; the neutral Settings
                    // button gets the primary colour.
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setBackgroundColor(this.getResources().getColor(R.color.red, null));
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                    dialog.getButton(Dialog.BUTTON_NEUTRAL).setBackgroundColor(this.getResources().getColor(R.color.colorPrimary, null));
                    dialog.getButton(Dialog.BUTTON_NEUTRAL).setTextColor(Color.WHITE);
                } else {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(R.string.common_status_ok, new CloseActivityClickListener(this));
                    dialogBuilder.setNeutralButton(this.getResources().getString(R.string.settings), new OpenSettingsClickListener(this));
                    dialogBuilder.setView(R.layout.pin_compromised);
                    // `create()` then `show()` must come before `getButton`, which returns nothing
                    // until the dialog is shown.
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setBackgroundColor(this.getResources().getColor(R.color.red));
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                    dialog.getButton(Dialog.BUTTON_NEUTRAL).setBackgroundColor(this.getResources().getColor(R.color.colorPrimary));
                    dialog.getButton(Dialog.BUTTON_NEUTRAL).setTextColor(Color.WHITE);
                }
            }
        }
    }
}
