/*
 * Tests MainReceiver's checks through Robolectric's alarm, notification, service and media
 * shadows. startTimer stores a running timer and calls checkToStartOrStopAlarmChecker, which
 * schedules a wake-up alarm at the end. Firing the alarms then yields one of two outcomes. While
 * time is left, there is an ongoing "Timer running" notification and TaskWatcherService is
 * started. At the end, there is a dismissible "Time's up!" notification, MainActivity is opened
 * and AlarmService is started, which then rings for its duration. Clearing the end time cancels
 * everything, and both task removal and boot schedule the alarm again. alarmAt is public so
 * FragmentMainTest can look up alarms.
 */
package com.bravovex.stopwatchtimer.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.bravovex.stopwatchtimer.MainActivity;
import com.bravovex.stopwatchtimer.services.AlarmService;
import com.bravovex.stopwatchtimer.services.TaskWatcherService;
import com.bravovex.stopwatchtimer.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest {

    private Application app;
    private Settings settings;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;
    /**
     * Players are collected in the order they are created, so index 0 is the first one a test
     * makes.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = Settings.getInstance(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The create listener collects every shadow MediaPlayer, so the tests can read a player's
        // data source and state after AlarmService has made it.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
    }

    @Test
    public void checkAtTheEndPostsTimesUpOpensTheAlarmAndRingsForTheDuration() {
        DataSource sound = DataSource.toDataSource("content://media/internal/audio/media/7");
        // Registering media info lets the shadow player prepare this source: 600000 ms long with
        // no preparation delay. Without it, prepare would fail.
        ShadowMediaPlayer.addMediaInfo(sound, new MediaInfo(600000, 0));
        settings.setAlarmSound(Uri.parse("content://media/internal/audio/media/7"));
        settings.setAlarmVibration(true);
        settings.setAlarmDuration(30000L);
        startTimer(60000L);
        // Advancing 61 s puts the clock past the 60 s timer's end.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        alarms.fireAlarm(alarmAt(AlarmManager.RTC_WAKEUP, settings.getAlarmEndTime()));
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Time's up!", shadowOf(notification).getContentTitle());
        // The time's-up notification is not ongoing, so the user can dismiss it.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Robolectric only records the start, so the service is built from the recorded intent and
        // then created and started by hand.
        ServiceController<AlarmService> alarm = Robolectric.buildService(AlarmService.class, startedService(AlarmService.class));
        alarm.create().startCommand(0, 1);
        assertEquals(sound, players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(shadowOf(vibrator()).isVibrating());

        // With a 30000 ms duration the service has not stopped itself after 29 s, and it has after
        // 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(shadowOf(alarm.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(alarm.get()).isStoppedBySelf());
        // Destroying the service releases the player, putting it in END, and cancels the
        // vibration.
        alarm.destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void alarmPlaysTheDefaultWhenNoneIsChosenAndNothingForSilent() {
        DataSource defaultAlarm = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        ShadowMediaPlayer.addMediaInfo(defaultAlarm, new MediaInfo(600000, 0));
        // With no sound stored, the default alarm sound is played. Vibration stays off because it
        // defaults to false.
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        assertEquals(defaultAlarm, players.get(0).getDataSource());
        assertFalse(shadowOf(vibrator()).isVibrating());

        settings.setAlarmSound(Uri.parse("silent"));
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        // For "silent" no second player is created, so the list still holds one.
        assertEquals(1, players.size());
    }

    @Test
    public void checkWithTimeLeftPostsTheRunningNotificationAndKeepsTheWatcher() {
        // Each remaining time is paired with the notification text expected for it.
        long[] timesLeft = {5430000L, 150000L, 60000L};
        String[] texts = {"1 hour 30 minutes left", "3 minutes left", "Less than 1 minute left"};
        for (int i = 0; i < timesLeft.length; i++) {
            startTimer(timesLeft[i]);
            // The RTC check alarm scheduled for the current time is fired by hand.
            alarms.fireAlarm(alarmAt(AlarmManager.RTC, ShadowSystem.currentTimeMillis()));
            shadowOf(Looper.getMainLooper()).idle();

            Notification notification = shadowOf(notifications).getNotification(0);
            assertEquals("Timer running", shadowOf(notification).getContentTitle());
            assertEquals(texts[i], shadowOf(notification).getContentText());
            assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // The watcher is started while the timer runs, and no activity is opened while time is
        // left.
        assertNotNull(startedService(TaskWatcherService.class));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void checkWithNoEndTimeCancelsAllAndStopsTheWatcher() {
        startTimer(120000L);
        // Zeroing the end time after scheduling makes the direct check see no timer.
        settings.setAlarmEndTime(0L);
        new MainReceiver().onReceive(app, new Intent(MainReceiver.ACTION_CHECK_ALARM));

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification(0));
        assertEquals(TaskWatcherService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void taskRemovalAndBootRescheduleTheRunningTimer() {
        long end = startTimerUnscheduled(120000L);
        // onTaskRemoved is called directly on a created service, with no root intent.
        Robolectric.buildService(TaskWatcherService.class).create().get().onTaskRemoved(null);
        assertNotNull(alarmAt(AlarmManager.RTC_WAKEUP, end));

        // Moving the clock on by 1 s gives the second timer a different end, so the earlier alarm
        // cannot satisfy the check.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        end = startTimerUnscheduled(120000L);
        // The boot broadcast reaches the receiver registered for it, and the delivery happens
        // while the looper idles.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarmAt(AlarmManager.RTC_WAKEUP, end));
    }

    private void startTimer(long timeLeft) {
        startTimerUnscheduled(timeLeft);
        MainReceiver.checkToStartOrStopAlarmChecker(app);
    }

    /**
     * This stores start, end and total as a running timer would, without scheduling anything, and
     * returns the end.
     */
    private long startTimerUnscheduled(long timeLeft) {
        long now = ShadowSystem.currentTimeMillis();
        settings.setAlarmTotalTime(timeLeft);
        settings.setAlarmStartTime(now);
        settings.setAlarmEndTime(now + timeLeft);
        return now + timeLeft;
    }

    private ScheduledAlarm alarmAt(int type, long triggerAtTime) {
        return alarmAt(alarms, type, triggerAtTime);
    }

    /**
     * Returns the first scheduled alarm whose type and trigger time both match exactly, or null
     * when none matches.
     */
    public static ScheduledAlarm alarmAt(ShadowAlarmManager alarms, int type, long triggerAtTime) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getType() == type && alarm.getTriggerAtMs() == triggerAtTime) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Returns the first recorded start intent for the given service class, or null when it was
     * never started.
     */
    private Intent startedService(Class<?> service) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
