/*
 * Checks the PIN typed into the passcode view each time its text changes. At exactly four
 * characters it decrypts the stored PIN from shared preferences with the RSA private key in the
 * PIN manager's key store and compares the two. A match opens the VPN main activity and closes
 * this one; any mismatch or failure gives error feedback, a vibration and a cleared field for a
 * new try.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;

import com.valletra.mobiwall.view.PinAccessActivity;
import com.valletra.mobiwall.view.VPNMainActivity;

import in.arjsna.passcodeview.PassCodeView;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Objects;

import javax.crypto.Cipher;

public final class PinCodeListener implements PassCodeView.TextChangeListener {
    public final PinAccessActivity activity;
    public PinCodeListener(PinAccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTextChanged(String pinCode) {
        PinAccessActivity activity = this.activity;
        Objects.requireNonNull(activity);

        // Shorter inputs do nothing, so the check runs once the fourth digit is entered.
        if(pinCode.length() == 4) {
            PinManager pinManager = activity.pinManager;
            Context context = activity.passCodeView.getContext();
            Objects.requireNonNull(pinManager);
            boolean isPinValid;

            try {
                SharedPreferences pref = context.getSharedPreferences("com.valletra.mobiwall.pin", Context.MODE_PRIVATE);
                String encryptedTxt = pref.getString("encryption", null);
                byte[] encrypted = null;
                // With no stored ciphertext the PIN counts as wrong without touching the key
                // store.
                if (encryptedTxt != null) {
                    encrypted = Base64.decode(encryptedTxt, Base64.DEFAULT);
                    // Decryption uses RSA with PKCS#1 padding under the key-store alias
                    // "com.valletra.mobiwall.pin".
                    Cipher outCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

                    // Fetch the private key used to decrypt the stored PIN
                    KeyStore.Entry entry = pinManager.keyStore.getEntry("com.valletra.mobiwall.pin", null);
                    // If the alias has no private-key entry, outKey stays null when passed to init
                    // below; any exception from that point lands in the catch.
                    PrivateKey outKey=null;

                    if (entry instanceof KeyStore.PrivateKeyEntry) {
                        outKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    }

                    // Decrypt stored PIN
                    outCipher.init(Cipher.DECRYPT_MODE, outKey);
                    byte[] decrypted = outCipher.doFinal(encrypted);

                    // Check PIN validity
                    String savedPin = new String(decrypted, "UTF-8");
                    // The match is exact, so a stored value of any other length or content fails.
                    isPinValid = savedPin.equals(pinCode);
                }
                else {
                    isPinValid = false;
                }
            }
            catch (Exception e) {
                // Every failure (bad Base64, key store, cipher or decoding) is logged and treated
                // as a wrong PIN, so the user gets the same feedback.
                pinManager.logger.error("Impossible to check pin!", e);
                isPinValid = false;
            }

            if(isPinValid) {
                // Switch to VPN activity
                activity.startActivity(new Intent(activity, VPNMainActivity.class));
                // Finishing keeps the PIN screen off the back stack once access is granted.
                activity.finish();
            }
            else {
                // Vibrate for 500 milliseconds to warn the user about the incorrect PIN
                activity.passCodeView.setError(false);
                Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
                // VibrationEffect exists from API 26; older versions use the millisecond overload,
                // giving 500 ms either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(500);
                }
                // Resetting clears the typed digits, so the next four trigger a fresh check.
                activity.passCodeView.reset();
            }
        }
    }
}
