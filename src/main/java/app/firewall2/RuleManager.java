/*
 * Loads firewall rules from Realm for the selected profile and answers which domains and app
 * packages they cover. The constructor builds two lowercase-keyed maps, one matched against domain
 * suffixes and one against prefixes. It registers listeners so that changes to any Rule or to the
 * profile call reloadRules, which rebuilds the maps that checkDomain reads. Other methods handle
 * app settings, per-period destination counters and package selections kept in SharedPreferences.
 */
package app.firewall2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.model.AppPkg;
import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.Destination;
import com.valletra.mobiwall.model.DestinationStats;
import com.valletra.mobiwall.model.Profile;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.model.RuleDefinition;

import app.sync.MatchType;
import app.sync.Period;

import app.statistics.StatisticsManager;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RuleManager {

	public Map<String, Boolean> prefixRules;
	public Map<String,Boolean> suffixRules;
	public Profile profile;
	/**
	 * Realm opened at construction and used by most queries; getInstallDate and isLoggingEnabled
	 * open and close their own.
	 */
	public Realm realm;
	
	/**
	 * Kept in a field so the query results, and the listener attached to them, stay referenced.
	 */
	public RealmResults<Rule> rules;
	
	public RuleManager() {
		
		this.realm = MobiwallApplication.openRealm();
	
		// With no profile the maps stay unset and no profile listener is registered.
		this.profile = getSelectedProfile();
		if (this.profile != null) {
			this.prefixRules = buildDomainMap(true, profile, MatchType.PREFIX);
			this.suffixRules = buildDomainMap(true, profile, MatchType.SUFFIX);
		}
		
		rules = realm.where(Rule.class).findAll();
		rules.addChangeListener(new RulesChangeListener(this));
		if (profile != null) profile.addChangeListener(new ProfileChangeListener(this));
	}

	/**
	 * The first argument is compared with each rule's block field, not its enabled field. Every
	 * value put in the map is true, so a match through these maps always reports a blocked domain.
	 */
	public final Map<String,Boolean> buildDomainMap(boolean enabled, Profile profile, MatchType type) {
		Map<String,Boolean> rules = new HashMap<>();
		RealmQuery<Category> categoryQuery = profile.getCategories().where();
		categoryQuery.equalTo("enabled", Boolean.TRUE);
		RealmResults<Category> categories = categoryQuery.findAll();
		for (Category category : categories) {

			// two groups of conditions on "enabled", joined with OR
			// the two groups are closed in one outer group, so the block condition below holds for both
			RealmQuery<Rule> ruleQuery = category.getRules().where();
			ruleQuery.beginGroup();
			ruleQuery.beginGroup();
			ruleQuery.isNotNull("enabled");
			ruleQuery.equalTo("enabled", Boolean.TRUE);
			ruleQuery.endGroup();
			ruleQuery.or();
			ruleQuery.beginGroup();
			ruleQuery.isNull("enabled");
			ruleQuery.equalTo("defaultEnabled", Boolean.TRUE);
			ruleQuery.endGroup();
			ruleQuery.endGroup();
			// A rule whose enabled is explicitly false is dropped even if its defaultEnabled is
			// true.
			ruleQuery.equalTo("block", enabled);
			RealmResults<Rule> catrules = ruleQuery.findAll();

			for (Rule rule : catrules) {
				RealmQuery<Destination> query = rule.getRuleDefinition().getDomains().where();
				
				int ordinal = type.ordinal();
				// Maps the enum ordinal to the stored type code: ordinal 0 gives 1, ordinal 1
				// gives 2, and any other gives 3.
				Integer typeInt = ordinal != 0 ? ordinal != 1 ? 3 : 2 : 1;
				
				query.equalTo("type", typeInt);
				RealmResults<Destination> domains = query.findAll();
				
				for (Destination id : domains) {
					// Keys are lowercased with a fixed locale so that checkDomain's lowercased
					// lookups match; a domain listed by several rules collapses to one key.
					rules.put(id.getDomain().toLowerCase(Locale.ENGLISH), true);
				}
			}
		}
		
		return rules;
	}
	
	/**
	 * Keeps packages that have none of the system, updated-system or test-only flags and whose
	 * names lack a fixed substring. Any browser or rule-listed package is kept regardless of those
	 * checks.
	 */
	public Set<String> getTargetPackages(Context context) {
		List<PackageInfo> installedApps = context.getPackageManager().getInstalledPackages(0);
		Set<String> packages = new HashSet<String>();
		
		for(PackageInfo pi : installedApps) {
			
			// Only check installed applications, excluding system and test-only apps
            boolean installedApp = (pi.applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_TEST_ONLY)) == 0;
            
            boolean excluded = pi.packageName.contains("valletra");
            
            boolean isBrowser = getBrowserPackages().contains(pi.packageName);
            						
            // Check if it's one of the rule-related apps
            boolean isRuleApp = getRulePackages().contains(pi.packageName);
            
            // Example: a system app is skipped unless it is a browser or is named in some rule
            // definition.
            if ((!installedApp || excluded) && !isBrowser && !isRuleApp)
            	continue;

			packages.add(pi.packageName);
		}
		
		return packages;
	}
	
	public Set<String> getRulePackages() {
		Realm realm = this.realm;
		RealmResults<RuleDefinition> ruleDefs = realm.where(RuleDefinition.class).findAll();
		
		Set<String> packages = new HashSet<String>();
		for (RuleDefinition def : ruleDefs) {
			
			for (AppPkg pkg : def.getPackages()) {
				packages.add(pkg.getPkg());
			}
		}
		
		return packages;
	}
	
	public Set<String> getBrowserPackages() {
		Realm realm = this.realm;
		// Reads the single rule definition identified as Browsers; its package names form the
		// browser set.
		RuleDefinition def = realm.where(RuleDefinition.class).equalTo("identifier", "Browsers", Case.SENSITIVE).findFirst();

		Set<String> packages = new HashSet<String>();
		
		for (AppPkg pkg : def.getPackages()) {
			packages.add(pkg.getPkg());
		}
		
		return packages;
	}
	
	public Date getInstallDate() {

		Realm realm = MobiwallApplication.openRealm();
		AppSettings settings = realm.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
		
		// The date is read before close, because a managed object cannot be read once its Realm is
		// closed.
		Date installDate = settings.getDateInstall();
		realm.close();
		
		return installDate;
	}
	
	public Profile getSelectedProfile() {
		Realm realm = this.realm;
		Profile profile = realm.where(Profile.class).equalTo("selected", Boolean.TRUE).findFirst();
		
		// Falls back to the first profile when none is selected; returns null only when there are
		// no profiles.
		if (profile == null) {
			profile = this.realm.where(Profile.class).findFirst();	
		}
		
		return profile;
	}

	public static Set<String> getSelectedPackages(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("com.valletra.mobiwall.apps", Context.MODE_PRIVATE);
		return preferences.getStringSet("pkg", new HashSet<String>());		
	}
	
	public static void setPackageSelected(String pkg, Boolean selected, Context context) {
		// Works on a copy, since the set returned by getStringSet must not be modified in place.
		Set<String> currentApps = new HashSet<String>(getSelectedPackages(context));
		
		if (selected) {
			currentApps.add(pkg);
		} else {
			currentApps.remove(pkg);
		}
		
		SharedPreferences preferences = context.getSharedPreferences("com.valletra.mobiwall.apps", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("pkg");
		editor.putStringSet("pkg", currentApps);
		// commit writes synchronously, so the change is stored when the method returns.
		editor.commit();
	}
		
	public void savePackageList(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("com.valletra.mobiwall.apps", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putStringSet("allApp", getTargetPackages(context));

		// apply writes the allApp set in the background.
		editor.apply();
	}

	/**
	 * Uses the same rule filter as buildDomainMap with block true, but collects the lowercased
	 * package names of each rule's definition instead of domains.
	 */
	public static Set<String> collectBlockedPackages(Profile profile) {
		Set<String> blockedPkgs = new HashSet<String>();
		
		RealmQuery<Category> query = profile.getCategories().where();
		query.equalTo("enabled", Boolean.TRUE);
		
		RealmResults<Category> categories = query.findAll();
		
		for (Category cat : categories) {
			
			// two groups of conditions on "enabled", joined with OR
			// the two groups are closed in one outer group, so the block condition below holds for both
			RealmQuery<Rule> ruleQuery = cat.getRules().where();
			ruleQuery.beginGroup();
			ruleQuery.beginGroup();
			ruleQuery.isNotNull("enabled");
			ruleQuery.equalTo("enabled", Boolean.TRUE);
			ruleQuery.endGroup();
			ruleQuery.or();
			ruleQuery.beginGroup();
			ruleQuery.isNull("enabled");
			ruleQuery.equalTo("defaultEnabled", Boolean.TRUE);
			ruleQuery.endGroup();
			ruleQuery.endGroup();
			ruleQuery.equalTo("block", Boolean.TRUE);
			RealmResults<Rule> rules = ruleQuery.findAll();
				
				for (Rule rule : rules) {
					RuleDefinition def = rule.getRuleDefinition();
					for (AppPkg pkg : def.getPackages()) {
						blockedPkgs.add(pkg.getPkg().toLowerCase(Locale.ENGLISH));
					}
				}
		}
		
		return blockedPkgs;
	}
	
	public boolean isLoggingEnabled() {
		
		Realm realm = MobiwallApplication.openRealm();
		AppSettings settings = realm.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
		// Read before the Realm is closed, for the same reason as in getInstallDate.
		Boolean enabled = settings.getEnableStatistics();
		realm.close();
		
		return enabled;
	}

	/**
	 * Tries suffixes from the last label leftward, then prefixes from the first label rightward,
	 * and returns the first hit; every suffix is tried before any prefix. For ads.example.com the
	 * order is com, example.com, ads.example.com, then ads, ads.example, ads.example.com. With no
	 * hit it returns an unblocked match carrying the domain unchanged, not lowercased.
	 */
	public DomainMatch checkDomain(String domain) {
		// split drops trailing empty strings, so a trailing dot adds no empty label.
		List<String> labels = Arrays.asList(domain.split("\\."));
		
		String suff = null;
		
		for (int i=labels.size()-1;i>=0;--i) {
			
			if (i == labels.size()-1) {
				suff = labels.get(i);
			} else {
				suff = labels.get(i).concat(".").concat(suff);
			}
			
			suff = suff.toLowerCase(Locale.ENGLISH);
			
			Boolean rule = suffixRules.get(suff);
			if (rule != null) {
				return new DomainMatch(rule.booleanValue(), suff);
			}
		}

		String pref = null;
		for (int i=0;i<labels.size();++i) {
			
			if (i == 0) {
				pref = labels.get(i);
			} else {
				pref = pref + "." + labels.get(i);
			}

			pref = pref.toLowerCase(Locale.ENGLISH);
			Boolean rule = prefixRules.get(pref);
			if (rule != null) {
				return new DomainMatch(rule.booleanValue(), pref);
			}

		}
		
		return new DomainMatch(false, domain);
	}
	
	/**
	 * Finds the counter for this domain, period name and period start date, or creates one at
	 * count zero. It writes to Realm, so it must run inside a write transaction. Callers must
	 * update the managed copy returned by copyToRealmOrUpdate, not the unmanaged object.
	 */
	public final DestinationStats getOrCreateStats(Realm realm, String domain, Period period, Date date) {
		Date referenceDate = StatisticsManager.getPeriodStart(period, date);

		DestinationStats stats = null;
		
		RealmQuery<DestinationStats> query = realm.where(DestinationStats.class);
		query.equalTo("domain", domain, Case.SENSITIVE);
		String periodName = period.toString();
		query.equalTo("period", periodName, Case.SENSITIVE);
		query.equalTo("referenceDate", referenceDate);
		stats = query.findFirst();
				
		if (stats == null) {
			stats = new DestinationStats();
			stats.setDomain(domain);
			stats.setPeriod(period);
			stats.setCount(0L);
			stats.setReferenceDate(referenceDate);
			
			stats = realm.copyToRealmOrUpdate(stats);			
		}
		
		return stats;
	}
	
	
	/**
	 * Uses the profile chosen at construction and does nothing without one; each map is replaced
	 * by a new one rather than changed in place.
	 */
	public final void reloadRules() {
		
		if (profile != null) {
			synchronized (prefixRules) {
				prefixRules = buildDomainMap(true, profile, MatchType.PREFIX);
			}
			
			synchronized (suffixRules) {
				suffixRules = buildDomainMap(true, profile, MatchType.SUFFIX);
			}
		}
	}
}
