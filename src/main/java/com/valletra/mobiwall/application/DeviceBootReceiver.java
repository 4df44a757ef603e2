/*
 * Handles the boot-completed broadcast by walking every rule in every stored category and acting
 * on its resume date. Dates at or before now post a resumed notification and tell the rule manager
 * the rule changed. Future dates get an exact wake-up alarm that broadcasts to
 * NotificationReceiver. Each alarm's request code is the smallest positive int not yet stored in
 * the "notification" preferences, and the rule identifier is saved there with that code. After the
 * loop it may start the statistics scheduler on its own thread, then posts new-app and reminder
 * notifications.
 */
package com.valletra.mobiwall.application;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.notifications.NotificationReceiver;

import app.sync.AppRuleManager;
import app.notify.NotificationHelper;
import app.statistics.StatisticsNotificationScheduler;

import io.realm.Realm;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceBootReceiver extends BroadcastReceiver {

    public Logger logger = LoggerFactory.getLogger(DeviceBootReceiver.class);
    /**
     * Fetched from AppRuleManager.getInstance on the first boot broadcast and reused afterwards.
     */
    public AppRuleManager store;

    @Override
    public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();
        NotificationHelper notificationHelper = new NotificationHelper(context);
        // For any other action, or none, the method does nothing beyond constructing the helper.
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            logger.info("Boot completed. Checking resume dates!");

            if (store == null) {
                store = AppRuleManager.getInstance(context);
            }

            AppRuleManager appRuleManager = store;

            // query all categories
            Realm realm = appRuleManager.realm;
            // Reads through the manager's shared Realm on the thread running onReceive.
            for (Category category : realm.where(Category.class).findAll()) {
                for (Rule rule : category.getRules()) {
                    Date resumeDate = rule.getResumeDate();
                    // Rules without a resume date are skipped.
                    if (resumeDate != null) {
                        Date now = new Date();
                        // A date equal to now counts as expired: resume at 1000 ms with now at
                        // 1000 ms takes this branch.
                        if (resumeDate.getTime() <= now.getTime()) {
                            appRuleManager.logger.info("RULE BLOCK", rule.getName() + " blocked");
                            new NotificationHelper(context).notifyRuleResumed(context, "MobiWall", rule.getName() + " " + context.getString(R.string.notification_time_expired_title), rule.getIdentifier());
                            appRuleManager.notifyRuleChanged(rule.getIdentifier());
                        } else if (rule.getResumeDate().getTime() > now.getTime()) {
                            appRuleManager.logger.info("SET ALARM", "\n" + rule.getName() + " timer set" + "\nRESUME DATE: " + rule.getResumeDate().toString());

                            // create notification channel
                            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Channels exist from Android 8.0 (API 26). This runs once for each
                            // future-dated rule, always with the same channel id.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel channel = new NotificationChannel("com.valletra.mobiwall",
                                        "MobiWall secure firewall", NotificationManager.IMPORTANCE_DEFAULT);

                                channel.setLightColor(Color.BLUE);
                                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                                nManager.createNotificationChannel(channel);
                            }

                            final Date resumeDateTillBlocked = rule.getResumeDate();
                            String message = rule.getName() + " " + context.getString(R.string.notification_time_expired_title);
                            String id = rule.getIdentifier();

                            Intent alarmIntent = new Intent(context, NotificationReceiver.class);
                            alarmIntent.setAction("com.valletra.mobiwall.RULE_RESUME_INTENT");
                            alarmIntent.putExtra("TITLE", "MobiWall");
                            alarmIntent.putExtra("DESCRIPTION", message);
                            alarmIntent.putExtra("ID_RULE", id);

                            // These preferences map rule identifiers to alarm request codes.
                            SharedPreferences prefs = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            Map<String,?> keys = prefs.getAll();
                            boolean done = false;
                            int idAlarm = 1;

                            // Scans upward from 1 for the first code not among the stored values;
                            // stored values {1, 2, 4} give 3. Because the key is the rule id, an
                            // entry already stored for that rule is overwritten with the new code.
                            while (!done) {
                                if (!keys.containsValue(idAlarm)) {
                                    editor.putInt(id, idAlarm);
                                    // commit writes synchronously, so the next rule's getAll
                                    // already sees this code and picks another.
                                    editor.commit();
                                    done = true;
                                    continue;
                                }
                                idAlarm = idAlarm+1;
                            }

                            // Extras are ignored when PendingIntents are matched, so the distinct
                            // request code keeps each rule's alarm separate. With flags 0, an
                            // existing match on code and intent would be reused along with its old
                            // extras.
                            PendingIntent alarmNotificationPendingIntent = PendingIntent.getBroadcast(context, idAlarm, alarmIntent, 0);
                            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            if (alarmManager != null) {
                                new GregorianCalendar().getTimeInMillis();
                                // RTC_WAKEUP uses wall-clock time and wakes the device, so the
                                // alarm fires at the rule's resume date.
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, resumeDateTillBlocked.getTime(), alarmNotificationPendingIntent);
                            }
                        } else {
                            appRuleManager.logger.info("NO ACTION", rule.getName() + " no action");
                        }
                    }
                }
            }
            // The scheduler runs on its own thread, off the main thread where onReceive runs.
            if (store.isStatisticsEnabled()) {
                StatisticsNotificationScheduler statisticsScheduler =
                        new StatisticsNotificationScheduler(context, true);
                new Thread(statisticsScheduler).start();
            }
            // Runs on every boot broadcast, whatever the rules held.
            notificationHelper.notifyNewApps(context);
            notificationHelper.scheduleReminder(context);
        }
    }


}
