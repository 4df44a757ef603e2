/*
 * Keeps a weekly statistics notification scheduled for Monday at 08:00, storing its state in the
 * shared settings record. When enabled for the first time, it stores a start date and the first
 * Monday and schedules an alarm. When the stored day has passed, it cancels the alarm, totals the
 * previous week across the profile's categories, posts a notification if the total is not zero,
 * and schedules the following Monday; before that day it only arms the alarm again. When disabled,
 * it clears both stored dates and cancels the alarm.
 */
package app.statistics;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.Profile;
import com.valletra.mobiwall.notifications.NotificationReceiver;
import com.valletra.mobiwall.view.PinAccessActivity;

import app.notify.NotificationHelper;
import app.sync.Period;

import androidx.core.app.NotificationCompat;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class StatisticsNotificationScheduler implements Runnable
{
    public Context context;
    public Realm realm;
    public boolean notifyEnabled;

    public StatisticsNotificationScheduler(Context context, boolean notifyEnabled)
    {
        this.context = context;
        this.notifyEnabled = notifyEnabled;
    }

    /**
     * A cancel only reaches an alarm whose PendingIntent matches this receiver, this action and
     * request code 111, so these must match the values used when the alarm was registered.
     */
    public final void cancelAlarm()
    {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("com.valletra.mobiwall.STATISTICS_NOTIFICATION_INTENT");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 111, intent, 0);
        alarmManager.cancel(alarmIntent);
        //TODO handle alarmIntent null
    }

    /**
     * Returns 08:00 on the next Monday, 1 to 7 days ahead. Example: Wednesday (4) gives 5 days;
     * Monday gives 7; Sunday gives 1.
     */
    public final Date getNextNotificationTime(Calendar calendar)
    {
        int DAY_OF_WEEK = Calendar.MONDAY;
        // This reduces to (8 - dayOfWeek) % 7 + 1, with Sunday as 1 through Saturday as 7;
        // Saturday (7) gives 2.
        int daysUntilMonday = (8 + (DAY_OF_WEEK - calendar.get(Calendar.DAY_OF_WEEK)) - 2) % 7 + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int hour = 8;
        int minute = 0;
        int second = 0;
        // GregorianCalendar is lenient by default, so a day past the month's end rolls over: day
        // 30 plus 5 in a 30-day month lands on the 5th of the next month.
        GregorianCalendar scheduleCalendar = new GregorianCalendar(year, month, day + daysUntilMonday, hour, minute, second);
        Date nextNotification = scheduleCalendar.getTime();
        return nextNotification;
    }

    @Override
    public void run()
    {
        // Kept in a field and closed at the end of run, which every branch below reaches.
        realm = MobiwallApplication.openRealm();

        AppSettings settings = realm.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
        if(notifyEnabled)
        {
            NotificationHelper notificationHelper = new NotificationHelper(context);
            Calendar calendar = Calendar.getInstance();
            Date today = calendar.getTime();

            // Both dates being null means notifications were never started or were cleared by
            // StatisticsReset.
            if(settings.getStatisticsScheduleNotificationDay() == null
                && settings.getStatisticsStartNotification() == null)
            {
                Date nextNotification = getNextNotificationTime(calendar);
                // Stored before scheduling, so a later run finds a pending day and takes the else
                // branch.
                realm.executeTransaction(new StatisticsStartUpdate(settings, today, nextNotification));
                notificationHelper.scheduleStatistics(context, nextNotification);
            }
            else{
                Date statisticsDay = settings.getStatisticsScheduleNotificationDay();
                // The notification is due once the current time reaches the stored day.
                if(today.getTime() >= statisticsDay.getTime())
                {
                    cancelAlarm();

                    // Sum statistics
                    Long statisticsSum = 0L;
                    Profile profile = realm.where(Profile.class).equalTo("selected", true).findFirst();
                    if(profile == null)
                    {
                        profile = realm.where(Profile.class)
                                .findFirst();
                    }
                    if(profile != null)
                    {
                        RealmResults<Category> categories = profile.getCategories().sort("index");
                        // Yesterday is used so that a Monday run totals the previous week:
                        // yesterday is then Sunday, whose Monday-based week began the Monday
                        // before.
                        Calendar statisticsCalendar = Calendar.getInstance(Locale.ITALY);
                        statisticsCalendar.setTime(new Date());
                        statisticsCalendar.add(Calendar.DATE, -1);
                        Date statisticsDate = statisticsCalendar.getTime();
                        for (Category category: categories) {
                            statisticsSum += StatisticsManager.countCategoryStats(category, realm, Period.WEEK, statisticsDate);
                        }
                    }
                    String statisticsDescription = "";
                    // A total of 1 gets the singular wording and anything above 1 the plural; 0
                    // leaves the text empty and nothing is posted.
                    if(statisticsSum == 1)
                    {
                        statisticsDescription = context.getString(R.string.notification_stat_description_part1)
                                + " "
                                + statisticsSum + " "
                                + context.getString(R.string.notification_stat_description_part2_singular);
                    } else if(statisticsSum > 1)
                    {
                        statisticsDescription = context.getString(R.string.notification_stat_description_part1)
                                + " "
                                + statisticsSum + " "
                                + context.getString(R.string.notification_stat_description_part2_plural);
                    }

                    if (statisticsSum != 0)
                    {
                        // CREATE STATISTIC NOTIFICATION AND WAIT NEXT WEEK
                        String title = context.getString(R.string.notification_stat_title);
                        Notification notification;
                        // From API level O onward a notification needs a channel, so the compat
                        // builder sets a channel id, while older levels use the platform builder
                        // without one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            Intent intent = new Intent(context, PinAccessActivity.class);
                            // Tapping opens PinAccessActivity and clears any activities above it
                            // if it is already in the stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.valletra.mobiwall");
                            // -1 is DEFAULT_ALL, which turns on the default sound, vibration and
                            // lights.
                            builder.setDefaults(-1);
                            builder.setSmallIcon(R.drawable.ic_ms);
                            builder.setContentTitle(title);
                            builder.setAutoCancel(true);
                            builder.setContentText(statisticsDescription);
                            builder.setContentIntent(contentIntent);
                            builder.setChannelId("com.valletra.mobiwall");
                            notification = builder.build();
                        } else
                        {
                            notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_ms).setAutoCancel(true)
                                    .setContentTitle(title).setContentText(statisticsDescription).getNotification();
                        }
                        // Reusing id 111 means a new week's message replaces an old one that is
                        // still shown.
                        notificationHelper.notificationManager.notify(111, notification);
                    }
                        // Computed from the current time rather than the stored day, so a late run
                        // still schedules the first Monday after now.
                        Date afterNotification = getNextNotificationTime(calendar);
                        realm.executeTransaction(new StatisticsDateUpdate(settings, afterNotification));
                        notificationHelper.scheduleStatistics(context, afterNotification);
                    } else{
                        // Not yet due, so the stored day stays unchanged and only the alarm is set
                        // again.
                        Date afterNotification = settings.getStatisticsScheduleNotificationDay();
                        notificationHelper.scheduleStatistics(context, afterNotification);
                    }
                }
        } else
        {
            // Clearing both dates makes the next enabled run start over with a fresh start date.
            realm.executeTransaction(new StatisticsReset(settings));
            cancelAlarm();
        }
        realm.close();
    }


}
