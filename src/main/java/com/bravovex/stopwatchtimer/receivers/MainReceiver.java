/*
 * Schedules and handles the countdown alarm through two broadcasts of the same check action to
 * this receiver: request code 0 fires once at the stored end time, and request code 1 repeats
 * every 10 seconds to refresh a notification. checkToStartOrStopAlarmChecker decides from Settings
 * whether a countdown is active and then either arms both alarms and starts TaskWatcherService or
 * cancels everything. It also runs after boot, because scheduled alarms do not survive a reboot.
 * Each delivered check runs checkAlarm, which either updates the ongoing notification with the
 * time left or, once the end time has passed, posts a finished notification, starts AlarmService
 * and opens MainActivity.
 */
package com.bravovex.stopwatchtimer.receivers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.NotificationCompat;

import com.bravovex.stopwatchtimer.MainActivity;
import com.bravovex.stopwatchtimer.R;
import com.bravovex.stopwatchtimer.services.AlarmService;
import com.bravovex.stopwatchtimer.services.TaskWatcherService;
import com.bravovex.stopwatchtimer.utils.Settings;

public class MainReceiver extends BroadcastReceiver {

   private static final String CLASSNAME = MainReceiver.class.getName();

   public static final String ACTION_CHECK_ALARM = CLASSNAME + ".check_alarm";

