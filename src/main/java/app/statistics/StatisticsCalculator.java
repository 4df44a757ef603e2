/*
 * Computes weekly totals on a background Runnable for the selected profile's categories, falling
 * back to the first profile if none is selected, and publishes them to the shared
 * StatisticsManager. A CATEGORY run fills categoryCounts through
 * StatisticsManager.countCategoryStats, while a RULE run sums each rule's own domain counts. Each
 * run then replaces the manager's map and sends a local broadcast so listeners can read it again.
 * Each run opens its own Realm and closes it before returning, including when no profile exists.
 */
package app.statistics;

import android.content.Intent;

import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.Destination;
import com.valletra.mobiwall.model.DestinationStats;
import com.valletra.mobiwall.model.Profile;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.model.RuleDefinition;

import app.sync.Period;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsCalculator implements Runnable {

    public StatisticsManager statistics;

    public Logger logger = LoggerFactory.getLogger(StatisticsCalculator.class);

    public StatisticsType type;

    /**
     * Results keyed by category or rule identifier; categoryStats and ruleStats are handed to the
     * manager as whole maps once a run finishes.
     */
    public Map<String, Long> categoryStats;
    public Map<String, Long> ruleStats;
    public Map<String, Long> domainStats;

    public StatisticsCalculator(StatisticsManager manager, StatisticsType statisticsType) {
        type = statisticsType;

        categoryStats = new HashMap<>();
        ruleStats = new HashMap<>();
        domainStats = new HashMap<>();

        statistics = manager;
    }

    @Override
    public void run() {

        Period STATISTICS_PERIOD = Period.WEEK;

        // A Realm instance is tied to the thread that opens it, so this run opens its own instead
        // of reusing one from the caller.
        Realm realm = MobiwallApplication.openRealm();

        // Get current profile
        Profile profile = realm.where(Profile.class).equalTo("selected", true).findFirst();
        if(profile == null)
        {
            profile = realm.where(Profile.class)
                    .findFirst();
        }
        if(profile == null) { realm.close(); return; }

        // These counters only feed the progress log lines, for example "STAT RULE 3/12" after the
        // third of twelve rules.
        int rulesCount = 0;
        int categoriesCount = 0;
        int categoryIdx = 0;
        RealmResults<Category> categories = profile.getCategories().sort("index");
        for (Category category: categories)
        {
            categoriesCount ++;
            rulesCount += category.getRules().size();
        }
        for(Category category: categories)
            for (Rule rule: category.getRules())
                rule.getRuleDefinition().getDomains().size();

        if(type == StatisticsType.CATEGORY)
        {
            for (Category category: categories) {

                categoryIdx++;

                String categoryIdentifier = category.getIdentifier();
                // A null date makes the helper use the current time, so these totals cover the
                // week that contains now.
                Long categoryCount = StatisticsManager.countCategoryStats(category, realm, STATISTICS_PERIOD, null);
                categoryStats.put(categoryIdentifier, categoryCount);
                logger.info("STAT CATEGORY "+categoryIdx+"/"+categoriesCount);

            }
            // Assigning the whole map replaces the manager's previous category results in one
            // step, and the broadcast tells listeners to read them.
            statistics.categoryCounts = categoryStats;
            Intent intent = new Intent("com.valletra.mobiwall.STATISTICS_UPDATE");
            LocalBroadcastManager.getInstance(statistics.context).sendBroadcast(intent);
        }

        if(type == StatisticsType.RULE) {
            int ruleIdx = 0;
            for (Category category : categories) {
                for(Rule r : category.getRules())
                {
                    ruleIdx ++;
                    String ruleIdentifier = r.getIdentifier();
		            // A rule without a definition is still recorded, with 0.
		            Long ruleCount = 0L;
                    RuleDefinition rd = r.getRuleDefinition();
                    if (rd != null)
                    {
                        List<String> domainNames = new ArrayList<>();
                        for(Destination d : rd.getDomains())
                            domainNames.add(d.getDomain());
                        // This is the same query as StatisticsManager.countCategoryStats,
                        // restricted to this rule's domains. A row must match one of the domains,
                        // the exact period name, and a referenceDate equal to the start of the
                        // current week.
                        Date start = StatisticsManager.getPeriodStart(STATISTICS_PERIOD, new Date());
                        RealmQuery<DestinationStats> statsQuery = realm.where(DestinationStats.class);
                        statsQuery.in("domain", domainNames.toArray(new String[0]));
                        String period = STATISTICS_PERIOD.toString();
                        statsQuery.equalTo("period", period, Case.SENSITIVE);
                        statsQuery.equalTo("referenceDate", start);
                        ruleCount = statsQuery.sum("count").longValue();
                    }
                    ruleStats.put(ruleIdentifier, ruleCount);
                    logger.info("STAT RULE "+ruleIdx+"/"+rulesCount);
                }
            }
            statistics.ruleCounts = ruleStats;
            Intent intent = new Intent("com.valletra.mobiwall.STATISTICS_UPDATE");
            LocalBroadcastManager.getInstance(statistics.context).sendBroadcast(intent);
        }

        realm.close();

	}
}
