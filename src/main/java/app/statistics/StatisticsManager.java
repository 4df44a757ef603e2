/*
 * Keeps the latest per-category and per-rule weekly totals and provides the date and query helpers
 * used to compute them. startCalculation launches one calculator thread per kind, and each thread
 * replaces categoryCounts or ruleCounts when done and broadcasts the change. The static helpers
 * are also used by the notification scheduler to total the previous week.
 */
package app.statistics;

import android.content.Context;

import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.Destination;
import com.valletra.mobiwall.model.DestinationStats;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.model.RuleDefinition;

import app.sync.Period;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsManager {

	/**
	 * Created lazily by getInstance; the context from the first call is kept for every later
	 * caller.
	 */
	public static StatisticsManager instance;

	public Logger logger = LoggerFactory.getLogger(StatisticsManager.class);

	public Context context;
	public Map<String, Long> categoryCounts;
	public Map<String, Long> ruleCounts;

	public StatisticsManager(Context context)
	{
		this.context = context;
		categoryCounts = new HashMap<>();
		ruleCounts = new HashMap<>();
	}

	public static StatisticsManager getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new StatisticsManager(context);
		}
		return instance;
	}

	/**
	 * Both threads run at the same time and the method returns at once. Callers learn of results
	 * only through the broadcasts, and the two maps can be replaced in either order.
	 */
	public void startCalculation() {
		//TODO startCalculation should return a future and notify the main thread
		StatisticsCalculator calculator = new StatisticsCalculator(this, StatisticsType.CATEGORY);
		Thread thread = new Thread(calculator);
        thread.start();

        StatisticsCalculator calculator2 = new StatisticsCalculator(this, StatisticsType.RULE);
        Thread thread2 = new Thread(calculator2);
        thread2.start();

    }

    /**
     * Truncates a time to the start of its period in the default time zone, using an
     * Italian-locale calendar whose weeks start on Monday. For example, WEEK turns a Wednesday at
     * 15:30 into that week's Monday at 00:00, MONTH gives the 1st at 00:00, and YEAR gives the
     * first of January. A period outside these four cases returns the time unchanged.
     */
    public static Date getPeriodStart(Period period, Date today)
    {
        Calendar c = Calendar.getInstance(Locale.ITALY);
        c.setTime(today);
        switch (period) {
            case DAY:
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.clear(Calendar.MINUTE);
                c.clear(Calendar.SECOND);
                c.clear(Calendar.MILLISECOND);
                break;
            case WEEK:
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.clear(Calendar.MINUTE);
                c.clear(Calendar.SECOND);
                c.clear(Calendar.MILLISECOND);
                // Setting DAY_OF_WEEK keeps the same Monday-based week, so a Sunday maps to the
                // Monday six days earlier.
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                break;
            case MONTH:
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.clear(Calendar.MINUTE);
                c.clear(Calendar.SECOND);
                c.clear(Calendar.MILLISECOND);
                c.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case YEAR:
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.clear(Calendar.MINUTE);
                c.clear(Calendar.SECOND);
                c.clear(Calendar.MILLISECOND);
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.MONTH, Calendar.JANUARY);
                break;
        }
        return c.getTime();
    }

    /**
     * Sums the DestinationStats counts for every domain of every rule in the category, over the
     * period that contains the given date; a null date means now. A null category, or any null
     * rule or rule definition found while collecting domains, returns 0 at once.
     */
    public static Long countCategoryStats(
            Category category,
            Realm realm,
            Period statisticsPeriod,
            Date statisticsDate
    )
    {
        Long count = 0L;

        if (category == null) return count;
        List<String> domainNames = new ArrayList<>();
        for (Rule r : category.getRules())
        {
            if (r == null) return count;
            RuleDefinition rd = r.getRuleDefinition();
            if (rd == null) return count;
            for(Destination d : rd.getDomains())
                domainNames.add(d.getDomain());
        }

        Date referenceDate = statisticsDate;
        if(referenceDate == null)
            referenceDate = new Date();

        Date start = getPeriodStart(statisticsPeriod, referenceDate);
        RealmQuery<DestinationStats> statsQuery = realm.where(DestinationStats.class);
        statsQuery.in("domain", domainNames.toArray(new String[0]));
        String period = statisticsPeriod.toString();
        statsQuery.equalTo("period", period, Case.SENSITIVE);
        // Rows match only when their referenceDate equals the computed start exactly, so stored
        // rows must carry the same truncated timestamp.
        statsQuery.equalTo("referenceDate", start);
        return statsQuery.sum("count").longValue();
    }

}