   @SuppressLint("NewApi")
   public static boolean checkToStartOrStopAlarmChecker(Context context) {

      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      // Both intents are equal, so only the request codes 0 and 1 keep the two PendingIntents
      // distinct and cancellable on their own; checkAlarm rebuilds them the same way.
      Intent i = new Intent(MainReceiver.ACTION_CHECK_ALARM, null, context, MainReceiver.class);
      PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

      i = new Intent(MainReceiver.ACTION_CHECK_ALARM, null, context, MainReceiver.class);
      PendingIntent piNotificationUpdate = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

      Settings settings = Settings.getInstance(context);
      long timeLeft;
      // A countdown counts as active only when both total time and end time are positive; an end
      // time in the past also gives a negative timeLeft, while exactly now gives 0 and still arms
      // the alarms.
      if (settings.getAlarmTotalTime() > 0) {
         long endTime = settings.getAlarmEndTime();
         if (endTime > 0) {
            timeLeft = endTime - System.currentTimeMillis();
         } else {
            timeLeft = -1;
         }
      } else {
         timeLeft = -1;
      }

      boolean success;
      if (timeLeft < 0) {
         TaskWatcherService.stop(context);
         am.cancel(pi);
         am.cancel(piNotificationUpdate);
         NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         // Notification id 0 is the same id checkAlarm posts under, so this removes any running or
         // finished timer notification.
         nm.cancel(0);
         success = false;
      } else {
         TaskWatcherService.start(context);
         // The repeating update starts immediately and only drives the notification text; RTC does
         // not wake the device, whereas the end-time alarm uses RTC_WAKEUP.
         am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 10 * 1000, piNotificationUpdate);
         // From KitKat on, set may be deferred by the system, so setExact keeps the alarm firing
         // at the end time.
         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, settings.getAlarmEndTime(), pi);
         } else {
            am.set(AlarmManager.RTC_WAKEUP, settings.getAlarmEndTime(), pi);
         }
         success = true;
      }

      return success;
   }

   /**
    * Zeroing the stored times makes the following check take the cancel branch, tearing down the
    * service, alarms and notification.
    */
   public static void stopAlarmChecker(Context context) {
      Settings s = Settings.getInstance(context);
      s.setAlarmEndTime(0);
      s.setAlarmStartTime(0);
      s.setAlarmTotalTime(0);
      checkToStartOrStopAlarmChecker(context);
   }

   public MainReceiver() {
   }

   @Override
   public void onReceive(Context context, Intent intent) {

      if (MainReceiver.ACTION_CHECK_ALARM.equals(intent.getAction())) {
         checkAlarm(context);
      } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
         checkToStartOrStopAlarmChecker(context);
      }

   }

   private static boolean checkAlarm(Context context) {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      Intent i = new Intent(MainReceiver.ACTION_CHECK_ALARM, null, context, MainReceiver.class);
      PendingIntent piReceiver = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

      i = new Intent(MainReceiver.ACTION_CHECK_ALARM, null, context, MainReceiver.class);
      PendingIntent piNotificationUpdate = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

      boolean checkAgain;
      Settings settings = Settings.getInstance(context);
      long endTime = settings.getAlarmEndTime();

      // A zero end time means the countdown was stopped while an alarm was still pending, so
      // everything is cleaned up.
      if (endTime <= 0) {
         TaskWatcherService.stop(context);
         am.cancel(piReceiver);
         am.cancel(piNotificationUpdate);
         nm.cancel(0);
         checkAgain = false;
      } else {
         NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
         // @formatter:off
         builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
            .setSmallIcon(R.drawable.ic_stat_main);
         PendingIntent pi;
         long timeLeft = endTime - System.currentTimeMillis();
         // End time reached: both alarms are cancelled before ringing, so neither the repeat nor
         // the exact alarm triggers this branch again.
         if (timeLeft <= 0) {
            am.cancel(piReceiver);
            am.cancel(piNotificationUpdate);

            String title = context.getString(R.string.text_times_up);
            builder
               .setContentTitle(title).setContentText(title).setTicker(title)
               .setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(false);
            pi = PendingIntent.getActivity(context, 0, MainActivity.newIntentToStartAndShowAlarm(context), PendingIntent.FLAG_CANCEL_CURRENT);
            
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
            // The timed partial wake lock keeps the CPU awake for 5 seconds while the sound
            // service and the activity start, since a broadcast alone gives no such guarantee.
            wl.acquire(5000);

            AlarmService.startToPlay(context);
            Intent intent = MainActivity.newIntentToStartAndShowAlarm(context);
            // Starting an activity from a receiver's context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            checkAgain = false;

         } else { // > 0
            String title = context.getString(R.string.text_timer_running);

            String contentText;
            // Example: timeLeft 5,400,000 ms gives hours 1 and minutes 30; with 150,000 ms, hours
            // is 0 and minutes 2, shown as 3 because the under-an-hour case rounds up.
            int hours = (int) (timeLeft / (60 * 60 * 1000));
            int minutes = (int) ((timeLeft - (hours * (60 * 60 * 1000L))) / (60 * 1000));
            // At 60 seconds or less, a fixed "less than 1 min" text replaces the count.
            if (timeLeft > 60 * 1000) {
               if (hours > 0) {
                  String sHours = context.getResources().getQuantityString(R.plurals.ptext_x_hours, hours, hours);
                  String sMinutes = context.getResources().getQuantityString(R.plurals.ptext_x_minutes, minutes, minutes);
                  contentText = String.format("%s %s", sHours, sMinutes);
               } else {
                  contentText = context.getResources().getQuantityString(R.plurals.ptext_x_minutes, minutes + 1, minutes + 1);
               }
               contentText = context.getString(R.string.ptext_time_left, contentText);
            } else {
               contentText = context.getString(R.string.text_time_left_less_than_1_min);
            }

            // now − (end − start) + (end − now) reduces to the start time; e.g. start 1000, end
            // 61000, now 31000 gives 31000 − 60000 + 30000 = 1000, so the notification's timestamp
            // stays fixed at when the timer began.
            builder.setContentTitle(title).setContentText(contentText).setTicker(title).setOngoing(true).
               setWhen(System.currentTimeMillis() - (endTime - settings.getAlarmStartTime()) + (timeLeft));

            pi = PendingIntent.getActivity(context, 0, MainActivity.newIntentToStartAndShowAlarm(context), PendingIntent.FLAG_CANCEL_CURRENT);
            checkAgain = true;
         }
         // @formatter:on
         builder.setContentIntent(pi);
         // The same id 0 is reused, so each refresh replaces the previous notification rather than
         // adding another.
         nm.notify(0, builder.build());
      }

      return checkAgain;
   }
}
