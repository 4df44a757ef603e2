/*
 * Exercises the PIN lock through its own screens. PinSetActivity takes a new PIN twice on the
 * PassCodeView pad. It stores the result under "encryption" in the "com.valletra.mobiwall.pin"
 * preferences and a key in the AndroidKeyStore under that same name. PinAccessActivity, the
 * launcher, checks an entered PIN against them before starting the main screen, and leaves the app
 * through a dialog when the key exists but the stored value does not. Each test first sets a PIN
 * with PinSetActivity, then drives the launcher or the main screen against that state.
 */
package com.valletra.mobiwall.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cache.ResourceCache;
import app.firewall.FirewallController;
import app.statistics.StatisticsManager;
import app.stub.RulesServer;
import app.sync.AppRuleManager;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.firewall.FirewallService;

import in.arjsna.passcodeview.PassCodeView;
import keystore.AndroidKeyStoreProvider;

import java.security.KeyStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** PIN lock: set through the pad, unlock right/wrong, turn off, compromised dialog. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * Holds the rules server's folder for the test that opens the main screen.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Context context;
    SharedPreferences pinPrefs;

    @Before
    public void setUp() {
        // Installs the provider before any screen touches the key store, and before the KeyStore
        // lookup in the second test.
        AndroidKeyStoreProvider.install();
        AppRuleManager.instance = null;
        ResourceCache.instance = null;
        StatisticsManager.instance = null;
        FirewallController.instance = null;
        context = RuntimeEnvironment.getApplication();
        // These are the preferences where the PIN screens keep the stored value under
        // "encryption".
        pinPrefs = context.getSharedPreferences("com.valletra.mobiwall.pin", Context.MODE_PRIVATE);
    }

    @Test
    public void setPinThenLauncherRefusesWrongAndAcceptsRight() {
        PinSetActivity set = Robolectric.buildActivity(PinSetActivity.class).setup().get();
        type(set, "1234");
        // A second entry that differs from the first makes the screen vibrate and return to the
        // new-PIN prompt.
        type(set, "5678"); // mismatch: vibrates and starts again
        assertFalse(set.isFinishing());
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(context.getString(R.string.pin_new_title), prompt(set));
        type(set, "2580");
        // A first entry that is accepted switches the prompt to the verify title.
        assertEquals(context.getString(R.string.pin_verify_title), prompt(set));
        type(set, "2580");
        assertTrue(set.isFinishing());
        // A matching second entry finishes the screen and leaves a stored value behind.
        assertNotNull(pinPrefs.getString("encryption", null));

        PinAccessActivity access = Robolectric.buildActivity(PinAccessActivity.class).setup().get();
        // With a PIN stored, the launcher waits on the unlock prompt instead of moving on.
        assertFalse(access.isFinishing());
        assertEquals(context.getString(R.string.pin_unlock_title), prompt(access));
        type(access, "1234");
        assertFalse(access.isFinishing());
        // A wrong PIN starts nothing and keeps the launcher open.
        assertNull(shadowOf(access).getNextStartedActivity());
        type(access, "2580"); // the pad was cleared after the wrong entry
        assertTrue(access.isFinishing());
        assertEquals(VPNMainActivity.class.getName(), shadowOf(access).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turningPinOffLetsLauncherGoStraightToMainScreen() throws Exception {
        PinSetActivity set = Robolectric.buildActivity(PinSetActivity.class).setup().get();
        type(set, "4321");
        type(set, "4321");

        // the main screen's surroundings: the rules server (no lists) and the firewall service binding
        RulesServer server = new RulesServer(tmp.newFolder("server"));
        System.setProperty("mobiwall.api.url", server.start());
        FirewallService service = Robolectric.buildService(FirewallService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, FirewallService.class), service.onBind(null));
        try {
            // The pause and resume check that the switch is restored from the stored PIN when the
            // screen comes back.
            VPNMainActivity main = Robolectric.buildActivity(VPNMainActivity.class).setup().pause().resume().get();
            Switch pinSwitch = main.findViewById(R.id.swPin);
            assertTrue(pinSwitch.isChecked()); // a PIN is set: on, also after a resume
            // Turning the switch off deletes both the key alias and the stored value, as checked
            // below.
            pinSwitch.setChecked(false);
        } finally {
            // The finally block stops the server and clears the property even when an assertion
            // above fails.
            server.stop();
            System.clearProperty("mobiwall.api.url");
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias("com.valletra.mobiwall.pin"));
        assertNull(pinPrefs.getString("encryption", null));

        PinAccessActivity access = Robolectric.buildActivity(PinAccessActivity.class).setup().get();
        // With no PIN left, the launcher finishes at once and goes straight to the main screen.
        assertTrue(access.isFinishing());
        assertEquals(VPNMainActivity.class.getName(), shadowOf(access).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keyWithoutStoredPinShowsCompromisedDialog() {
        PinSetActivity set = Robolectric.buildActivity(PinSetActivity.class).setup().get();
        type(set, "1111");
        type(set, "1111");
        // Removing only the stored value leaves the key in the key store, which is the state the
        // launcher reports as compromised.
        pinPrefs.edit().remove("encryption").commit(); // the stored value is lost, the key stays

        PinAccessActivity access = Robolectric.buildActivity(PinAccessActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.titlePinCompromised));
        // The neutral button opens this app's details page in the system settings and finishes the
        // launcher.
        dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(access).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getData().toString());
        assertTrue(access.isFinishing());
    }

    static void type(Activity activity, String digits) {
        // Each key on the pad is found through its tag, which equals its digit, so every character
        // must have a key.
        PassCodeView pad = activity.findViewById(R.id.pass_code_view);
        for (char digit : digits.toCharArray()) {
            pad.findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    /**
     * Reads the pad's prompt line, which shows whether the screen asks for a new PIN, a
     * confirmation or an unlock.
     */
    static String prompt(Activity activity) {
        return ((TextView) activity.findViewById(R.id.promptview)).getText().toString();
    }
}
