/*
 * Broadcast receiver that acts on the intent action. A rule-resume action shows a notification
 * built from the intent extras. A statistics action runs StatisticsNotificationScheduler on a new
 * thread. The apps action posts the new-apps notification, schedules a reminder and starts an
 * update check. Actions are matched as exact strings, so an intent with no action or any other
 * action only creates the NotificationHelper.
 */
package com.valletra.mobiwall.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.notify.NotificationHelper;
import app.notify.UpdateAvailableListener;
import app.statistics.StatisticsNotificationScheduler;
import app.update.UpdateChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationReceiver extends BroadcastReceiver {
	public Logger logger = LoggerFactory.getLogger(NotificationReceiver.class);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		NotificationHelper notification = new NotificationHelper(context);
		
		if (action != null && action.equals("com.valletra.mobiwall.RULE_RESUME_INTENT")) {
			final Bundle extras = intent.getExtras();
			// With no extras nothing is shown; the ID_RULE extra is passed on as the package-name
			// argument.
			if (extras != null) {
				final String title = extras.getString("TITLE");
				final String description = extras.getString("DESCRIPTION");
				final String packageName = extras.getString("ID_RULE");
				notification.notifyRuleResumed(context, title, description, packageName);
	        }
		}
		
		if (action != null && action.equals("com.valletra.mobiwall.STATISTICS_NOTIFICATION_INTENT")) {
			// Started on its own thread so this work does not run inside onReceive, which runs on
			// the main thread.
			StatisticsNotificationScheduler thread = new StatisticsNotificationScheduler(context, true);
			new Thread(thread).start();
		}
		
		if (action != null && action.equals("com.valletra.mobiwall.APPS_NOTIFICATION_INTENT")) {
			notification.notifyNewApps(context);
			notification.scheduleReminder(context);
			
			final UpdateChecker checker = new UpdateChecker(context);
			checker.checkUpdates(true, new UpdateAvailableListener(this, checker, context));
		}
	}
}
