/*
 * Posts the app's notifications and schedules the broadcasts that trigger them. The constructor
 * registers the notification channel on Android O and later, and both notify methods build on that
 * channel id there, falling back to the plain Notification.Builder before O. scheduleReminder and
 * scheduleStatistics set exact wake-up alarms that deliver actions to NotificationReceiver.
 * notifyNewApps compares the target packages with a stored set, and notifyRuleResumed re-enables a
 * rule whose resume date has passed.
 */
package app.notify;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import app.firewall2.RuleManager;

import app.sync.AppRuleManager;
import app.sync.RuleEnableTransaction;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.notifications.NotificationReceiver;
import com.valletra.mobiwall.view.PinAccessActivity;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public class NotificationHelper {

    public NotificationManager notificationManager;

    /**
     * Before O no channel is created, and the builders used on those versions set none.
     */
    public NotificationHelper(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.valletra.mobiwall", "MobiWall secure firewall", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The alarm fires at 08:00 local time two days after today. GregorianCalendar is lenient by
     * default, so day+2 past the month's end rolls over: day 30 of a 30-day month becomes day 2 of
     * the next month. A later call replaces the earlier alarm, because its PendingIntent, with
     * request code 321 and the same action, matches the earlier one.
     */
    public void scheduleReminder(Context context) {
        Intent intent = new Intent(context,
            NotificationReceiver.class);
        intent.setAction("com.valletra.mobiwall.APPS_NOTIFICATION_INTENT");
        PendingIntent pIntent = PendingIntent.getBroadcast(context,
            321 // is the id
            , intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            Calendar c = new GregorianCalendar(year, month, day+2, 8, 0, 0);

            long threeDays = c.getTime().getTime();
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, threeDays, pIntent);
        }
    }

    /**
     * Sets an exact wake-up alarm at the date's epoch time. As with the reminder, a later call
     * with request code 111 and the same action replaces the previous alarm.
     */
    public void scheduleStatistics(Context context, Date date) {
        Intent intent = new Intent(context,
            NotificationReceiver.class);
        intent.setAction("com.valletra.mobiwall.STATISTICS_NOTIFICATION_INTENT");
        PendingIntent pIntent = PendingIntent.getBroadcast(context,
            111 // is the id
            , intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            long timePresent = new GregorianCalendar().getTimeInMillis();
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pIntent);
        }
    }

    /**
     * A package counts as new when getTargetPackages returns it but the stored "allApp" set lacks
     * it. For stored {a, b} and current {a, b, c}, only c is new and one notification is posted.
     * With no new packages nothing is posted and savePackageList is not called, and removed
     * packages never trigger it.
     */
    public void notifyNewApps(Context context) {
        RuleManager ruleManager = new RuleManager();
        SharedPreferences settings = context.getSharedPreferences("com.valletra.mobiwall.apps", Context.MODE_PRIVATE);
        Set<String> oldApps = settings.getStringSet("allApp", new HashSet<String>());
        Set<String> newPackages = new HashSet<>();
        Set<String> packages = ruleManager.getTargetPackages(context);
        for(String newPackage : packages) {
            if(!oldApps.contains(newPackage)) {
                newPackages.add(newPackage);
            }
        }
        if(newPackages.size() > 0) {
            Notification notification;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(context, PinAccessActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.valletra.mobiwall");
                // -1 is DEFAULT_ALL, which turns on the default sound, vibration and lights.
                builder.setDefaults(-1);
                builder.setSmallIcon(R.drawable.ic_ms);

                builder.setContentTitle(context.getResources().getString(R.string.notification_new_apps_title));
                builder.setAutoCancel(true);
                builder.setContentText(context.getResources().getString(R.string.notification_new_apps_description));
                builder.setContentIntent(pIntent);
                builder.setChannelId("com.valletra.mobiwall");

                notification = builder.build();
            } else {
                // Before O the notification gets no content intent, unlike the branch above.
                Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(R.drawable.ic_ms).setAutoCancel(true)
                        .setContentTitle(context.getResources().getString(R.string.notification_new_apps_title))
                        .setContentText(context.getResources().getString(R.string.notification_new_apps_description));
                notification = builder.getNotification();
            }
            // Posting with a fixed id replaces any earlier new-apps notification still shown.
            notificationManager.notify(321, notification);
            ruleManager.savePackageList(context);
        }
    }

    /**
     * The rule is enabled when its resume date is now or earlier. A resume date one minute ago
     * enables it, while one a minute ahead leaves everything unchanged, and a rule without a
     * resume date is skipped.
     */
    public void notifyRuleResumed(Context context, String title, String description, String id) {
        AppRuleManager manager = AppRuleManager.getInstance(context);
        Rule rule = manager.findRule(id);
        Date today = new Date();
        if(rule.getResumeDate() != null && rule.getResumeDate().getTime() <= today.getTime()) {
            // The rule is enabled in a Realm transaction before the notification is built, so it
            // stays enabled even when no notification is posted below.
            manager.realm.executeTransaction(new RuleEnableTransaction(manager, id));
            Notification notification;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(context, PinAccessActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.valletra.mobiwall");
                builder.setDefaults(-1);
                builder.setSmallIcon(R.drawable.ic_ms);


                builder.setContentTitle(title);
                builder.setAutoCancel(true);
                builder.setContentText(description);
                builder.setContentIntent(pIntent);
                builder.setChannelId("com.valletra.mobiwall");

                notification = builder.build();
            } else {
                Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(R.drawable.ic_ms).setAutoCancel(true).setContentTitle(title).setContentText(description);
                notification = builder.getNotification();
            }
            SharedPreferences preferences = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
            // The notification id is stored under the rule id in the "notification" preferences.
            // -1 marks that no id is stored, and then nothing is shown.
            int notificationId = preferences.getInt(id, -1);
            if(notificationId != -1)
                notificationManager.notify(notificationId, notification);
        }

    }
}
