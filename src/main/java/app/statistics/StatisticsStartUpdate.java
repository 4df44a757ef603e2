package app.statistics;

import com.valletra.mobiwall.model.AppSettings;

import g.b.x;

import java.util.Date;

/**
 * Stores the start date and first scheduled day together; the scheduler treats both being null as
 * "not started yet".
 */
public final class StatisticsStartUpdate implements x.a {

	public final AppSettings settings;
	public final Date startNotification;
	public final Date scheduleDay;

	public StatisticsStartUpdate(AppSettings settings, Date startNotification, Date scheduleDay) {
		this.settings = settings;
		this.startNotification = startNotification;
		this.scheduleDay = scheduleDay;
	}

	@Override
	public final void a(x realm) {
		settings.setStatisticsStartNotification(startNotification);
		settings.setStatisticsScheduleNotificationDay(scheduleDay);
	}
}
