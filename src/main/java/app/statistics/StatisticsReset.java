package app.statistics;

import com.valletra.mobiwall.model.AppSettings;

import g.b.x;

/**
 * Clears both statistics notification dates, so scheduling starts afresh when notifications are
 * enabled again.
 */
public final class StatisticsReset implements x.a {
	public final AppSettings settings;

	public StatisticsReset(AppSettings settings) {
		this.settings = settings;
	}

	@Override
	public final void a(x realm) {
		settings.setStatisticsStartNotification(null);
		settings.setStatisticsScheduleNotificationDay(null);
	}
}
