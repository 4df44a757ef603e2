/*
 * Exercises UpdateChecker against a local RulesServer that serves files from a temporary folder.
 * Each file's modification time serves as the list date the checker compares with the dates stored
 * in AppSettings. Setup writes two definitions, two profiles and three icons, starts the server,
 * and points the app at it through a system property. The singletons are cleared so that each test
 * gets a fresh realm and resource cache. The check helper expects the result callback to run
 * during the call. The download helper instead pumps the main looper until the error callback or
 * the completion callback arrives.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.cache.ResourceCache;
import app.stub.RulesServer;
import app.sync.AppRuleManager;

import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.Profile;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.model.RuleDefinition;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Update check and download of the rule lists against the rules-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RulesUpdateTest {
    /**
     * Paths relative to the server root, under which the checker requests the definitions and
     * profiles lists.
     */
    static final String DEFS = "lists/Definitions_Android.json";
    static final String PROFILES = "lists/Profiles_Android_1.2.0_1.json";
    /**
     * Every written file gets this as its modification time, so the dates stored after a download
     * can be compared exactly.
     */
    static final long LIST_TIME = 1_700_000_000_000L; // whole seconds, as HTTP dates carry
    static final long HOUR = 3_600_000L;

    @org.junit.Rule public TemporaryFolder tmp = new TemporaryFolder();
    RulesServer server;
    Context context;
    Realm realm;

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("server");
        // Two definitions: ads with a domain of type 1, and trackers with a domain of type 3 and
        // one package.
        write(root, DEFS, "[{\"id\":\"def-ads\",\"name\":\"Ads\",\"icon\":\"icons/ads.png\","
                + "\"domains\":[{\"domain\":\"ads.\",\"_domain_type\":1}]},"
                + "{\"id\":\"def-trk\",\"name\":\"Trackers\",\"icon\":\"icons/trk.png\","
                + "\"domains\":[{\"domain\":\".trk.example\",\"_domain_type\":3}],\"packages\":[{\"package\":\"com.example.news\"}]}]");
        // The standard profile has an ads rule that is blocked and enabled by default; the strict
        // profile has the trackers rule. Each profile has one category.
        write(root, PROFILES, "[{\"id\":\"prof-std\",\"name\":\"Standard\",\"categories\":[{\"id\":\"cat-ads\",\"index\":0,"
                + "\"name\":\"Ads\",\"icon\":\"icons/cat-ads.png\",\"rules\":[{\"id\":\"rule-ads\",\"ruleDefinition\":\"def-ads\","
                + "\"block\":true,\"defaultEnabled\":true}]}]},"
                + "{\"id\":\"prof-strict\",\"name\":\"Strict\",\"categories\":[{\"id\":\"cat-trk\",\"index\":0,\"name\":\"Trackers\","
                + "\"rules\":[{\"id\":\"rule-trk\",\"ruleDefinition\":\"def-trk\",\"block\":true,\"defaultEnabled\":true}]}]}]");
        for (String icon : new String[] {"icons/ads.png", "icons/trk.png", "icons/cat-ads.png"}) {
            // The icon files contain short text; only their presence in the cache is checked.
            write(root, icon, "PNG " + icon);
        }
        server = new RulesServer(root);
        // start returns the server's base address, which the app reads from this property for its
        // requests; tearDown clears it again.
        System.setProperty("mobiwall.api.url", server.start());
        // the app keeps these per process; each test has its own server and application
        AppRuleManager.instance = null;
        ResourceCache.instance = null;
        context = RuntimeEnvironment.getApplication();
        realm = AppRuleManager.getInstance(context).realm;
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("mobiwall.api.url");
    }

    @Test
    public void forcedCheckReportsUpdateOnlyWhenListsAreNewer() {
        // The stored definitions date is a day older than the served file, so a forced check
        // reports an update and records the check date.
        setDates(null, new Date(LIST_TIME - 24 * HOUR));
        assertTrue(check(true));
        assertNotNull(settings().getLastUpdateCheckDate());

        setDates(null, new Date(LIST_TIME)); // same date as the server's list
        assertFalse(check(true));

        // Moving only the profiles file one hour ahead is enough for an update, even though the
        // definitions date now matches.
        new File(tmp.getRoot(), "server/" + PROFILES).setLastModified(LIST_TIME + HOUR); // only the profiles changed
        assertTrue(check(true));
    }

    @Test
    public void checkWithinADayIsSkippedUnlessForced() {
        // A last check one hour ago lies within the one-day window, so an unforced check is
        // skipped and reports false. Forcing it runs the check, which finds the cleared
        // definitions date and reports true.
        setDates(new Date(System.currentTimeMillis() - HOUR), null);
        assertFalse(check(false));
        assertTrue(check(true));

        // 25 hours is past the one-day window, so even an unforced check runs.
        setDates(new Date(System.currentTimeMillis() - 25 * HOUR), null);
        assertTrue(check(false));
    }

    @Test
    public void checkWithServerDownReportsNoUpdate() {
        setDates(null, new Date(LIST_TIME - 24 * HOUR));
        server.stop();
        // A server that cannot be reached gives false rather than an exception.
        assertFalse(check(true));
    }

    @Test
    public void downloadStoresListsIconsAndDates() {
        // a stored rule that the user turned off keeps its state
        realm.executeTransaction(r -> {
            Rule old = new Rule();
            old.setIdentifier("rule-ads");
            old.setEnabled(false);
            r.insert(old);
        });

        // Null means the download reached onComplete without an error.
        assertNull(download());

        assertEquals("Ads", realm.where(RuleDefinition.class).equalTo("identifier", "def-ads").findFirst().getName());
        assertNotNull(realm.where(RuleDefinition.class).equalTo("identifier", "def-trk").findFirst());
        assertNotNull(realm.where(Profile.class).equalTo("identifier", "prof-strict").findFirst());
        Profile std = realm.where(Profile.class).equalTo("identifier", "prof-std").findFirst();
        Rule rule = std.getCategories().first().getRules().first();
        assertEquals("def-ads", rule.getRuleDefinition().getIdentifier());
        assertFalse(rule.getEnabled());
        for (String icon : new String[] {"icons/ads.png", "icons/trk.png", "icons/cat-ads.png"}) {
            assertTrue(icon, ResourceCache.getInstance(context).getFile(icon).isFile());
        }
        // Both stored dates equal the files' modification time, which is what makes the check
        // below find nothing newer.
        assertEquals(LIST_TIME, settings().getRulesDefinitionsLastUpdateDate().getTime());
        assertEquals(LIST_TIME, settings().getProfileLastUpdateDate().getTime());
        // the next forced check finds nothing new
        assertFalse(check(true));
    }

    @Test
    public void missingDefinitionsFailButProfilesAreStillStored() throws Exception {
        // Without the definitions file the download ends in an error, yet the assertion below
        // shows the profiles are still stored.
        new File(tmp.getRoot(), "server/" + DEFS).delete();
        assertNotNull(download());
        assertNotNull(realm.where(Profile.class).equalTo("identifier", "prof-strict").findFirst());
    }

    @Test
    public void downloadWithServerDownEndsInError() {
        server.stop();
        assertNotNull(download());
    }

    // --- helpers

    boolean check(boolean force) {
        // The result is unboxed on return, so checkUpdates must call the callback before it
        // returns; otherwise get() yields null and the test fails with a NullPointerException.
        AtomicReference<Boolean> result = new AtomicReference<>();
        new UpdateChecker(context).checkUpdates(force, result::set);
        return result.get();
    }

    /** Runs the download as the app does and returns the error it ended in, or null on onComplete. */
    Throwable download() {
        AtomicReference<Throwable> error = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        new UpdateChecker(context).updateRules(context, false, new UpdateChecker.ErrorCallback() {
            @Override public void onError(Throwable t) { error.set(t); done.set(true); }
            @Override public void onComplete() { done.set(true); }
        });
        // Waits at most 30 s, idling the main looper about every 10 ms so that callbacks posted
        // there can run and set done.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); // the lists' callbacks are posted to the main thread
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("download did not end", done.get());
        return error.get();
    }

    AppSettings settings() {
        // Settings live in a single row with the fixed identifier "CommonSettings".
        return realm.where(AppSettings.class).equalTo("identifier", "CommonSettings").findFirst();
    }

    void setDates(Date lastCheck, Date definitions) {
        // Both dates are written in one transaction; a null clears a date, which the checker
        // treats as never checked or never updated.
        realm.executeTransaction(r -> {
            settings().setLastUpdateCheckDate(lastCheck);
            settings().setRulesDefinitionsLastUpdateDate(definitions);
        });
    }

    static void write(File root, String name, String text) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        // The server takes this time as the list's date, which the tests then compare with the
        // stored dates.
        f.setLastModified(LIST_TIME);
    }
}
