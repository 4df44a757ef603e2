/*
 * Clears both the notification start date and the scheduled day. The scheduler treats that state
 * as a first-time start when notifications are next enabled.
 */
package app.statistics;

import com.valletra.mobiwall.model.AppSettings;

import io.realm.Realm;

public final class StatisticsReset implements Realm.Transaction {
	public final AppSettings settings;

	public StatisticsReset(AppSettings settings) {
		this.settings = settings;
	}

	@Override
	public final void execute(Realm realm) {
		settings.setStatisticsStartNotification(null);
		settings.setStatisticsScheduleNotificationDay(null);
	}
}
