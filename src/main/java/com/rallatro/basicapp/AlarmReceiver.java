/*
 * Schedules and delivers a repeating daily local reminder. At startup, scheduleDailyNotification
 * either cancels the alarm or registers a daily wake-up broadcast aimed back at this receiver. It
 * keeps SessionManager's alarm status in step, so a set alarm is not registered again on later
 * launches. When the alarm fires, onReceive builds a notification from a random entry of a string
 * array, and tapping it opens MainActivity.
 */
package com.rallatro.basicapp;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_DAILY_NOTIFICATION = "com.rallatro.basicapp.DAILY_NOTIFICATION";
    /**
     * A fixed notification id, so each day's reminder replaces the previous one in the shade
     * instead of stacking.
     */
    int MID = 1000;

    /**
     * Sets the daily reminder for 7 AM, the time Settings names, unless SessionManager's alarm
     * status says it is set already, or cancels it when the user has turned it off.
     */
    public static void scheduleDailyNotification(Context context) {
        SessionManager sessionManager = new SessionManager(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_DAILY_NOTIFICATION, null, context, AlarmReceiver.class);
        // The same action, target and request code 0 yield a matching PendingIntent here, so the
        // cancel below removes the alarm that an earlier call set.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (sessionManager.getLocalNotificationDisabled()) {
            alarmManager.cancel(alarmIntent);
            sessionManager.setAlarmStatus(false);
        } else if (!sessionManager.getAlarmStatus()) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 7);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // Past 7 AM today, the first reminder is tomorrow's.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            // RTC_WAKEUP fires at wall-clock time even if the device is asleep, and INTERVAL_DAY
            // repeats it roughly every 24 hours from the first trigger.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
            sessionManager.setAlarmStatus(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; only the daily-alarm broadcast produces a notification.
        if (intent.getAction().equals(ACTION_DAILY_NOTIFICATION)) {
            long when = System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("type","notif");
            // CLEAR_TOP reuses an existing MainActivity and drops any activities above it, rather
            // than stacking a new copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String[] messages = context.getResources().getStringArray(R.array.local_notification_messages);
            Random random = new Random();
            // Pick a random message from the array
            int i = random.nextInt(messages.length);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setColor(context.getResources().getColor(R.color.tale_hunt_theme_color))
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(messages[i])
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setWhen(when)
                    .setContentIntent(contentIntent);
            notificationManager.notify(MID, mNotifyBuilder.build());
        }
    }
}
