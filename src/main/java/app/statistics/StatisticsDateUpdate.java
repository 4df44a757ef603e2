/*
 * Moves the scheduled notification day forward once a notification is due. It writes through the
 * settings object captured at construction instead of querying the Realm it is given.
 */
package app.statistics;

import com.valletra.mobiwall.model.AppSettings;

import io.realm.Realm;

import java.util.Date;

public final class StatisticsDateUpdate implements Realm.Transaction {
	public final AppSettings settings;
	public final Date scheduleDay;

	public StatisticsDateUpdate(AppSettings settings, Date scheduleDay) {
		this.settings = settings;
		this.scheduleDay = scheduleDay;
	}

	@Override
	public final void execute(Realm realm) {
		settings.setStatisticsScheduleNotificationDay(scheduleDay);
	}
}
