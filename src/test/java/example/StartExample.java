/*
 * Copies the bundled list files and every drawable into a temporary folder shaped like the
 * server's paths. The launcher is then built only after the API property and the service binding
 * are in place. If the launcher starts another activity, that activity is built from the same
 * intent; otherwise the launcher itself is printed. A fixed wait of about five seconds then lets
 * background work post its results before the texts are printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.stub.RulesServer;

import com.valletra.mobiwall.firewall.FirewallService;
import com.valletra.mobiwall.view.PinAccessActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The README's start: Robolectric is the host that loads the app. It serves the bundled lists and
 * icons from the rules-server stand-in, points the API setting at it, launches the launcher
 * activity and prints the texts of the screen it reaches.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        File served = Files.createTempDirectory("rules-server").toFile();
        // Files.copy does not create parent folders, so "lists" and "icons" are created first.
        new File(served, "lists").mkdirs();
        new File(served, "icons").mkdirs();
        copy("src/main/assets/Definitions_Android_1.0.0_1.json", new File(served, "lists/Definitions_Android.json"));
        // The asset names differ from the served paths; the profiles file is served under another
        // version in its name.
        copy("src/main/assets/Profiles_Android_1.0.0_1.json", new File(served, "lists/Profiles_Android_1.2.0_1.json"));
        // The drawable folder path is relative, so the example must run from the module's
        // directory.
        for (File icon : new File("src/main/res/drawable").listFiles()) {
            copy(icon.getPath(), new File(served, "icons/" + icon.getName()));
        }
        RulesServer server = new RulesServer(served);
        System.setProperty("mobiwall.api.url", server.start());
        keystore.AndroidKeyStoreProvider.install();
        ShadowVpnService.setPrepareResult(null); // the VPN consent was given earlier
        // the main screen binds the firewall service; Robolectric hands a bound service's binder over only when told
        Application app = RuntimeEnvironment.getApplication();
        FirewallService service = Robolectric.buildService(FirewallService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FirewallService.class), service.onBind(null));
        try {
            Activity launcher = Robolectric.buildActivity(PinAccessActivity.class).setup().get();
            Intent next = shadowOf(launcher).getNextStartedActivity();
            // When the launcher started nothing, its own screen is printed instead.
            Activity screen = next == null ? launcher
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Waits 50 × 100 ms (about 5 s), idling the main looper each round, so results posted
            // from other threads reach the screen.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            if (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null) {
                System.out.println("Dialog:");
                print(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
            }
        } finally {
            // The finally block stops the server even when starting a screen throws.
            server.stop();
        }
    }

    static void copy(String from, File to) throws Exception {
        // REPLACE_EXISTING lets a second copy to the same name overwrite the first instead of
        // failing.
        Files.copy(new File(from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks inside a text become " / ", so each text prints on one indented line.
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
