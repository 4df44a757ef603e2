/*
 * Drives the app's background work through Robolectric: widget update broadcasts and taps, the
 * boot receiver, rule-resume and new-app reminder alarms, the weekly statistics notification and
 * the notification service's download timer. setUp writes a definitions list and a profiles list
 * into a temporary folder. It serves them from a RulesServer whose address goes into the
 * mobiwall.api.url system property, and it rebuilds the AppRuleManager and ResourceCache
 * singletons so each test starts fresh. Alarms are found by the request code of their
 * PendingIntent, and waitFor polls while draining the main looper for work the app does on its own
 * threads.
 */
package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.cache.ResourceCache;
import app.statistics.StatisticsManager;
import app.statistics.StatisticsNotificationScheduler;
import app.stub.RulesServer;
import app.sync.AppRuleManager;
import app.sync.Period;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.DestinationStats;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.model.RuleDefinition;
import com.valletra.mobiwall.notifications.NotificationService;
import com.valletra.mobiwall.view.PinAccessActivity;
import com.valletra.mobiwall.widget.Widget;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Widget, boot receiver, notifications and reminders, periodic update check, weekly statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundJobsTest.WidgetHost.class)
public class BackgroundJobsTest {
    /** The home screen: as a device's widget service does, it takes one widget update at a time. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Locking on the class object rather than the shadow instance serializes updates from
         * every thread and every shadow, so redraws from several threads cannot interleave in the
         * shadow's stored views.
         */
        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            synchronized (WidgetHost.class) {
                super.updateAppWidget(appWidgetId, views);
            }
        }
    }

    /**
     * Milliseconds in one hour, used to place yesterday exactly 24 hours back.
     */
    static final long HOUR = 3_600_000L;
    /**
     * Written in setUp and deleted in the retry test, where its absence makes the profiles
     * download fail.
     */
    static final String PROFILES = "lists/Profiles_Android_1.2.0_1.json";
    /**
     * Gives each test a fresh folder for the served files, removed after the test.
     */
    @org.junit.Rule public TemporaryFolder tmp = new TemporaryFolder();
    Context context;
    AppRuleManager manager;
    Realm realm;
    ShadowAlarmManager alarms;
    NotificationManager notifications;
    RulesServer server;

    @Before
    public void setUp() throws Exception {
        // the rules-server stand-in serves a newer definitions list and a profiles list
        File root = tmp.newFolder("server");
        // The definitions list carries def-new, which the reminder test waits for to show a
        // download took place.
        write(root, "lists/Definitions_Android.json", "[{\"id\":\"def-new\",\"name\":\"New\",\"domains\":[]}]");
        write(root, PROFILES, "[{\"id\":\"prof-new\",\"name\":\"New\",\"categories\":[]}]");
        server = new RulesServer(root);
        // start returns the server's address, stored in the property before the singletons are
        // cleared and the manager is built.
        System.setProperty("mobiwall.api.url", server.start());
        // Both static instances are dropped so getInstance below builds a new manager, with its
        // own Realm and categories, for this test.
        AppRuleManager.instance = null;
        ResourceCache.instance = null;
        context = RuntimeEnvironment.getApplication();
        // the firewall service is not running: a device connects no binding to it (flags 0)
        shadowOf((android.app.Application) context).declareComponentUnbindable(new android.content.ComponentName(context, com.valletra.mobiwall.firewall.FirewallService.class));
        manager = AppRuleManager.getInstance(context);
        // The tests read and write through the manager's own Realm, so their changes and the
        // manager's reads go through one instance.
        realm = manager.realm;
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Stopping the server and clearing the property keeps later tests from picking up an
        // address that no longer answers.
        server.stop();
        System.clearProperty("mobiwall.api.url");
    }

    @Test
    public void widgetUpdateRedrawsEveryPlacedWidget() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // Two widgets with the app's layout are placed; their ids go into the update broadcast as
        // the ids extra.
        int[] ids = shadowOf(widgets).createWidgets(Widget.class, R.layout.widget, 2);
        // Status 1 gives the active-protection text and stat 2 hides the statistics bar, as
        // asserted below.
        context.sendBroadcast(new Intent(context, Widget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("ids", ids).putExtra("status", 1).putExtra("stat", 2));
        // Idling the main looper runs the broadcast receiver before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            View view = shadowOf(widgets).getViewFor(id);
            assertEquals(context.getString(R.string.protection_widget_active), text(view, R.id.appwidget_text));
            assertEquals(View.GONE, view.findViewById(R.id.statLayout).getVisibility());
            // The last-update line ends with a space and an hours:minutes time.
            assertTrue(text(view, R.id.lastUpdate).matches(".* \\d\\d:\\d\\d"));
        }
        // a tap on the statistics bar asks for a redraw with the bar shown
        shadowOf(widgets).getViewFor(ids[0]).findViewById(R.id.statLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(id).findViewById(R.id.statLayout).getVisibility());
        }
        // a widget placed later: the bar's tap redraws it too
        int[] all = {ids[0], ids[1], shadowOf(widgets).createWidget(Widget.class, R.layout.widget)};
        context.sendBroadcast(new Intent(context, Widget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("ids", all).putExtra("status", 1).putExtra("stat", 2));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(widgets).getViewFor(ids[0]).findViewById(R.id.statLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(all[2]).findViewById(R.id.statLayout).getVisibility());
        // A tap on the logo starts PinAccessActivity.
        shadowOf(widgets).getViewFor(ids[1]).findViewById(R.id.logoWidget).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PinAccessActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootBlocksExpiredRulesAndSetsTheOtherAlarmsAgain() throws Exception {
        // Takes the first two rules of the manager's categories; each schedule call below stores a
        // request code under the rule id in the notification preferences, read back after the
        // boot.
        List<Rule> rules = twoRules();
        String expired = rules.get(0).getIdentifier(), paused = rules.get(1).getIdentifier();
        manager.scheduleNotification(context, expired, 0, 1);
        manager.scheduleNotification(context, paused, 0, 2);
        // the device restarts: its alarms are gone, and the first rule's resume date passes meanwhile
        ShadowAlarmManager.reset();
        realm.executeTransaction(r -> manager.findRule(expired).setResumeDate(new Date(System.currentTimeMillis() - 1000)));
        // With statistics on, boot schedules the weekly statistics alarm, code 111; the installed
        // app gives the new-apps notification, code 321, something to list.
        realm.executeTransaction(r -> settings().setEnableStatistics(true));
        installApp("com.example.chat");

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // A rule whose resume date passed while the device was off is switched on, its date
        // cleared, and a notification posted under its own request code.
        Rule rule = manager.findRule(expired);
        assertTrue(rule.getEnabled());
        assertNull(rule.getResumeDate());
        SharedPreferences codes = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
        Notification resumed = shadowOf(notifications).getNotification(codes.getInt(expired, -1));
        assertTrue(shadowOf(resumed).getContentText().toString().endsWith(context.getString(R.string.notification_time_expired_title)));

        // The rule still paused gets its alarm back at exactly its stored resume date, carrying
        // its id in ID_RULE, under a code other than the expired rule's.
        ScheduledAlarm alarm = alarmFor(codes.getInt(paused, -1));
        assertEquals(paused, shadowOf(alarm.operation).getSavedIntent().getStringExtra("ID_RULE"));
        assertEquals(manager.findRule(paused).getResumeDate().getTime(), alarm.triggerAtTime);
        assertNotEquals(codes.getInt(expired, -1), codes.getInt(paused, -1));
        assertNotNull(shadowOf(notifications).getNotification(321)); // new apps
        // The new-apps reminder is set for 8:00 two days from now.
        assertEquals(inTwoDaysAt8(), alarmFor(321).triggerAtTime);
        waitFor(() -> alarmFor(111) != null); // weekly statistics, scheduled on its own thread
    }

    @Test
    public void ruleResumeAlarmReenablesTheRuleAndNotifies() {
        String id = twoRules().get(0).getIdentifier();
        manager.scheduleNotification(context, id, 0, 1);
        // The resume date is moved into the past so the rule is due when its alarm is fired by the
        // stored request code.
        realm.executeTransaction(r -> manager.findRule(id).setResumeDate(new Date(System.currentTimeMillis() - 1000)));
        int code = context.getSharedPreferences("notification", Context.MODE_PRIVATE).getInt(id, -1);
        alarms.fireAlarm(alarmFor(code));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.findRule(id).getEnabled());
        // The resume notification reuses the rule's request code as its notification id.
        assertEquals("MobiWall", shadowOf(shadowOf(notifications).getNotification(code)).getContentTitle());
    }

    @Test
    public void appsReminderListsNewAppsOnceAndDownloadsUpdates() throws Exception {
        installApp("com.example.chat");
        // scheduleReminder sets the alarm with request code 321.
        new NotificationHelper(context).scheduleReminder(context);
        alarms.fireAlarm(alarmFor(321));
        // Firing the reminder also downloads definitions from the server off the main thread, so
        // the test polls until def-new is stored.
        waitFor(() -> realm.where(RuleDefinition.class).equalTo("identifier", "def-new").findFirst() != null);
        assertNotNull(shadowOf(notifications).getNotification(321));

        notifications.cancelAll();
        alarms.fireAlarm(alarmFor(321)); // the reminder set itself again; no app is new now
        shadowOf(Looper.getMainLooper()).idle();
        // The app listed on the first run is not listed again, so no notification 321 appears.
        assertNull(shadowOf(notifications).getNotification(321));
    }

    @Test
    public void statisticsAlarmPostsTheWeekAndSchedulesNextMonday() throws Exception {
        // Yesterday is exactly 24 hours back, so the row below belongs to the week that holds
        // yesterday.
        Date yesterday = new Date(System.currentTimeMillis() - 24 * HOUR);
        Category category = manager.categories.first();
        // The domain of the first rule of the manager's first category, so the stored count is
        // tied to a rule the manager knows.
        String domain = category.getRules().first().getRuleDefinition().getDomains().first().getDomain();
        realm.executeTransaction(r -> {
            DestinationStats stats = new DestinationStats();
            stats.setDomain(domain);
            stats.setPeriod(Period.WEEK);
            // referenceDate takes the start of yesterday's week from getPeriodStart.
            stats.referenceDate = StatisticsManager.getPeriodStart(Period.WEEK, yesterday);
            stats.setCount(3L);
            r.insert(stats);
            settings().setStatisticsStartNotification(yesterday);
            settings().setStatisticsScheduleNotificationDay(yesterday);
        });
        // Scheduled for yesterday, the alarm is already due, and the test fires it at once.
        new NotificationHelper(context).scheduleStatistics(context, yesterday);
        alarms.fireAlarm(alarmFor(111));
        waitFor(() -> shadowOf(notifications).getNotification(111) != null);
        // The text holds the stored count 3 between spaces.
        assertTrue(shadowOf(shadowOf(notifications).getNotification(111)).getContentText().toString().contains(" 3 "));
        // The expected time comes from the same scheduler, so both the new alarm 111 and the
        // stored schedule day must equal it.
        Date next = new StatisticsNotificationScheduler(context, true).getNextNotificationTime(new GregorianCalendar());
        waitFor(() -> alarmFor(111) != null && alarmFor(111).triggerAtTime == next.getTime());
        assertEquals(next, settings().getStatisticsScheduleNotificationDay());

        // Run with false, the scheduler clears the stored day and cancels alarm 111, so alarmFor
        // returns null.
        new StatisticsNotificationScheduler(context, false).run(); // statistics turned off
        assertNull(settings().getStatisticsScheduleNotificationDay());
        assertNull(alarmFor(111));
    }

    @Test
    public void nextMondayIsOneToSevenDaysAheadAt8() {
        StatisticsNotificationScheduler scheduler = new StatisticsNotificationScheduler(context, true);
        Date monday = new GregorianCalendar(2024, 0, 8, 8, 0, 0).getTime();
        // Monday itself at 9:30 is already past 8:00, so it gets the following Monday, seven days
        // ahead; Sunday gets the next day, one day ahead.
        for (int day = 1; day <= 7; day++) { // Monday 1 January 2024 to Sunday 7 January
            assertEquals(monday, scheduler.getNextNotificationTime(new GregorianCalendar(2024, 0, day, 9, 30)));
        }
    }

    @Test
    public void serviceTimerRetriesFailedDownloadsAndBacksOffAfterFive() throws Exception {
        // With the profiles file gone the server cannot serve it, so the download fails.
        new File(tmp.getRoot(), "server/" + PROFILES).delete(); // the download fails
        // startCommand runs the service so it sets up its timer and its task.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        SharedPreferences attempts = context.getSharedPreferences("updateAttempt", Context.MODE_PRIVATE);
        try {
            Timer first = service.timer;
            // Running the task directly makes one attempt at once without waiting for the timer.
            service.timerTask.run(); // what the timer runs when it fires
            // The counter defaults to 1 when unset, so reaching 2 records one failed attempt; a
            // different Timer object shows the retry was set on a new timer.
            waitFor(() -> attempts.getInt("attempt", 1) == 2);
            assertNotSame(first, service.timer);

            // commit writes the counter before the task runs; with the counter at 5 and no last
            // update date stored, one more failed run brings the counter back to 1.
            attempts.edit().putInt("attempt", 5).commit();
            realm.executeTransaction(r -> settings().setRulesDefinitionsLastUpdateDate(null));
            service.timerTask.run();
            waitFor(() -> attempts.getInt("attempt", 5) == 1);
        } finally {
            // The finally block reaches onDestroy even when a wait times out.
            service.onDestroy();
        }
    }

    // --- helpers

    List<Rule> twoRules() {
        // Rules of all the manager's categories, in order; subList needs at least two of them and
        // returns a view of this new list.
        List<Rule> rules = new ArrayList<>();
        for (Category category : manager.categories) rules.addAll(category.getRules());
        return rules.subList(0, 2);
    }

    AppSettings settings() {
        // The settings row stored under the CommonSettings identifier.
        return realm.where(AppSettings.class).equalTo("identifier", "CommonSettings").findFirst();
    }

    ScheduledAlarm alarmFor(int requestCode) {
        // Matches by the PendingIntent's request code and returns null when none is scheduled,
        // which tests use to show an alarm was cancelled.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    void installApp(String name) {
        PackageInfo app = new PackageInfo();
        app.packageName = name;
        app.applicationInfo = new android.content.pm.ApplicationInfo();
        app.applicationInfo.packageName = name;
        shadowOf(context.getPackageManager()).installPackage(app);
    }

    /**
     * GregorianCalendar is lenient by default, so a day past the month's end rolls over: on the
     * 30th of a 30-day month, day 32 becomes the 2nd of the next month.
     */
    static long inTwoDaysAt8() {
        GregorianCalendar now = new GregorianCalendar();
        return new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH),
                now.get(GregorianCalendar.DAY_OF_MONTH) + 2, 8, 0, 0).getTimeInMillis();
    }

    static void write(File root, String name, String text) throws Exception {
        File file = new File(root, name);
        // Parent folders such as lists are created before the file is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 20 seconds, idling the main looper each round so callbacks
        // posted from the app's worker threads run; the assertion fails the test on timeout.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
