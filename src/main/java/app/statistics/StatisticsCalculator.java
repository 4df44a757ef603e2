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

import d.o.a.a;

import g.b.f_2;
import g.b.v;
import g.b.x;

import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes one kind of weekly count for the current profile, stores it in StatisticsManager and
 * broadcasts an update. CATEGORY and RULE are handled; any other type publishes nothing.
 */
public class StatisticsCalculator implements Runnable {

    public StatisticsManager statistics;

    public Logger logger = LoggerFactory.getLogger(StatisticsCalculator.class);

    public StatisticsType type;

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

        x realm = MobiwallApplication.openRealm();

        // Get current profile
        realm.c();
        RealmQuery<Profile> profileQuery = new RealmQuery<>(realm, Profile.class);
        profileQuery.c("selected", true);
        Profile profile = profileQuery.g();
        // Falls back to any profile when none is marked selected; with no profile at all nothing
        // is published.
        if(profile == null)
        {
            realm.c();
            profile = new RealmQuery<>(realm, Profile.class)
                    .g();
        }
        if(profile == null) return;

        int rulesCount = 0;
        int categoriesCount = 0;
        int categoryIdx = 0;
        v<Category> categories = profile.getCategories().i("index");
        // These totals only feed the progress numbers in the log lines below.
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
                Long categoryCount = StatisticsManager.countCategoryStats(category, realm, STATISTICS_PERIOD, null);
                categoryStats.put(categoryIdentifier, categoryCount);
                logger.info("STAT CATEGORY "+categoryIdx+"/"+categoriesCount);

            }
            // Replaces the manager's map with this run's results; the broadcast tells listeners to
            // read it again.
            statistics.categoryCounts = categoryStats;
            Intent intent = new Intent("com.valletra.mobiwall.STATISTICS_UPDATE");
            a.a(statistics.context).c(intent);
        }

        if(type == StatisticsType.RULE) {
            int ruleIdx = 0;
            for (Category category : categories) {
                for(Rule r : category.getRules())
                {
                    ruleIdx ++;
                    String ruleIdentifier = r.getIdentifier();
		            // A rule without a definition is reported with a count of zero.
		            Long ruleCount = 0L;
                    RuleDefinition rd = r.getRuleDefinition();
                    if (rd != null)
                    {
                        List<String> domainNames = new ArrayList<>();
                        for(Destination d : rd.getDomains())
                            domainNames.add(d.getDomain());
                        // The period start is recomputed from the current time for each rule, e.g.
                        // WEEK gives Monday 00:00 of this week.
                        Date start = StatisticsManager.getPeriodStart(STATISTICS_PERIOD, new Date());
                        realm.c();
                        RealmQuery<DestinationStats> statsQuery = new RealmQuery<>(realm, DestinationStats.class);
                        statsQuery.h("domain", domainNames.toArray(new String[0]));
                        statsQuery.b.c();
                        String period = STATISTICS_PERIOD.toString();
                        statsQuery.b.c();
                        statsQuery.e("period", period, f_2.SENSITIVE);
                        statsQuery.b.c();
                        statsQuery.d("referenceDate", start);
                        ruleCount = statsQuery.l("count").longValue();
                    }
                    // Keyed by rule identifier, so rules sharing an identifier overwrite each
                    // other's count.
                    ruleStats.put(ruleIdentifier, ruleCount);
                    logger.info("STAT RULE "+ruleIdx+"/"+rulesCount);
                }
            }
            statistics.ruleCounts = ruleStats;
            Intent intent = new Intent("com.valletra.mobiwall.STATISTICS_UPDATE");
            a.a(statistics.context).c(intent);
        }

        realm.close();

	}
}
