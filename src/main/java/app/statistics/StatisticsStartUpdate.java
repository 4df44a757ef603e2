/*
 * Records the first time weekly notifications are enabled. It writes the start moment and the
 * first scheduled day together in one Realm transaction, so the scheduler no longer sees both as
 * null.
 */
package app.statistics;

import com.valletra.mobiwall.model.AppSettings;

import io.realm.Realm;

import java.util.Date;

public final class StatisticsStartUpdate implements Realm.Transaction {

	public final AppSettings settings;
	public final Date startNotification;
	public final Date scheduleDay;

	public StatisticsStartUpdate(AppSettings settings, Date startNotification, Date scheduleDay) {
		this.settings = settings;
		this.startNotification = startNotification;
		this.scheduleDay = scheduleDay;
	}

	@Override
	public final void execute(Realm realm) {
		settings.setStatisticsStartNotification(startNotification);
		settings.setStatisticsScheduleNotificationDay(scheduleDay);
	}
}
