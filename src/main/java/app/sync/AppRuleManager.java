/*
 * Process-wide holder of the Realm, the DateClient and the live list of visible categories of the
 * active profile. Construction seeds initial data and picks the profile flagged selected, or else
 * the first stored one. It then attaches a FirewallRefreshCallback to the index-sorted category
 * query, so the callback runs when those results change. Rule changes and scheduled notifications
 * run as transactions on this same Realm.
 */
package app.sync;

import android.content.Context;

import app.net.DateClient;

import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.Profile;
import com.valletra.mobiwall.model.Rule;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Case;
import io.realm.Sort;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppRuleManager {
	/**
	 * Set by getInstance. RuleUpdateCallback reaches the Realm through this field directly.
	 */
	public static AppRuleManager instance;

	public Logger logger = LoggerFactory.getLogger(AppRuleManager.class);
	public final RealmResults<Category> categories;
	public final Realm realm;
	public final DateClient apiClient;


	public AppRuleManager(Context c) {
		realm = MobiwallApplication.openRealm();
		apiClient = new DateClient();
		try {
			InitialDataLoader loader = new InitialDataLoader();
			loader.realm = realm;
			loader.context = c;
			// Runs before the profile query so that the Realm holds data to select from. An
			// IOException is only logged.
			loader.loadInitialData();
		} catch (IOException e) {
			logger.error("impossible to create fake datamodel!", e);
		}
		Profile profile = realm.where(Profile.class).equalTo("selected", true).findFirst();
		if (profile == null) {
			profile = realm.where(Profile.class).findFirst();
		}
		categories = profile.getCategories().where().equalTo("visible", true).sort("index", Sort.ASCENDING).findAll();
		categories.addChangeListener(new FirewallRefreshCallback(c));
	}

	public static AppRuleManager getInstance(Context c) {
		if (instance == null) {
			instance = new AppRuleManager(c);
		}
		return instance;
	}

	/**
	 * Builds the current time plus the offset field by field. GregorianCalendar is lenient, so
	 * overflow rolls over: for example, 23:50 with minutes 20 gives minute 70, which normalises to
	 * 00:10 the next day.
	 */
	public final Date getDateOffset(int minutes, int hours) {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		return new GregorianCalendar(year, month, day, hour + hours, minute + minutes, second).getTime();
	}

	public void scheduleNotification(Context context, String identifier, int channel, int minutes) {
		realm.executeTransaction(new RuleResumeScheduler(this, identifier, channel, minutes, context));
	}

	public void notifyRuleChanged(String identifier) {
		realm.executeTransaction(new RuleEnableTransaction(this, identifier));
	}

	public Rule findRule(String identifier) {
		return realm.where(Rule.class).equalTo("identifier", identifier, Case.SENSITIVE).findFirst();
	}

	public boolean isStatisticsEnabled() {
		AppSettings settings = realm.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
		return settings.getEnableStatistics();
	}


	public interface RuleManagerListener {}
}
