/*
 * Schedules device alarms that later post status-bar notifications, and cancels them.
 * scheduleLocalNotification turns a category and its time arguments into a wall-clock fire time.
 * It stores the identifier and message as extras of a broadcast intent and gives a PendingIntent
 * for it to AlarmManager, to fire once or to repeat. When the alarm fires,
 * LocalNotificationReceiver reads those extras back and posts a notification whose id is that same
 * identifier. Scheduling and cancelling reach the system services through
 * MainActivity.getInstance(), so that instance must exist when they run.
 */
package jp.galvoza.greenplanet2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LocalNotification {
    // ローカルプッシュのカテゴリ
    private static final int LocalNotificationCategoryTime = 0;
    /**
     * Category codes passed by the caller; code 1, LocalNotificationCategoryLast, is declared near
     * the end of the class. Only the daily, weekly and monthly categories repeat.
     */
    private static final int LocalNotificationCategoryDaily = 2;   // 定例
    private static final int LocalNotificationCategoryWeekly = 3;  // 曜日指定
    private static final int LocalNotificationCategoryMonthly = 4; // 月例

    /**
     * fireSec means something different per category: epoch seconds for the time category, hour of
     * day for daily, Calendar day of week for weekly, day of month for monthly, and a day offset
     * from today for category 1. fireHour is used by weekly, monthly and category 1. Identifier is
     * both the PendingIntent request code and the notification id, so reusing one replaces the
     * earlier alarm. An unknown category schedules nothing.
     */
    public static void scheduleLocalNotification(final int category, final int Identifier, final int fireSec, final int fireHour, final String message) {
        Log.i("Java", "registerLocalNotification: " + category + " / (" + Identifier + ") / " + fireSec + " / " + fireHour + " : " + message);

        // An empty message schedules nothing and leaves any earlier alarm under the same
        // Identifier as it was.
        if (message.length() <= 0) {
            return;
        }

        final long Time = System.currentTimeMillis();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Time);

        // Taken before the switch changes the calendar, so a chosen time at or before this moment
        // can be caught below.
        final long Now = calendar.getTimeInMillis();
        boolean Recurrence = false;
        int Interval = 0;

        switch (category) {
            case LocalNotificationCategoryTime:
                // Widened to long before multiplying, so large epoch seconds do not overflow as
                // int milliseconds.
                calendar.setTimeInMillis(fireSec * 1000L);
                break;
            case LocalNotificationCategoryDaily:
                Recurrence = true;
                Interval = NotificationIntervalDay;
                // Only the time fields change and the date stays today; e.g. fireSec 9 gives today
                // at 09:00:00.
                calendar.set(Calendar.HOUR_OF_DAY, fireSec);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                break;
            case LocalNotificationCategoryWeekly:
                Recurrence = true;
                Interval = NotificationIntervalWeek;
                // Moves to that weekday within the current week, so the result can lie before now
                // and be pushed forward below.
                calendar.set(Calendar.DAY_OF_WEEK, fireSec);
                calendar.set(Calendar.HOUR_OF_DAY, fireHour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                break;
            case LocalNotificationCategoryMonthly:
                Recurrence = true;
                Interval = NotificationIntervalMonth;
                calendar.set(Calendar.DATE, fireSec);
                calendar.set(Calendar.HOUR_OF_DAY, fireHour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                break;
            case LocalNotificationCategoryLast:
                // One-shot: fireSec days after today at fireHour:00:00; e.g. fireSec 3 and
                // fireHour 20 on the 10th gives the 13th at 20:00.
                calendar.add(Calendar.DATE, fireSec);
                calendar.set(Calendar.HOUR_OF_DAY, fireHour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                break;
            default:
                return;
        }

        // Used only by the log line below.
        final SimpleDateFormat Format = new SimpleDateFormat("yyyy'年'MMMM月dd'日('EEEEE')' a hh'時'mm'分'ss'秒'");
        Log.i("Java", "LN: " + Format.format(calendar.getTime()));

        // A repeating category whose time is at or before now moves one step ahead: daily 09:00
        // asked for at 10:30 becomes tomorrow at 09:00, and monthly moves one calendar month. A
        // one-shot time in the past is dropped.
        if (calendar.getTimeInMillis() <= Now) {
            if (Recurrence) {
                switch (Interval) {
                    case NotificationIntervalDay:
                        calendar.add(Calendar.DATE, 1);
                        break;
                    case NotificationIntervalWeek:
                        calendar.add(Calendar.DATE, 7);
                        break;
                    case NotificationIntervalMonth:
                        calendar.add(Calendar.MONTH, 1);
                        break;
                }
            } else {
                return;
            }
        }

        // 通常起動用
        final Intent NormalIntent = new Intent(MainActivity.getInstance().getApplicationContext(), LocalNotificationReceiver.class);
        // The receiver reads both extras back under these same keys.
        NormalIntent.putExtra(LocalNotificationIntentIdentifierKey, Identifier);
        NormalIntent.putExtra(LocalNotificationIntentMessageKey, message);

        // プッシュ通知の定期セット. An earlier PendingIntent under this Identifier takes the new message.
        final PendingIntent NormalPendingIntent = PendingIntent.getBroadcast(MainActivity.getInstance().getApplicationContext(), Identifier, NormalIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final AlarmManager alarmManager = (AlarmManager)MainActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
        if (Recurrence) {
            // The repeat period is Interval days in milliseconds: 1 day is 86,400,000 ms and 7
            // days is 604,800,000 ms. The monthly category repeats every 30 days after its first
            // fire.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), Interval * 1000L * 60 * 60 * 24, NormalPendingIntent);
        } else {
            // RTC_WAKEUP measures against wall-clock time and wakes the device when the alarm
            // fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), NormalPendingIntent);
        }
    }

    /**
     * Each uid must be an Identifier used when scheduling. This intent carries no extras, and
     * PendingIntent matching ignores extras, so it still finds the alarm with the same request
     * code and receiver class.
     */
    public static void cancelAllLocalNotifications(final int[] uids) {// 取り消し処理

        final Intent NormalIntent = new Intent(MainActivity.getInstance().getApplicationContext(), LocalNotificationReceiver.class);
        final AlarmManager alarmManager = (AlarmManager)MainActivity.getInstance().getSystemService(Context.ALARM_SERVICE);

        for (final int uid : uids) {
            final PendingIntent pending = PendingIntent.getBroadcast(MainActivity.getInstance().getApplicationContext(), uid, NormalIntent, PendingIntent.FLAG_IMMUTABLE);

            if(pending != null) {
                // Cancels both the alarm and the PendingIntent itself, so a later getBroadcast
                // with this code builds a new one.
                alarmManager.cancel(pending);
                pending.cancel();
            }
        }

        // タスクバーに登録されている通知を削除
        final NotificationManager notificationManager = (NotificationManager)MainActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app is showing, including ones whose identifiers were
        // not in uids.
        notificationManager.cancelAll();
    }

    // 一定時間後に発行されたメッセージを取得,表示
    public static class LocalNotificationReceiver extends BroadcastReceiver {
        /**
         * Runs when an alarm fires and builds the notification from the extras stored at
         * scheduling time.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i("Java", "LocalNotificationReceiver::onReceive");

            //通知バーに表示するメッセージを取得.
            final String Message = intent.getStringExtra(LocalNotificationIntentMessageKey);
            // The Identifier put in under this key when scheduling; it defaults to 0 when the
            // extra is missing.
            final int Identifier = intent.getIntExtra(LocalNotificationIntentIdentifierKey, 0);

            // 通常起動用
            final PendingIntent ContentIntent = PendingIntent.getActivity(context,0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // A tap opens the app's launch activity through the content intent above. Because
            // every delivery uses request code 0 with FLAG_CANCEL_CURRENT, each delivery replaces
            // the previous launch PendingIntent.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(ContentIntent);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(Message);
            builder.setTicker(Message);

            builder.setSmallIcon(R.mipmap.ic_notification);

            // Uses the default sound, vibration and lights; auto-cancel removes the notification
            // once it is tapped.
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);

            final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the scheduling Identifier means a later alarm with that Identifier
            // replaces the notification on screen instead of adding another.
            notificationManager.notify(Identifier, builder.build());
        }
    }

    /**
     * These values are in days; they pick the catch-up step above and are multiplied into the
     * repeat period.
     */
    private static final int NotificationIntervalDay = 1;      //通知の間隔(日)
    private static final int NotificationIntervalWeek = 7;     //通知の間隔(週)
    private static final int NotificationIntervalMonth = 30;   //通知の間隔(月)

    private static final int LocalNotificationCategoryLast = 1;

    //通知時のmessageを格納する名前
    private static final String LocalNotificationIntentMessageKey = "Message";

    //通知時のIDを格納する名前
    private static final String LocalNotificationIntentIdentifierKey = "Identifier";
}
