/*
 * Lets the user choose a four-digit PIN by entering it twice, then stores it encrypted. A
 * two-state listener on the keypad first records the entry and then compares a second entry
 * against it. When they match, the PIN's UTF-8 bytes are RSA-encrypted with the key from
 * `PinManager.createPinKey()`, Base64-encoded, and written under "encryption" in the same
 * preference file that `PinAccessActivity` checks. A mismatch vibrates and restarts from the first
 * entry. If a PIN is already enabled, the activity closes as soon as it is built.
 */
package com.valletra.mobiwall.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.valletra.mobiwall.R;

import app.ui.PinManager;

import in.arjsna.passcodeview.PassCodeView;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

public class PinSetActivity extends Activity {

    public PinManager pinManager;
    public PassCodeView passCodeView;
    public KeyStore keyStore;
    /**
     * The first entry, held between the two steps; it is overwritten by the next four-digit entry
     * after a mismatch.
     */
    public String firstPin = "";
    public TextView promptView;
    /**
     * 0 while the first PIN is being entered, 1 while it is being confirmed; the keypad listener
     * is the only code that changes it.
     */
    public int state = 0;

    @Override
    public void onBackPressed() {
        // Back just closes the screen without storing anything, whichever step the user is on.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the night bits of uiMode are kept; UNDEFINED is handled like day mode.
        int nightMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (Configuration.UI_MODE_NIGHT_YES == nightMode) {
            this.setTheme(R.style.AppTheme_Night_Pin);
        } else {
            this.setTheme(R.style.AppTheme_Light_Pin);
        }
        setContentView(R.layout.pin_activity);
        this.passCodeView = this.findViewById(R.id.pass_code_view);
        this.pinManager = new PinManager(this);
        this.promptView = this.findViewById(R.id.promptview);
        this.promptView.setText(R.string.pin_new_title);
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        this.passCodeView.setDigitLength(4);
        this.passCodeView.reset();
        // Dark colours are set by hand on the keypad and its root layout, beyond what the night
        // theme applies.
        if(Configuration.UI_MODE_NIGHT_YES == nightMode) {
            this.passCodeView.setKeyTextColor(Color.WHITE);
            this.passCodeView.setBackgroundColor(Color.BLACK);
            ((ConstraintLayout)this.findViewById(R.id.layoutPin)).setBackgroundColor(Color.BLACK);
        }
        this.passCodeView.setEmptyDrawable(R.drawable.empty);
        this.passCodeView.setFilledDrawable(R.drawable.filled);
        this.passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // The listener fires on every digit change, so each branch acts only once the
                // fourth digit is in.
                if (state == 0) {
                    if (text.length() == 4) {
                        firstPin = text;
                        // The keypad is cleared and the prompt switched so the same view collects
                        // the confirmation.
                        passCodeView.reset();
                        state = 1;
                        promptView.setText(R.string.pin_verify_title);
                    }
                } else {
                    if (text.length() == 4) {
                        // An exact string match is required; for example, 1234 then 1243 gives a
                        // nonzero `compareTo` and takes the retry branch.
                        if (text.compareTo(firstPin) == 0) {
                            Context context = passCodeView.getContext();
                            // Store the PIN encrypted with the manager's RSA key
                            try {
                                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                                // PKCS#1 RSA encryption with the manager's public key; the
                                // matching private key is needed to read the PIN back.
                                cipher.init(Cipher.ENCRYPT_MODE, pinManager.createPinKey());
                                byte[] encrypted = cipher.doFinal(firstPin.getBytes("UTF-8"));
                                SharedPreferences.Editor editor = context.getSharedPreferences("com.valletra.mobiwall.pin",
                                        Context.MODE_PRIVATE).edit();
                                // Base64 turns the cipher bytes into text for the string
                                // preference; its key is the one `PinAccessActivity` tests for.
                                editor.putString("encryption", Base64.encodeToString(encrypted, Base64.DEFAULT));
                                // `commit()` writes synchronously, so the entry is on disk before
                                // the screen is finished on the next step.
                                editor.commit();
                            } catch (Exception e) {
                                // If encryption or storage fails, this is only logged, and the
                                // screen is still finished below with no PIN stored.
                                pinManager.logger.error("Impossible to set pin!", e);
                            }
                            // The finish goes through the activity reference held by `PinManager`,
                            // not through `this`.
                            pinManager.pinSetActivity.finish();
                        } else {
                            // On a mismatch the flow returns to step 0 and the next four digits
                            // become the new first PIN.
                            state = 0;
                            passCodeView.setError(false);
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            // `VibrationEffect` exists only from API 26; older releases use the
                            // deprecated duration overload, also 500 ms.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(500);
                            }
                            promptView.setText(R.string.pin_new_title);
                            passCodeView.reset();
                        }
                    }
                }
            }
        });
        // This runs after the full setup, so when a PIN is already enabled the screen is built and
        // then closed at once.
        if (pinManager.isPinEnabled()) {
            this.finish();
        }
    }
}
