/*
 * ViewModel that opens the AndroidKeyStore when it is constructed and treats a key entry under the
 * pin alias as the sign that a pin is set. createPinKey generates an RSA key pair under that
 * alias, and isPinEnabled looks the alias up; both depend on keyStore having loaded in the
 * constructor. Only the PinSetActivity constructor keeps an activity, and createPinKey needs that
 * activity for its application context.
 */
package app.ui;

import android.security.KeyPairGeneratorSpec;

import androidx.lifecycle.ViewModel;

import com.valletra.mobiwall.view.PinAccessActivity;
import com.valletra.mobiwall.view.PinSetActivity;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pin counts as set when the AndroidKeyStore holds an entry under the alias
 * com.valletra.mobiwall.pin.
 */
public class PinManager extends ViewModel {

    public Logger logger = LoggerFactory.getLogger(PinManager.class);

    /**
     * Stays null when loading fails in a constructor; isPinEnabled then returns false through its
     * catch block.
     */
    public KeyStore keyStore;

    /**
     * Null unless the PinSetActivity constructor was used, so createPinKey only works on instances
     * built that way.
     */
    public PinSetActivity pinSetActivity;



    /**
     * Returns only the public key; the private key stays inside the AndroidKeyStore under the pin
     * alias. The self-signed certificate has serial number 1 and is valid from now for ten years.
     */
    public Key createPinKey() throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException {

        // Create new keys

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 10);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(pinSetActivity.getApplicationContext())
                .setAlias("com.valletra.mobiwall.pin")
                .setSubject(new X500Principal("CN=Access Pin, O=Example Org"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpGenerator.initialize(spec);
        KeyPair kp = kpGenerator.generateKeyPair();

        return kp.getPublic();
    }

    public PinManager(PinSetActivity activity) {
        this.pinSetActivity = activity;
        try {
            this.loadKeyStore();
        }
        catch (KeyStoreException | CertificateException | IOException |
                NoSuchAlgorithmException ex) {
            // A keystore error does not stop construction: it is logged and the object is kept,
            // with keyStore possibly null.
            this.logger.error("Impossible to load keystore!", ((Throwable) ex));
            return;
        }
    }

    public PinManager(PinAccessActivity activity) {
        try {
            this.loadKeyStore();
        }
        catch (KeyStoreException | CertificateException | NoSuchAlgorithmException
                | IOException ex) {
            this.logger.error("Impossible to load keystore!", ((Throwable) ex));
            return;
        }
    }

    public PinManager() {
        try {
            this.loadKeyStore();
        }
        catch (KeyStoreException | CertificateException | IOException |
                NoSuchAlgorithmException ex) {
            this.logger.error("Impossible to load keystore!", ((Throwable) ex));
            return;
        }
    }

    public void loadKeyStore() throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException {
        this.keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore takes no input stream or password, so null is passed; the store must be
        // loaded like this before getEntry can be called.
        this.keyStore.load(null);
    }

    public boolean isPinEnabled() {
        KeyStore.Entry entry = null;
        try {
            // The protection parameter is null because AndroidKeyStore entries are not
            // password-protected.
            entry = this.keyStore.getEntry("com.valletra.mobiwall.pin", null);
        }
        catch (Exception ex) {
            // Any failure, including a null keyStore, is reported as pin not enabled.
            this.logger.error("Impossible to check if pin enable!", ((Throwable) ex));
            return false;
        }
        if(entry != null) return true;
        return false;
    }
}
