/*
 * Checks how RuleManager turns the selected profile's categories and rules into block maps and
 * answers checkDomain, how those maps follow later rule and category changes, and how blocked hits
 * become per-period DestinationStats rows. setUp stores one selected profile, settings with
 * statistics on, an enabled category whose five rules cover each mix of block flag, default and
 * user switch, and a disabled category. Each test then builds its own RuleManager over that stored
 * data.
 */
package app.firewall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.statistics.StatisticsManager;
import app.sync.AppRuleManager;
import app.sync.MatchType;
import app.sync.Period;
import app.ui.UpdateController;

import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.Destination;
import com.valletra.mobiwall.model.DestinationStats;
import com.valletra.mobiwall.model.Profile;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.model.RuleDefinition;

import io.realm.Realm;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Domain maps of the selected profile, their rebuild on rule changes, and the blocked-domain statistics. */
@RunWith(RobolectricTestRunner.class)
public class RuleManagerTest {
    Context context;
    Realm realm;
    Category ads;

    @Before
    public void setUp() {
        // Cleared so that AppRuleManager.getInstance, used in
        // allowAndLockTransactionsRebuildTheMaps, builds a new manager rather than reusing one
        // left from an earlier test.
        AppRuleManager.instance = null;
        context = RuntimeEnvironment.getApplication();
        realm = MobiwallApplication.openRealm();
        // The rule helper takes identifier, block, defaultEnabled and enabled in that order, so
        // the first four rules each pair default and user switch differently, and r-allow is the
        // only rule that allows.
        ads = category("ads", true,
                rule("r-ads", true, true, null, dest("ads", MatchType.PREFIX), dest("tracker.com", MatchType.SUFFIX)),
                rule("r-off", true, true, false, dest("off.example", MatchType.SUFFIX)),
                rule("r-on", true, false, true, dest("on.example", MatchType.SUFFIX)),
                rule("r-default-off", true, false, null, dest("quiet.example", MatchType.SUFFIX)),
                rule("r-allow", false, true, true, dest("allow.example", MatchType.SUFFIX)));
        Profile profile = new Profile();
        profile.setSelected(true);
        profile.getCategories().add(ads);
        // The second category is disabled while its only rule is a block rule switched on, so it
        // tests the category switch on its own.
        profile.getCategories().add(category("off", false, rule("r-cat-off", true, true, true, dest("cat-off.example", MatchType.SUFFIX))));
        AppSettings settings = new AppSettings();
        // Statistics on here is what makes isLoggingEnabled true in the statistics test.
        settings.setEnableStatistics(true);
        // Profile and settings are written in one transaction, so every RuleManager built in a
        // test sees both.
        realm.executeTransaction(r -> {
            r.insertOrUpdate(profile);
            r.insertOrUpdate(settings);
        });
    }

    @Test
    public void blocksOnlyRulesThatAreOnAndBlockInEnabledCategories() {
        // A rule blocks only when it is a block rule in an enabled category and its effective
        // switch is on, where a set enabled value wins over defaultEnabled, as the first four
        // checks show.
        RuleManager rules = new RuleManager();
        assertTrue(rules.checkDomain("x.tracker.com").blocked);    // enabled unset, default on
        assertFalse(rules.checkDomain("off.example").blocked);     // turned off by the user
        assertTrue(rules.checkDomain("on.example").blocked);       // turned on by the user
        assertFalse(rules.checkDomain("quiet.example").blocked);   // unset, default off
        assertFalse(rules.checkDomain("allow.example").blocked);   // an allow rule is not in the block maps
        assertFalse(rules.checkDomain("cat-off.example").blocked); // category disabled
    }

    @Test
    public void aManagerIsMadeWhileNoProfileIsStoredYet() {
        // With no Profile stored, the constructor still finishes and leaves profile null.
        realm.executeTransaction(r -> r.delete(Profile.class));
        assertNull(new RuleManager().profile);
    }

    @Test
    public void suffixMatchesNameAndSubdomainsPrefixMatchesLeadingLabels() {
        RuleManager rules = new RuleManager();
        // Matching ignores case: A.B.TRACKER.com hits the suffix rule tracker.com, and name
        // reports the rule's domain rather than the queried one.
        DomainMatch suffix = rules.checkDomain("A.B.TRACKER.com");
        assertTrue(suffix.blocked);
        assertEquals("tracker.com", suffix.name);
        assertTrue(rules.checkDomain("tracker.com").blocked);
        // A suffix must start at a label boundary: mytracker.com ends with the same letters but is
        // not blocked, and tracker.com.example.org holds it only in the middle.
        assertFalse(rules.checkDomain("mytracker.com").blocked);
        assertFalse(rules.checkDomain("tracker.com.example.org").blocked);

        DomainMatch prefix = rules.checkDomain("Ads.example.org");
        assertTrue(prefix.blocked);
        assertEquals("ads", prefix.name);
        assertFalse(rules.checkDomain("adserver.example.org").blocked);
        assertFalse(rules.checkDomain("www.ads.example.org").blocked);

        // With no match, name falls back to the queried domain with its case kept.
        DomainMatch none = rules.checkDomain("Example.ORG");
        assertFalse(none.blocked);
        assertEquals("Example.ORG", none.name);
    }

