/*
 * Decides whether rule definitions need refreshing by comparing the date from an update check with
 * the one stored in CommonSettings. The answer goes to the listener, cast to UpdateCheckListener.
 */
package app.sync;

import app.net.ResultCallback;
import app.update.UpdateChecker.UpdateCheckListener;

import com.valletra.mobiwall.model.AppSettings;

import io.realm.Case;

import java.util.Date;

public class UpdateCheckCallback implements ResultCallback {
	public final AppRuleManager manager;
	public final AppRuleManager.RuleManagerListener listener;


	public UpdateCheckCallback(AppRuleManager manager, AppRuleManager.RuleManagerListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void onSuccess(Object result) {
		Date lastModified = (Date) result;
		manager.logger.debug("onResponse checkUpdates");
		AppSettings settings = manager.realm.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
		Date lastUpdate = null;
		if (settings != null) {
			lastUpdate = settings.getRulesDefinitionsLastUpdateDate();
		}
		// No stored date means an update is needed. Otherwise it is needed only when the server
		// date is strictly later: stored 1000 ms and server 2000 ms gives true, equal dates give
		// false, and a missing server date gives false.
		if (lastUpdate == null) {
			manager.logger.debug("onResponse checkUpdates lastUpdate = null, update");
			((UpdateCheckListener)listener).onUpdateChecked(true);
		} else if (lastModified != null) {
			manager.logger.debug("onResponse checkUpdates update");
			((UpdateCheckListener)listener).onUpdateChecked(lastModified.getTime() > lastUpdate.getTime());
		} else {
			manager.logger.debug("onResponse checkUpdates not update");
			((UpdateCheckListener)listener).onUpdateChecked(false);
		}
	}

	/**
	 * Failures are logged through the listener's checker and reported as a false result through
	 * its callback.
	 */
	@Override
	public void onFailure(Throwable error) {
		((UpdateCheckListener)listener).checker.logger.error("Impossible to check for updates!", error);
		((UpdateCheckListener)listener).callback.onResult(false);
	}
}
