/*
 * Robolectric tests of localNotificationSchedule and localNotificationCancelAll. Each notification
 * is scheduled as an alarm whose PendingIntent request code equals the notification identifier, so
 * alarms are found by that code. Category 0 takes an absolute time in epoch seconds; categories 1
 * to 4 take calendar fields and are checked for time windows, repeat intervals and a due time on
 * the hour. Firing the alarms through ShadowAlarmManager posts the notifications, and cancelling
 * by identifier removes both the alarms and the notifications.
 */
package jp.galvoza.greenplanet2;

import static jp.galvoza.greenplanet2.MainActivityTest.idle;
import static jp.galvoza.greenplanet2.MainActivityTest.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * One day in milliseconds, the unit for the due windows and repeat intervals.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Finds the scheduled alarm whose PendingIntent request code equals the identifier, or returns
     * null when none was set or it was cancelled.
     */
    private static ScheduledAlarm alarm(final MainActivity activity, final int identifier) {
        for (final ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == identifier) {
                return alarm;
            }
        }
        return null;
    }

    /** Checks that the alarm is due within the period after now, at that field's value, on the hour, repeating at the interval. */
    private static Calendar assertDue(final ScheduledAlarm alarm, final long now, final long period, final long interval,
                                      final int field, final int value) {
        // The lower bound is strict, so a due time already passed in the current period has to be
        // moved forward into the next one.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + period);
        assertEquals(interval, alarm.interval);
        final Calendar due = Calendar.getInstance();
        due.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(value, due.get(field));
        assertEquals(0, due.get(Calendar.MINUTE));
        assertEquals(0, due.get(Calendar.SECOND));
        // The due Calendar is returned so that callers can check the hour as well.
        return due;
    }

    @Test
    public void scheduleSetsAnAlarmForEachCategory() {
        final MainActivity activity = startGame();
        final long now = ShadowSystem.currentTimeMillis();
        final Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        // The hour before the current one, wrapping at midnight: at 9:xx this is 8 and at 0:xx it
        // is (0 + 23) % 24 = 23, so the daily alarm has to roll over to the next day.
        final int pastHour = (today.get(Calendar.HOUR_OF_DAY) + 23) % 24;

        // Arguments are the category, the identifier, two values and the message; in category 0
        // the first value is epoch seconds an hour ahead.
        activity.localNotificationSchedule(0, 1, (int) (now / 1000) + 3600, 0, "in an hour");
        // A time already past sets no alarm, and neither does an empty message in the next call.
        activity.localNotificationSchedule(0, 2, (int) (now / 1000) - 3600, 0, "an hour ago");
        activity.localNotificationSchedule(0, 3, (int) (now / 1000) + 3600, 0, "");
        // Category 2 takes the hour, category 3 the weekday and hour, category 4 the day of the
        // month and hour, and category 1 the number of days ahead and the hour.
        activity.localNotificationSchedule(2, 4, pastHour, 0, "daily");
        activity.localNotificationSchedule(3, 5, Calendar.MONDAY, 20, "weekly");
        activity.localNotificationSchedule(4, 6, 1, 9, "monthly");
        activity.localNotificationSchedule(1, 7, 2, 9, "in two days");

        // The time keeps only whole seconds: now / 1000 drops the milliseconds before 3600 is
        // added and the sum is scaled back by 1000.
        assertEquals((now / 1000 + 3600) * 1000, alarm(activity, 1).triggerAtTime);
        assertEquals(0, alarm(activity, 1).interval);
        assertNull(alarm(activity, 2));
        assertNull(alarm(activity, 3));
        assertDue(alarm(activity, 4), now, DAY, DAY, Calendar.HOUR_OF_DAY, pastHour);
        assertEquals(20, assertDue(alarm(activity, 5), now, 7 * DAY, 7 * DAY, Calendar.DAY_OF_WEEK, Calendar.MONDAY).get(Calendar.HOUR_OF_DAY));
        // The monthly alarm repeats every 30 days, not every calendar month, and its first due
        // time falls within 31 days.
        assertEquals(9, assertDue(alarm(activity, 6), now, 31 * DAY, 30 * DAY, Calendar.DATE, 1).get(Calendar.HOUR_OF_DAY));
        today.add(Calendar.DATE, 2);
        // Two days ahead falls within three days, does not repeat, and lands on the date of today
        // plus two.
        assertDue(alarm(activity, 7), now, 3 * DAY, 0, Calendar.DATE, today.get(Calendar.DATE));
    }

    @Test
    public void alarmsPostEachNotificationUnderItsIdentifierAndCancelAllClearsEverything() {
        final MainActivity activity = startGame();
        final int now = (int) (ShadowSystem.currentTimeMillis() / 1000);
        activity.localNotificationSchedule(0, 21, now + 120, 0, "Come back!");
        activity.localNotificationSchedule(0, 22, now + 300, 0, "Gift waits");
        // Scheduling identifier 22 again replaces the earlier alarm, so the posted notification
        // carries the newer message.
        activity.localNotificationSchedule(0, 22, now + 300, 0, "Daily gift waits");
        final ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarm(activity, 21));
        alarms.fireAlarm(alarm(activity, 22));
        idle();
        final NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        // Two notifications, not three, because the repeated identifier kept only one entry.
        assertEquals(2, shadowOf(notificationManager).size());
        final Notification notification = shadowOf(notificationManager).getNotification(21);
        assertEquals("GreenPlanet2", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_notification, notification.getSmallIcon().getResId());
        assertEquals("Daily gift waits", shadowOf(notificationManager).getNotification(22).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The identifiers are passed in; both their alarms and their posted notifications are
        // removed.
        activity.localNotificationCancelAll(new int[] { 21, 22 });
        assertNull(alarm(activity, 21));
        assertNull(alarm(activity, 22));
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