    @Test
    public void allowAndLockTransactionsRebuildTheMaps() {
        // The RuleManager is built before any change, so each later check shows this same instance
        // rebuilding its maps.
        RuleManager rules = new RuleManager();
        AppRuleManager manager = AppRuleManager.getInstance(context);

        // With last arguments 0 and 0, r-ads is switched off and the existing RuleManager stops
        // blocking its domains.
        manager.scheduleNotification(context, "r-ads", 0, 0); // allow forever
        assertFalse(rules.checkDomain("x.tracker.com").blocked);
        assertFalse(manager.findRule("r-ads").getEnabled());

        manager.notifyRuleChanged("r-ads"); // lock again
        assertTrue(rules.checkDomain("x.tracker.com").blocked);

        // notifyRuleChanged switches a rule on even where the user had set it off, as r-off now
        // blocks.
        manager.notifyRuleChanged("r-off");
        assertTrue(rules.checkDomain("off.example").blocked);

        // Only the category is written, straight through Realm with no manager call, yet the maps
        // follow, so RuleManager reacts to stored category changes itself.
        realm.executeTransaction(r -> ads.setEnabled(false)); // a change of the profile's categories
        assertFalse(rules.checkDomain("x.tracker.com").blocked);
    }

    @Test
    public void blockedHitsAreCountedPerPeriodAndClearedWithStatistics() {
        RuleManager rules = new RuleManager();
        assertTrue(rules.isLoggingEnabled());
        DomainMatch match = rules.checkDomain("x.tracker.com");
        // The times fall on a Tuesday, the Wednesday after it late in the evening, and the next
        // Monday just after midnight, so both day and week boundaries are crossed.
        Date tuesday = new GregorianCalendar(2024, 0, 2, 10, 0).getTime();
        Date wednesday = new GregorianCalendar(2024, 0, 3, 23, 30).getTime();
        Date nextMonday = new GregorianCalendar(2024, 0, 8, 0, 5).getTime();
        // Wednesday appears twice to give that day a count of 2; each hit is written in its own
        // Realm instance and transaction.
        for (Date d : new Date[] {tuesday, wednesday, wednesday, nextMonday}) {
            Realm r = MobiwallApplication.openRealm();
            r.executeTransaction(new DestinationStatsUpdater(rules, match, d));
            r.close();
        }

        // Wednesday counts 2 despite its 23:30 hit, so a day is a calendar day. The week holding
        // Tuesday and Wednesday counts 3 and the next Monday starts a new week with 1, so weeks
        // begin on Monday.
        assertEquals(1L, StatisticsManager.countCategoryStats(ads, realm, Period.DAY, tuesday).longValue());
        assertEquals(2L, StatisticsManager.countCategoryStats(ads, realm, Period.DAY, wednesday).longValue());
        assertEquals(3L, StatisticsManager.countCategoryStats(ads, realm, Period.WEEK, wednesday).longValue());
        assertEquals(1L, StatisticsManager.countCategoryStats(ads, realm, Period.WEEK, nextMonday).longValue());
        // The updater writes only DAY and WEEK rows: three day rows plus two week rows make 5.
        assertEquals(5L, realm.where(DestinationStats.class).count()); // 3 days, 2 weeks
        realm.executeTransaction(r -> {
            // getOrCreateStats returns one row per domain, period and period start: Tuesday and
            // the next Monday share a month, and Tuesday and the year's last day share a year, so
            // only one MONTH and one YEAR row are added, giving 7.
            assertSame(rules.getOrCreateStats(r, "tracker.com", Period.MONTH, tuesday),
                    rules.getOrCreateStats(r, "tracker.com", Period.MONTH, nextMonday));
            assertSame(rules.getOrCreateStats(r, "tracker.com", Period.YEAR, tuesday),
                    rules.getOrCreateStats(r, "tracker.com", Period.YEAR, new GregorianCalendar(2024, 11, 31).getTime()));
        });
        assertEquals(7L, realm.where(DestinationStats.class).count());

        // the statistics switch turned off
        new UpdateController().setProtectionEnabled(false, context);
        assertFalse(rules.isLoggingEnabled());
        assertEquals(0L, realm.where(DestinationStats.class).count());
    }

    static Destination dest(String domain, MatchType type) {
        Destination d = new Destination();
        d.setDomain(domain);
        d.setDomainType(type);
        return d;
    }

    /**
     * Each Rule gets its own RuleDefinition, identified as def- plus the rule id, that holds the
     * given destinations; enabled is a Boolean so null marks a switch the user never set.
     */
    static Rule rule(String id, boolean block, boolean defaultEnabled, Boolean enabled, Destination... domains) {
        RuleDefinition def = new RuleDefinition();
        def.setIdentifier("def-" + id);
        for (Destination d : domains) def.getDomains().add(d);
        Rule rule = new Rule();
        rule.setIdentifier(id);
        rule.setRuleDefinition(def);
        rule.setBlock(block);
        rule.setDefaultEnabled(defaultEnabled);
        rule.setEnabled(enabled);
        return rule;
    }

    static Category category(String id, boolean enabled, Rule... rules) {
        Category c = new Category();
        c.setIdentifier(id);
        c.setEnabled(enabled);
        // Rules are added to the category's list in the order given.
        for (Rule r : rules) c.getRules().add(r);
        return c;
    }
}
