package app.statistics;

import com.valletra.mobiwall.model.AppSettings;

import g.b.x;

import java.util.Date;

/**
 * Sets only the next statistics notification day; the stored start date is left unchanged.
 */
public final class StatisticsDateUpdate implements x.a {
	public final AppSettings settings;
	public final Date scheduleDay;

	public StatisticsDateUpdate(AppSettings settings, Date scheduleDay) {
		this.settings = settings;
		this.scheduleDay = scheduleDay;
	}

	@Override
	public final void a(x realm) {
		settings.setStatisticsScheduleNotificationDay(scheduleDay);
	}
}
