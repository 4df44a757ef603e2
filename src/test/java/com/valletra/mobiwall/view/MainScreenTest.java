/*
 * Drives the app under Robolectric from the launcher activity to the main screen, then checks what
 * that screen shows and does against the seeded Realm database and a local rules server. setUp
 * clears the app's singletons and the LocalBroadcastManager, so each test starts with a freshly
 * seeded database and no listeners left over from earlier screens. It also points the API property
 * at a new, empty server. Each test calls start() to reach the main screen, then reads views,
 * dialogs, the firewall service's commands, the host's tun interfaces and the scheduled alarms.
 * The waitFor and click helpers idle the main looper, because background work posts its results
 * there.
 */
package com.valletra.mobiwall.view;

import static app.firewall.TunDevice.commands;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.firewall.FirewallService;
import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.DestinationStats;

import app.cache.ResourceCache;
import app.firewall.FirewallController;
import app.firewall.TunDevice;
import app.firewall2.RuleManager;
import app.statistics.StatisticsManager;
import app.stub.RulesServer;
import app.sync.AppRuleManager;
import app.sync.Period;

import io.realm.Realm;

import java.io.File;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/** The start and the main screen, through the launcher, on the seed data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.ShadowBuilder.class, TunDevice.ShadowService.class, TunDevice.ShadowOs.class})
public class MainScreenTest {
    // One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used to move dates before or
    // after now.
    static final long DAY = 86_400_000L;
    // Gives each test a fresh folder for the server's files, which JUnit deletes after the test.
    @org.junit.Rule public TemporaryFolder tmp = new TemporaryFolder();
    RulesServer server;
    // The server returns the files written under this folder, so a test controls the lists by
    // writing here through serveLists.
    File served;
    Application app;
    Realm realm;
    // Set only by start(), so tearDown stops the firewall only in tests that reached the main
    // screen.
    FirewallService service;
    // Kept so that tests can move the main screen through pause, stop, restart and recreate.
    ActivityController<VPNMainActivity> mainScreen;
    VPNMainActivity main;
    // Taken from the activity in start(), and read again from the fragment manager after a
    // recreate, because the old fragment's views no longer belong to the screen.
    VPNMainFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Installs the AndroidKeyStore provider before any app code looks it up; under a plain JVM
        // that provider does not exist otherwise.
        keystore.AndroidKeyStoreProvider.install();
        ShadowVpnService.setPrepareResult(null); // VPN consent given (Robolectric's default asks for it)
        served = tmp.newFolder("server");
        server = new RulesServer(served); // no lists until a test serves them
        // start() returns the server's address, which becomes the API URL the app reads, so each
        // test talks to its own server.
        System.setProperty("mobiwall.api.url", server.start());
        // Clearing these static instances makes the next getInstance build new objects for this
        // test's application; otherwise they would keep the previous test's database and state.
        AppRuleManager.instance = null;
        ResourceCache.instance = null;
        StatisticsManager.instance = null;
        FirewallController.instance = null;
        // LocalBroadcastManager keeps one instance per process: earlier tests' screens would still listen
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        // Nulls the static field through reflection, because LocalBroadcastManager offers no way
        // to reset it.
        lbm.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // AppRuleManager is rebuilt here because its instance was cleared, and building it seeds
        // the database that every assertion below reads.
        realm = AppRuleManager.getInstance(app).realm; // seeds the database
        // lists up to date (a 404 carries the server's Date, which the check reads as the lists' date)
        realm.executeTransaction(r -> settings().setRulesDefinitionsLastUpdateDate(new Date(System.currentTimeMillis() + DAY)));
    }

    @After
    public void tearDown() {
        // Stops the firewall only when start() created a service, so tests that never started it
        // skip this step.
        if (service != null) service.stopFirewall();
        ShadowVpnService.setPrepareResult(null); // ends a thread still waiting for consent
        // Stops the server and then clears the property, so the next test sets its own address.
        server.stop();
        System.clearProperty("mobiwall.api.url");
    }

    @Test
    public void launcherOpensMainScreenWithPanesAndVersion() {
        // Installs a package and marks it selected before the screen starts, so the apps pane has
        // an entry to list.
        installApp("com.example.news", "News");
        RuleManager.setPackageSelected("com.example.news", true, app);
        start();

        List<String> rows = new ArrayList<>();
        TableLayout table = main.findViewById(R.id.tableLayoutProfile);
        // Children 0, 2, 4 and 6 are the category rows; the odd indexes are dividers.
        for (int i = 0; i < table.getChildCount(); i += 2) { // a divider follows each row but the last
            TableRow row = (TableRow) table.getChildAt(i);
            rows.add(text(row, R.id.textViewTitleCategory) + "|" + text(row, R.id.textViewLockCategory)
                    + "|" + app.getResources().getResourceEntryName(lockIcon(row)));
            assertNotNull(((ImageView) row.findViewById(R.id.imageCategory)).getDrawable());
        }
        // Each entry joins the title, the lock text and the lock icon's resource name. With the
        // seed data, Advertising shows 1 of 2 locked, Social and Security show All, and Video
        // shows None.
        assertEquals("[Advertising|1 / 2|lock, Social|All|lock, Video|None|unlock, Security|All|lock]", rows.toString());
        // The row colour follows the lock state: partly locked is yellow (Advertising), all locked
        // is red (Social), and none locked is green (Video).
        assertEquals(color(R.color.yellow), background(table.getChildAt(0)));
        assertEquals(color(R.color.red), background(table.getChildAt(2)));
        assertEquals(color(R.color.green), background(table.getChildAt(4)));

        // allText collects only visible texts, so the pane shows its heading followed by the
        // selected app's label.
        assertEquals("Protected apps\nNews", allText(main.findViewById(R.id.FrameApp)));
        assertTrue(text(main.getWindow().getDecorView(), R.id.versionApp).startsWith("MobiWall\nVersion "));
        assertEquals("Protection not active", text(main.getWindow().getDecorView(), R.id.textViewProtectionValletra));
        // Consent was given and the lists' stored date lies in the future, so the screen starts
        // without any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutConsentWelcomePrivacyAndSetupAskForItUntilGiven() {
        Intent consent = new Intent("android.net.vpn.CONSENT");
        // A non-null prepare result means VpnService.prepare returns this intent, which makes the
        // setup ask for consent.
        ShadowVpnService.setPrepareResult(consent);
        start();

        assertEquals("Welcome to Mobiwall, the firewall for your apps.\nContinue", latestText());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(latestText().startsWith("Mobiwall filters traffic"));
        // "Terms" opens InfoActivity, and the setup then moves on to the consent dialog.
        click(AlertDialog.BUTTON_NEUTRAL); // "Terms"
        assertEquals(InfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(latestText().startsWith("Mobiwall now asks for your consent"));
        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button starts the system consent intent for a result, and a waiting dialog
        // stays open meanwhile.
        assertEquals(consent, shadowOf(main).getNextStartedActivityForResult().intent);
        assertTrue(latestText().startsWith("Waiting for the VPN consent"));

        // A cancelled result leads to the failure dialog, whose positive button sends the same
        // consent intent again.
        shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(latestText().startsWith("Mobiwall could not be set up"));
        click(AlertDialog.BUTTON_POSITIVE); // asks again
        assertEquals(consent, shadowOf(main).getNextStartedActivityForResult().intent);

        // With no prepare result left, the setup's waiting thread sees consent, so the test polls
        // until the ready dialog appears.
        ShadowVpnService.setPrepareResult(null); // the user agrees
        waitFor(() -> latestText().startsWith("Mobiwall is ready."));
    }

    @Test
    public void protectionSwitchAsksForAnAppListThenStartsAndStops() throws Exception {
        start();
        // No app is selected yet, so the switch shows a dialog instead of sending a command, and
        // the service receives nothing.
        fragment.switchProtection.performClick();
        assertEquals("Choose the apps that Mobiwall protects before turning protection on.\nChoose apps", latestText());
        assertTrue(commands(service).isEmpty());
        click(AlertDialog.BUTTON_POSITIVE);
        // The dialog's button leads to AppsActivity, where the app list is chosen.
        assertEquals(AppsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void protectionWithAnAppListFollowsSwitchLogoAndStatus() throws Exception {
        RuleManager.setPackageSelected("com.example.news", true, app);
        start();
        // A click on the logo toggles protection just as the switch does. Command 0 starts
        // protection and command 1 stops it, matching the COMMAND extras sent directly below.
        main.findViewById(R.id.frameLogo).performClick();
        assertEquals(List.of(0), commands(service)); // start command
        assertTrue(FirewallController.getInstance().isVpnRunning()); // the device's tun check
        assertProtection(true);

        // another screen, then back: protection stays on
        mainScreen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty list after the earlier [0] shows that each read returns only commands newer
        // than the previous read, so coming back to the screen sent nothing.
        assertTrue(commands(service).isEmpty());
        assertTrue(FirewallController.getInstance().isVpnRunning());
        assertProtection(true);

        // stopped elsewhere (the widget): the service's status turns the switch off
        service.onStartCommand(new Intent(app, FirewallService.class).putExtra("COMMAND", 1), 0, 9);
        shadowOf(Looper.getMainLooper()).idle();
        assertProtection(false);
        assertTrue(commands(service).isEmpty());

        fragment.switchProtection.performClick();
        assertEquals(List.of(0), commands(service));
        assertTrue(FirewallController.getInstance().isVpnRunning());
        fragment.switchProtection.performClick();
        assertEquals(List.of(1), commands(service)); // stop command
        // After the stop command, the runner thread is gone and no tun interface remains.
        assertNull(service.runner.thread);
        assertTrue(tunInterfaces().isEmpty());
        assertProtection(false);
    }

    @Test
    public void aRecreatedMainScreenFollowsTheStatus() throws Exception {
        RuleManager.setPackageSelected("com.example.news", true, app);
        start();
        // recreate replaces the activity and its fragment, so the fragment field is read again
        // from the new fragment manager.
        mainScreen.recreate(); // a change it does not handle itself
        fragment = (VPNMainFragment) mainScreen.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // started elsewhere (the widget): the service's status turns the restored switch on
        service.onStartCommand(new Intent(app, FirewallService.class).putExtra("COMMAND", 0), 0, 9);
        // Protection starts on another thread, so the test polls up to 500 × 10 ms (5 s) for the
        // runner thread before idling the looper.
        for (int i = 0; i < 500 && service.runner.thread == null; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertProtection(true);
        assertTrue(commands(service).isEmpty());
    }

    @Test
    public void pinSwitchIsOffAgainWhenThePinScreenIsLeftWithoutAPin() {
        start();
        // Turning the switch on opens PinSetActivity. Coming back without setting a PIN must leave
        // the switch off.
        fragment.swPin.performClick();
        assertEquals(PinSetActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        mainScreen.pause().stop().restart().start().resume(); // Back from the PIN screen
        assertFalse(fragment.swPin.isChecked());
    }

    @Test
    public void startAndPullToRefreshRunTheUpdateCheck() throws Exception {
        // The lists are dated two days ahead, which is newer than the one-day-ahead date from
        // setUp, so the start-up check downloads them.
        serveLists(System.currentTimeMillis() + 2 * DAY);
        start();
        waitFor(() -> latestText().equals("The rule lists are up to date.\nOK"));
        // shown() keeps each dialog once, with whether it still shows: the progress dialog was
        // dismissed, and the result dialog stays open.
        assertEquals(List.of("Updating the rule lists…|false", "The rule lists are up to date.\nOK|true"), shown());

        // Three days ahead is newer again, so the refresh finds a newer version to download.
        serveLists(System.currentTimeMillis() + 3 * DAY);
        // The refresh listener is private, so the test reads it through reflection and calls
        // onRefresh directly, as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.swipeRefreshLayout)).onRefresh();
        // The swipe spinner stops at once; progress is shown by the check's own dialog instead.
        assertFalse(fragment.swipeRefreshLayout.isRefreshing());
        // Four entries means the two dialogs from the start plus the progress and result dialogs
        // of the refresh.
        waitFor(() -> shown().size() == 4 && latestText().startsWith("The rule lists are up"));
        assertEquals("Updating the rule lists…|false", shown().get(2));
    }

    @Test
    public void resetConfigurationRestartsProtectionAndShowsTheResult() throws Exception {
        // Lists dated now are served so that the reset's download has something to fetch.
        serveLists(System.currentTimeMillis());
        RuleManager.setPackageSelected("com.example.news", true, app);
        start();
        main.findViewById(R.id.frameLogo).performClick();
        assertEquals(List.of(0), commands(service)); // protection is on
        addStats("ads.example", 3);
        main.findViewById(R.id.ruleLayout).performClick();
        assertEquals("Reset the rules to their defaults?\nCancel\nReset", latestText());
        click(AlertDialog.BUTTON_POSITIVE);
        // The statistics are already deleted right after the confirmation, before the download
        // finishes.
        assertEquals(0, realm.where(DestinationStats.class).count());
        waitFor(() -> latestText().equals("The rules have been reset.\nOK"));
        assertEquals(List.of("Reset the rules to their defaults?\nCancel\nReset|false", "Resetting the rules…|false",
                "The rules have been reset.\nOK|true"), shown());
        // stopped for the download, then started again; the new rules' restart (registerReceiver) sends
        // its own stop, since the service gets the first one only here
        assertEquals(List.of(1, 1, 0), commands(service));
        assertTrue(FirewallController.getInstance().isVpnRunning());

        // With the server stopped, the second reset's download fails, and the screen reports that
        // failure.
        server.stop();
        main.findViewById(R.id.ruleLayout).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> latestText().equals("The rules could not be reset.\nOK"));
    }

    @Test
    public void statisticsSwitchCountsSchedulesResetsAndClears() {
        // The statistics are stored before the start, while statistics are off, so the row stays
        // hidden until the switch turns them on.
        addStats("ads.example", 3);
        start();
        View row = main.findViewById(R.id.statisticsLayout);
        assertEquals(View.GONE, row.getVisibility());

        fragment.switchStatistics.performClick();
        assertTrue(settings().getEnableStatistics());
        assertEquals(View.VISIBLE, row.getVisibility());
        TableLayout table = main.findViewById(R.id.tableLayoutProfile);
        // The ads.example count appears in the Advertising row once statistics are on. The test
        // polls because the count is filled in asynchronously.
        waitFor(() -> allText(table.getChildAt(0)).equals("Advertising\nBlocked 3 times\n1 / 2"));
        waitFor(() -> settings().getStatisticsScheduleNotificationDay() != null);
        // The alarm for the statistics notification fires exactly at the day stored in the
        // settings.
        assertEquals(settings().getStatisticsScheduleNotificationDay().getTime(),
                alarm("com.valletra.mobiwall.STATISTICS_NOTIFICATION_INTENT").triggerAtTime);

        row.performClick();
        assertEquals("Delete all statistics?\nCancel\nReset", latestText());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, realm.where(DestinationStats.class).count());

        // Statistics added after the reset are also removed when the switch turns statistics off.
        addStats("ads.example", 2);
        fragment.switchStatistics.performClick();
        assertFalse(settings().getEnableStatistics());
        assertEquals(View.GONE, row.getVisibility());
        assertEquals(0, realm.where(DestinationStats.class).count());
    }

    @Test
    public void statisticsOnAtStartShowTheRowAndScheduleMondaysNotification() {
        // Statistics are enabled in the stored settings before the start, so the screen restores
        // the switch, the row and the weekly alarm from them.
        realm.executeTransaction(r -> settings().setEnableStatistics(true));
        start();
        assertTrue(fragment.switchStatistics.isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.statisticsLayout).getVisibility());
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(alarm("com.valletra.mobiwall.STATISTICS_NOTIFICATION_INTENT").triggerAtTime);
        assertEquals(Calendar.MONDAY, due.get(Calendar.DAY_OF_WEEK));
        assertEquals(8, due.get(Calendar.HOUR_OF_DAY));
        // The alarm falls on a Monday at 08:00 and lies more than a day ahead.
        assertTrue(due.getTimeInMillis() > System.currentTimeMillis() + DAY);
    }

    @Test
    public void firstStartStoresInstallDateAndAReviewIsAskedThreeDaysLater() {
        start();
        Date installed = settings().getDateInstall();
        assertTrue(System.currentTimeMillis() - installed.getTime() < DAY);
        // On the first start, the install date is now, so no review request appears in the log.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("requestInAppReview")));

        // The install date is set 3 days and 1 s in the past so that more than three days have
        // passed, and a new main screen then asks for a review.
        realm.executeTransaction(r -> settings().setDateInstall(new Date(System.currentTimeMillis() - 3 * DAY - 1000)));
        Robolectric.buildActivity(VPNMainActivity.class).setup();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("requestInAppReview")));
    }

    // --- helpers

    /** Starts the launcher and follows it to the main screen. */
    void start() {
        // the system's part: the binding reaches the firewall service
        service = Robolectric.buildService(FirewallService.class).create().get();
        // Robolectric hands a binder to bindService only for a component registered here; without
        // this, the main screen's binding to FirewallService would never connect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FirewallService.class), service.onBind(null));
        // With no PIN set, the launcher starts the main screen at once. That intent is passed on,
        // so the main screen receives what the launcher sent.
        PinAccessActivity launcher = Robolectric.buildActivity(PinAccessActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(VPNMainActivity.class.getName(), next.getComponent().getClassName());
        mainScreen = Robolectric.buildActivity(VPNMainActivity.class, next).setup();
        main = mainScreen.get();
        fragment = main.mainFragment;
        // Runs the work the new screen posted while it was set up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Checks the switch, the status text, the lock drawable and the number of tun interfaces
    // together, since all four must follow the same protection state.
    void assertProtection(boolean on) throws Exception {
        assertEquals(on, fragment.switchProtection.isChecked());
        assertEquals(on ? "Protection active" : "Protection not active", fragment.protectionText.getText().toString());
        assertEquals(on ? R.drawable.lock : R.drawable.unlock, shadowOf(fragment.lockImage.getDrawable()).getCreatedFromResId());
        assertEquals(on ? 1 : 0, tunInterfaces().size());
    }

    /** The device's tun interfaces (TunDevice brings one up while the tunnel is open). */
    static List<String> tunInterfaces() throws Exception {
        List<String> names = new ArrayList<>();
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Only names starting with "tun" count, so the host's other interfaces do not affect
            // the result.
            if (i.getName().startsWith("tun")) names.add(i.getName());
        }
        return names;
    }

    /** Serves the seed lists and the icons they name as the server's lists. */
    void serveLists(long lastModified) throws Exception {
        // Each pair maps a bundled asset to the path the server serves it at. The profiles asset
        // is served under a different version in its name.
        String[][] lists = {{"Definitions_Android_1.0.0_1.json", "lists/Definitions_Android.json"},
                {"Profiles_Android_1.0.0_1.json", "lists/Profiles_Android_1.2.0_1.json"}};
        for (String[] list : lists) {
            // The path is relative to the working directory, so the test must run from the
            // module's directory.
            String json = new String(Files.readAllBytes(new File("src/main/assets/" + list[0]).toPath()), "UTF-8");
            write(list[1], json, lastModified);
            // Finds every "icon" value in the list and serves the bytes "PNG" under that name, so
            // each icon the lists name can be downloaded.
            Matcher icon = Pattern.compile("\"icon\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
            while (icon.find()) write(icon.group(1), "PNG", lastModified);
        }
    }

    void write(String name, String text, long lastModified) throws Exception {
        File f = new File(served, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        // The file's modification time carries the date the test chose for the lists.
        f.setLastModified(lastModified);
    }

    // Stores a weekly record whose reference date is the start of the current week, so it counts
    // in the period the screen shows.
    void addStats(String domain, long count) {
        realm.executeTransaction(r -> {
            DestinationStats stats = new DestinationStats();
            stats.setDomain(domain);
            stats.setPeriod(Period.WEEK);
            stats.setReferenceDate(StatisticsManager.getPeriodStart(Period.WEEK, new Date()));
            stats.setCount(count);
            r.insert(stats);
        });
    }

    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Matches on the action of the intent saved in the alarm's PendingIntent; if no alarm
            // matches, the loop ends and the AssertionError fails the test.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        throw new AssertionError("no alarm for " + action);
    }

    AppSettings settings() {
        // Reads the single settings record with the identifier "CommonSettings"; findFirst returns
        // null when it is missing.
        return realm.where(AppSettings.class).equalTo("identifier", "CommonSettings").findFirst();
    }

    void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the package a label without a string resource, and that label is
        // what the apps pane shows.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    // Tries up to 1500 times, idling the main looper and then sleeping 20 ms each round (about 30
    // s in all). On failure, the message includes the latest dialog's text.
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("condition not met in time; latest dialog: " + (ShadowDialog.getLatestDialog() == null ? null : latestText()), condition.getAsBoolean());
    }

    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the button's handler posted, so the next dialog is already shown when the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    static int background(View view) {
        // The cast requires a plain colour background; any other drawable type throws a
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    static int lockIcon(View row) {
        // Returns the resource id the icon was created from, which the row test turns back into a
        // name such as lock or unlock.
        return shadowOf(((ImageView) row.findViewById(R.id.imageLockCategory)).getDrawable()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the dialogs shown so far, each once, with whether it still shows. */
    static List<String> shown() {
        List<String> texts = new ArrayList<>();
        Dialog last = null;
        // Robolectric can list the same dialog several times in a row, so only changes are
        // recorded. For example, A, A, B becomes A followed by B.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d != last) texts.add(dialogText(d) + "|" + d.isShowing());
            last = d;
        }
        return texts;
    }

    static String latestText() {
        return dialogText(ShadowDialog.getLatestDialog());
    }

    static String dialogText(Dialog dialog) {
        return allText(dialog.getWindow().getDecorView());
    }

    /** The texts of the visible TextViews (buttons included) under view, one a line. */
    static String allText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        // trim removes the newline after the last text.
        return out.toString().trim();
    }

    static void collect(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
