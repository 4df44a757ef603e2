/*
 * Pauses one rule inside a Realm transaction and, for a timed pause, schedules its automatic
 * resume. The rule is found through AppRuleManager, disabled and stamped with a pause date. With
 * hours and duration both zero it stays paused with no resume date. Otherwise a resume date is
 * computed, a notification channel is created on Android O and later, and an exact wake-up alarm
 * is set to broadcast an intent carrying the rule id to NotificationReceiver. Each scheduled rule
 * gets its own PendingIntent request code, tracked in the notification SharedPreferences.
 */
package app.sync;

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

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.notifications.NotificationReceiver;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import io.realm.Realm;

public final class RuleResumeScheduler implements Realm.Transaction {


   @Override
   public final void execute(Realm realm) 
   {
		Date	today		= null;
      	// The time zone and locale do not affect today, because getTime returns the current
      	// instant.
      	Calendar 		cal 			= Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"), Locale.ITALY);
		NotificationManager notificationManager = null;
        
      // Retrieves today's date
        today = cal.getTime();
      // Sets rule's enabling to false
      Rule	ruleObj = manager.findRule(ruleId);
      // With an unknown rule id the whole transaction does nothing: no alarm is set and no
      // preference is written.
      if (ruleObj != null) 
      {
         ruleObj.setEnabled(false);
          
         // Cas 1: rule is set offline forever
         if (hours == 0 && duration == 0) 
         {
        	ruleObj.setPauseDate(today);
            ruleObj.setResumeDate(null);
         }
         // Cas 2: rule is set offline for a specific time. Set up notification and alarm to re-enable
         else 
         {
            Date resumeDate = null;
        	ruleObj.setPauseDate(today);

            // Retrieves exact date of the next re-enabling
            if (duration == 24) 
            {
            	// For a 24-hour duration the hours argument is forced to 0. For example, hours 5
            	// with duration 24 calls getDateOffset(0, 24).
            	resumeDate = manager.getDateOffset(0, duration);
            }
            else
                resumeDate = manager.getDateOffset(hours, duration);

            // Set display field to next rule re-enabling Date
            ruleObj.setResumeDate(resumeDate);

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26 (O). Creating the same channel id again
            // on a later pause does not add a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
            {
               NotificationChannel channel = new NotificationChannel("com.valletra.mobiwall",
                       "MobiWall secure firewall",
                       NotificationManager.IMPORTANCE_DEFAULT);
               channel.setLightColor(Color.BLUE);
               channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
               notificationManager.createNotificationChannel(channel);
            }
            
            String  description = ruleObj.getName() + " " + context.getString(R.string.notification_time_expired_title);
            Intent  intent 		= new Intent(context, NotificationReceiver.class);
            
            intent.setAction("com.valletra.mobiwall.RULE_RESUME_INTENT");
            intent.putExtra("TITLE", "MobiWall");
            intent.putExtra("DESCRIPTION", description);
            intent.putExtra("ID_RULE", ruleId);
   
            
        	// The request code is the lowest integer from 1 upward that no stored entry uses; for
        	// example, stored values 1, 2 and 4 give 3. It is saved under the rule id with commit,
        	// so the next call sees it. A rule that is paused again gets a new code, because its
        	// own old value already counts as used.
        	SharedPreferences sharedPreferences = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
    		boolean idUsed = true;
    		int newRequestCode = 1;
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		Map<String, ?> pendingIntentEntriesMap = sharedPreferences.getAll();
    		while(idUsed) 
    		{
    			if (!pendingIntentEntriesMap.containsValue(newRequestCode)) 
    			{
    				idUsed = false;
    				
    		        editor.putInt(ruleId, newRequestCode);
    		        editor.commit();
    			} 
    			else 
    			{
        			newRequestCode++;
    			}
        	}
   
        	// Builds pending intent for allowing scheduled re-enabling
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, newRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Sets an exact alarm
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                new GregorianCalendar().getTimeInMillis();
                // RTC_WAKEUP fires at the wall-clock resume time even if the device is asleep.
                // Distinct request codes keep one rule's alarm from replacing another's, while
                // FLAG_UPDATE_CURRENT only refreshes the extras of a matching PendingIntent.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, resumeDate.getTime(), pendingIntent);
            }
         }
      }
   }

   public RuleResumeScheduler(AppRuleManager manager, String ruleId, int hours, int duration, Context context) {
      this.manager = manager;
      this.ruleId = ruleId;
      this.hours = hours;
      this.duration = duration;
      this.context = context;
   }

   public final AppRuleManager manager;
   public final String ruleId;
   public final int hours;
   public final int duration;
   public final Context context;
}
