/*
 * Checks the database's first start through AppRuleManager: profiles and rule definitions are
 * seeded from the bundled assets, exactly one profile is selected, and the settings row is created
 * with statistics off. A later start that finds data already present leaves it unchanged. A second
 * test runs InitialDataLoader directly on a separate Realm with no profiles and checks that it
 * selects a dummyProfile and creates the settings row.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.Profile;
import com.valletra.mobiwall.model.RuleDefinition;

import io.realm.Realm;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First start of the database: seeding from the bundled assets, the selected profile and the settings row. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    Context context;

    @Before
    public void setUp() {
        // Dropping the static instance makes getInstance below build a new manager and run the
        // start-up loading again.
        AppRuleManager.instance = null;
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartSeedsFromAssetsAndSecondStartKeepsTheData() {
        Realm realm = AppRuleManager.getInstance(context).realm;
        List<Profile> profiles = realm.where(Profile.class).findAll();
        // At least two profiles are needed so another one can be picked later.
        assertTrue(profiles.size() >= 2);
        assertTrue(realm.where(RuleDefinition.class).count() >= 2);
        Profile selected = realm.where(Profile.class).equalTo("selected", true).findFirst();
        assertNotNull(selected);
        assertEquals(1, realm.where(Profile.class).equalTo("selected", true).count());
        AppSettings settings = realm.where(AppSettings.class).equalTo("identifier", "CommonSettings").findFirst();
        assertFalse(settings.getEnableStatistics());
        // the rules of the seeded profiles point at the seeded definitions
        Category first = selected.getCategories().first();
        assertNotNull(first.getRules().first().getRuleDefinition().getIdentifier());
        // The manager's categories are exactly the visible categories of the selected profile.
        assertEquals(selected.getCategories().where().equalTo("visible", true).count(), AppRuleManager.instance.categories.size());

        // the user picks another profile and turns statistics on; the next start seeds nothing
        Profile other = realm.where(Profile.class).equalTo("selected", false).findFirst();
        realm.executeTransaction(r -> {
            selected.setSelected(false);
            other.setSelected(true);
            // All definitions are deleted while profiles stay, so any definition found after the
            // next start would have to come from seeding.
            r.delete(RuleDefinition.class);
        });
        realm.executeTransaction(new StatisticsToggleTransaction(true));
        // Built with the constructor rather than getInstance, the second manager opens the same
        // data; it restores no definitions and keeps the profile count and the user's selection.
        AppRuleManager second = new AppRuleManager(context);
        assertEquals(0, second.realm.where(RuleDefinition.class).count());
        assertEquals(profiles.size(), second.realm.where(Profile.class).count());
        assertEquals(other.getIdentifier(), second.realm.where(Profile.class).equalTo("selected", true).findFirst().getIdentifier());
        assertTrue(second.isStatisticsEnabled());
    }

    @Test
    public void startWithoutProfilesSelectsADummyProfile() throws Exception {
        // A Realm under its own name keeps this test's rows out of the default database.
        Realm realm = io.realm.Realm.getInstance(new io.realm.RealmConfiguration.Builder().name("other.realm").build());
        realm.executeTransaction(r -> r.insert(new RuleDefinition())); // not empty, so nothing is seeded
        InitialDataLoader loader = new InitialDataLoader();
        // Fields are set directly, so loadInitialData runs on this Realm without a manager.
        loader.realm = realm;
        loader.context = context;
        loader.loadInitialData();
        Profile profile = realm.where(Profile.class).findFirst();
        assertEquals("dummyProfile", profile.getIdentifier());
        assertTrue(profile.getSelected());
        assertNotNull(realm.where(AppSettings.class).equalTo("identifier", AppSettings.SETTINGS_ID).findFirst());
    }
}
