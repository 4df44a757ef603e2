/*
 * Drives the category screen, the rule action dialog, the rule details screen and AppRuleManager's
 * pause scheduling under Robolectric, all on the seeded data. Helpers read the rule table's rows
 * and simulate a held button by moving the main looper's clock between the down and up events.
 * Scheduling checks read back the "notification" preferences, where a request code is stored per
 * rule, and the shadow AlarmManager, where the matching resume alarm must appear. Every test
 * rebuilds AppRuleManager so that it starts from freshly seeded data.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.statistics.StatisticsManager;
import app.sync.AppRuleManager;
import app.sync.Period;
import app.sync.RuleAction;
import app.sync.StatisticsToggleTransaction;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.DestinationStats;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.view.CategoryActivity;
import com.valletra.mobiwall.view.RuleActivity;
import com.valletra.mobiwall.view.RuleTableRow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Category screen, rule actions and rule details, on the seed data ("std-ads": adnet blocked, analytics allowed). */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreenTest {
    Context context;
    /**
     * Manager of this test's application; tests read rules back through findRule and write
     * straight to its realm.
     */
    AppRuleManager manager;

    @Before
    public void setUp() {
        // The manager is a process-wide singleton; clearing it ties the next getInstance call to
        // this test's fresh application and seed.
        AppRuleManager.instance = null;
        context = RuntimeEnvironment.getApplication();
        // the firewall service is not running: a device connects no binding to it (flags 0)
        shadowOf((android.app.Application) context).declareComponentUnbindable(new android.content.ComponentName(context, com.valletra.mobiwall.firewall.FirewallService.class));
        manager = AppRuleManager.getInstance(context);
    }

    @After
    public void tearDown() {
        // This resets to English rather than to a saved locale, because the tests expect English
        // texts whenever they do not set a locale themselves.
        Locale.setDefault(Locale.ENGLISH);
    }

    /**
     * Opens the category screen straight on the seeded "std-ads" category through the same extra
     * key the profile pane puts in its intent.
     */
    CategoryActivity openCategory() {
        Intent intent = new Intent(context, CategoryActivity.class).putExtra("CATEGORY_ID", "std-ads");
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    /**
     * The rules table can hold children other than rule rows, so only RuleTableRow children are
     * collected, in display order.
     */
    static List<RuleTableRow> rows(CategoryActivity activity) {
        List<RuleTableRow> rows = new ArrayList<>();
        for (int i = 0; i < activity.ruleFragment.state.rulesTable.getChildCount(); i++) {
            View child = activity.ruleFragment.state.rulesTable.getChildAt(i);
            if (child instanceof RuleTableRow) rows.add((RuleTableRow) child);
        }
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A row's state is judged three ways: the description begins with the prefix followed by a
     * space, the background colour matches the colour resource, and the lock icon was created from
     * the given drawable resource.
     */
    void assertRow(RuleTableRow row, String prefix, int color, int lock) {
        assertTrue(text(row, R.id.textViewDescription).startsWith(prefix + " "));
        assertEquals(ContextCompat.getColor(context, color), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(lock, shadowOf(((android.widget.ImageView) row.findViewById(R.id.imageLockRule)).getDrawable()).getCreatedFromResId());
    }

    /** Holds the button down for the given time, then lets it go. */
    static void press(View button, long millis) {
        // Both events carry the same down time and event time; what tells a hold from a tap is the
        // main looper's clock, which idleFor advances so that any delayed repeat callbacks posted
        // during the hold fire. A millis of 0 amounts to a plain tap.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // After the release, a further 500 ms of idling lets any callbacks still pending from the
        // hold run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void categoryScreenShowsRulesAndLocksOrUnlocksThemAll() {
        // a tap on the first category row of the main screen's profile pane opens the screen
        AppCompatActivity main = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow inflates the fragment synchronously, so the profile table exists before the
        // next line looks it up.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ProfileFragment()).commitNow();
        ((TableLayout) main.findViewById(R.id.tableLayoutProfile)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("std-ads", intent.getStringExtra("CATEGORY_ID"));
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        assertEquals("Advertising", activity.nameView.getText().toString());
        List<RuleTableRow> rows = rows(activity);
        // The seeded category has two rules: ad networks blocked and analytics allowed.
        assertEquals(2, rows.size());
        assertEquals("Ad networks", text(rows.get(0), R.id.textViewTitleRule));
        assertRow(rows.get(0), "Blocks", R.color.red, R.drawable.lock);
        assertEquals("Analytics", text(rows.get(1), R.id.textViewTitleRule));
        assertRow(rows.get(1), "Allows", R.color.green, R.drawable.unlock);

        activity.findViewById(R.id.menu).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ads and the services that measure them.", text(menu.getWindow().getDecorView(), R.id.categoryMenuDescritpion));
        // Lock-all sets every rule of the category to BLOCK, including the analytics rule that was
        // allowed, and closes the menu.
        menu.findViewById(R.id.categoryMenuButtonLock).performClick();
        assertFalse(menu.isShowing());
        for (RuleTableRow row : rows(activity)) assertRow(row, "Blocks", R.color.red, R.drawable.lock);
        assertEquals(RuleAction.BLOCK, manager.findRule("std-analytics").getRuleAction());

        // The locale is changed while the screen stays open; the Italian menu text shows that the
        // description is looked up each time the menu opens. The row prefixes asserted afterwards
        // are still English.
        Locale.setDefault(Locale.ITALIAN);
        activity.findViewById(R.id.menu).performClick();
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("La pubblicità e i servizi che la misurano.", text(menu.getWindow().getDecorView(), R.id.categoryMenuDescritpion));
        menu.findViewById(R.id.categoryMenuButtonUnlock).performClick();
        for (RuleTableRow row : rows(activity)) assertRow(row, "Allows", R.color.green, R.drawable.unlock);
        assertEquals(RuleAction.ALLOW, manager.findRule("std-adnet").getRuleAction());

        activity.findViewById(R.id.imageBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allowedRuleLocksAndBlockedRuleIsAllowedForFiveMinutesWithAlarmAndCountdown() {
        CategoryActivity activity = openCategory();
        // Row 1 is the allowed analytics rule; its dialog offers locking, which blocks it and
        // closes the dialog.
        rows(activity).get(1).performClick();
        AlertDialog dialog = activity.ruleFragment.state.dialog;
        dialog.findViewById(R.id.ruleActionButtonLock).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(RuleAction.BLOCK, manager.findRule("std-analytics").getRuleAction());

        rows(activity).get(0).performClick();
        // A tap on the five-minute button picks the duration, and the allow button then applies it
        // as a temporary allowance.
        press(activity.ruleFragment.state.fiveMinButton, 0);
        activity.ruleFragment.state.allowButton.performClick();
        Rule rule = manager.findRule("std-adnet");
        assertEquals(RuleAction.ALLOW_TEMP, rule.getRuleAction());
        assertNotNull(rule.getPauseDate());
        long left = rule.getResumeDate().getTime() - System.currentTimeMillis();
        // The resume date lies five minutes after the moment of the click; the bound of more than
        // four minutes leaves room for the time the test itself takes.
        assertTrue(left > 4 * 60_000L && left <= 5 * 60_000L);
        int code = context.getSharedPreferences("notification", Context.MODE_PRIVATE).getInt("std-adnet", 0);
        // No request codes are in use yet, so the rule gets the smallest free one, 1, stored under
        // its rule id.
        assertEquals(1, code);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm fires exactly at the rule's resume date and carries the rule's stored request
        // code, so each paused rule has its own alarm.
        assertEquals(rule.getResumeDate().getTime(), alarm.getTriggerAtMs());
        assertEquals(code, shadowOf(alarm.operation).getRequestCode());
        assertEquals("com.valletra.mobiwall.RULE_RESUME_INTENT", shadowOf(alarm.operation).getSavedIntent().getAction());

        RuleTableRow row = rows(activity).get(0);
        assertRow(row, "Allows", R.color.green, R.drawable.unlock);
        // Forcing a draw runs the row's countdown update. The regex accepts 00:04:ss or 00:05:ss,
        // depending on how much of the five minutes has already passed.
        row.getViewTreeObserver().dispatchOnDraw();
        assertTrue(text(row, R.id.textViewDescription).matches("(?s)Temporarily allowed\nBlocked again in 00:0[45]:\\d\\d"));
    }

    @Test
    public void iconsWithNeitherADownloadNorABundledImageShowNone() {
        // Realm objects can only be changed inside a transaction. Both icon paths are set to a
        // file that is neither downloaded nor bundled.
        manager.realm.executeTransaction(r -> {
            manager.findRule("std-adnet").getRuleDefinition().setIcon("icons/unknown.png");
            r.where(Category.class).equalTo("identifier", "std-ads").findFirst().setIcon("icons/unknown.png");
        });
        CategoryActivity activity = openCategory();
        // With no image to load, the views are left without a drawable rather than showing a
        // placeholder.
        assertNull(((ImageView) rows(activity).get(0).findViewById(R.id.imageRule)).getDrawable());
        activity.findViewById(R.id.menu).performClick();
        assertNull(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imageCategoryMenu)).getDrawable());
    }

    @Test
    public void holdingTheButtonRepeatsAndForeverAllowsUntilLocked() {
        CategoryActivity activity = openCategory();
        rows(activity).get(0).performClick();
        RuleListViewModel vm = activity.ruleFragment.state;
        // Holding the one-hour button for 650 ms lets the repeat step the hours several times,
        // ending at 4, and the allow button's label follows the count.
        press(vm.oneHourButton, 650);
        assertEquals(4, vm.hours);
        assertEquals("Allow 4 h", vm.allowButton.getText().toString());

        vm.foreverButton.performClick();
        // Forever drops the duration, leaving only "Allow " with its trailing space.
        assertEquals("Allow ", vm.allowButton.getText().toString());
        vm.allowButton.performClick();
        Rule rule = manager.findRule("std-adnet");
        assertEquals(RuleAction.ALLOW, rule.getRuleAction());
        // An allowance without a duration is a plain ALLOW: it has no resume date and schedules no
        // alarm.
        assertNull(rule.getResumeDate());
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void ruleDetailsListSortedDomainsWithWeeklyBlockedCounts() {
        // Statistics have to be switched on first, otherwise no blocked counts would be shown.
        manager.realm.executeTransaction(new StatisticsToggleTransaction(true));
        manager.realm.executeTransaction(r -> {
            DestinationStats stats = new DestinationStats();
            stats.domain = "social.example";
            stats.setPeriod(Period.WEEK);
            // The reference date is the start of the current week, so the count of 3 falls into
            // the week the details screen shows.
            stats.referenceDate = StatisticsManager.getPeriodStart(Period.WEEK, new Date());
            stats.count = 3L;
            r.insert(stats);
        });
        Intent intent = new Intent(context, RuleActivity.class).putExtra("RULE_ID", "std-social-network");
        RuleActivity activity = Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
        assertEquals("Social network", text(activity.findViewById(android.R.id.content), R.id.textViewRuleInfo));
        RecyclerView list = activity.findViewById(R.id.rvRules);
        list.measure(0, 0);
        // Lays the list out so that its row views exist; both domains of the rule fit in 800 px.
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        assertEquals("cdn.social.example.net", text(list.getChildAt(0), R.id.tvAnimalName));
        // Rows are sorted by domain name, so "cdn.social.example.net" comes before
        // "social.example". A domain with no stats shows a count of 0.
        assertEquals("Blocked 0 times", text(list.getChildAt(0), R.id.textViewStatRule));
        assertEquals("social.example", text(list.getChildAt(1), R.id.tvAnimalName));
        assertEquals("Blocked 3 times", text(list.getChildAt(1), R.id.textViewStatRule));

        activity.findViewById(R.id.imageBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ruleActionFollowsBlockEnabledAndResumeDate() {
        Rule rule = new Rule();
        rule.setBlock(true);
        rule.setEnabled(true);
        assertEquals(RuleAction.BLOCK, rule.getRuleAction());
        rule.setEnabled(false);
        assertEquals(RuleAction.ALLOW, rule.getRuleAction());
        rule.setResumeDate(new Date());
        assertEquals(RuleAction.ALLOW_TEMP, rule.getRuleAction());
        rule.setBlock(false);
        assertEquals(RuleAction.BLOCK_TEMP, rule.getRuleAction());
        rule.setResumeDate(null);
        assertEquals(RuleAction.BLOCK, rule.getRuleAction());
        // no choice of the user: the default decides
        rule.setEnabled(null);
        rule.setDefaultEnabled(true);
        assertEquals(RuleAction.ALLOW, rule.getRuleAction());
    }

    @Test
    public void pausedRuleTakesTheSmallestFreeRequestCode() {
        // Codes 1, 2 and 4 are taken by other keys, so the smallest free code is 3.
        SharedPreferences codes = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
        codes.edit().putInt("a", 1).putInt("b", 2).putInt("d", 4).commit();
        // The arguments after the rule id are minutes and then hours; the last test below shows
        // how they combine.
        manager.scheduleNotification(context, "std-malware", 5, 0);
        assertEquals(3, codes.getInt("std-malware", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(3, shadowOf(alarm.operation).getRequestCode());
        assertEquals("std-malware", shadowOf(alarm.operation).getSavedIntent().getStringExtra("ID_RULE"));

        manager.scheduleNotification(context, "std-malware", 10, 0); // again: code 5, which frees 3
        manager.scheduleNotification(context, "std-adnet", 5, 0);    // takes 3 while that alarm waits
        List<String> withCode3 = new ArrayList<>();
        // Collects the rule ids of every scheduled alarm that uses request code 3. Exactly one
        // must remain, so the malware rule's first alarm must no longer be scheduled under that
        // code.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == 3) withCode3.add(shadowOf(a.operation).getSavedIntent().getStringExtra("ID_RULE"));
        }
        assertEquals(List.of("std-adnet"), withCode3);
    }

    @Test
    public void resumeDateAddsHoursAndMinutesAndOneDayIgnoresMinutes() {
        long now = System.currentTimeMillis();
        // 30 minutes plus 1 hour gives a resume date 90 minutes ahead. With 24 hours the 30
        // minutes are dropped and the resume date is exactly one day ahead.
        manager.scheduleNotification(context, "std-adnet", 30, 1);
        manager.scheduleNotification(context, "std-malware", 30, 24);
        long adnet = manager.findRule("std-adnet").getResumeDate().getTime() - now;
        long malware = manager.findRule("std-malware").getResumeDate().getTime() - now;
        // A 2 s tolerance covers the time between reading now and scheduling.
        assertTrue(Math.abs(adnet - 90 * 60_000L) < 2_000L);
        assertTrue(Math.abs(malware - 24 * 3_600_000L) < 2_000L);
    }
}
