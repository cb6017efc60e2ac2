/*
 * Tests FragmentMain through the views of a real MainActivity. The stopwatch counts, pauses,
 * survives a recreation and resets. The hour, minute and second controls wrap within a day and
 * repeat while held. The timer stores its start, end and total in Settings, schedules a wake-up
 * alarm at the end, and clears both on pause and reset. shown joins the three time fields as "HH
 * MM SS", and label reads the start/pause button.
 */
package com.bravovex.stopwatchtimer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.bravovex.stopwatchtimer.MainActivity;
import com.bravovex.stopwatchtimer.R;
import com.bravovex.stopwatchtimer.receivers.MainReceiverTest;
import com.bravovex.stopwatchtimer.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FragmentMainTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void stopwatchStartsPausesResumesSurvivesRecreationAndResets() {
        // No frame moves the clock on, so the first tick comes in the same millisecond as the press.
        ShadowChoreographer.setPaused(true);
        click(R.id.button_start_pause);
        assertEquals("Pause", label());
        assertFalse(activity.findViewById(R.id.image_sec_up).isEnabled());
        // The first tick is run while frames are paused, so it starts from the press time. Frames
        // are then resumed.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ShadowChoreographer.setPaused(false);
        // In stopwatch mode the first two fields read minutes and seconds. 75500 ms is 1 min 15.5
        // s, which shows as "01 15"; the third field is left out of the check.
        advance(75500);
        assertEquals("01 15", shown().substring(0, 5));

        click(R.id.button_start_pause);
        assertEquals("Resume", label());
        // These 10 s pass while the stopwatch is paused and must not be counted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));

        // The paused state and the elapsed time survive the recreation.
        controller.recreate();
        activity = controller.get();
        assertEquals("Resume", label());
        click(R.id.button_start_pause);
        assertEquals("Pause", label());
        advance(1000);
        // 75.5 s plus 1 s is 76.5 s, shown as "01 16". This proves the 10 s pause was not counted.
        assertEquals("01 16", shown().substring(0, 5));

        click(R.id.button_reset);
        assertEquals("Start", label());
        assertEquals("00 00 00", shown());
        assertTrue(activity.findViewById(R.id.image_sec_up).isEnabled());
    }

    @Test
    public void timeControlsStepWrapWithinADayAndRepeatWhileHeld() {
        // From 00 00 00, one second down wraps to 23 59 59.
        click(R.id.image_sec_down);
        assertEquals("23 59 59", shown());
        // One hour up from 23 wraps to 00, leaving the minutes and seconds alone.
        click(R.id.image_hour_up);
        assertEquals("00 59 59", shown());
        click(R.id.image_minute_down);
        assertEquals("00 58 59", shown());

        Button minuteUp = (Button) activity.findViewById(R.id.image_minute_up);
        // A long click starts the repeat. Each of the three 50 ms idles gives one more minute, and
        // 58 plus 3 carries into the hour, giving 01 01 59.
        minuteUp.performLongClick();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("01 01 59", shown());
        // Releasing the finger stops the repeat, so a further second changes nothing.
        minuteUp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01 01 59", shown());
    }

    @Test
    public void timerStartsCountsDownPausesResumesAndResets() {
        Settings settings = Settings.getInstance(activity);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        click(R.id.image_hour_up);

        click(R.id.button_start_pause);
        long end = settings.getAlarmEndTime();
        // Starting stores the end as start plus the set hour, 3600000 ms, and keeps the hour as
        // the total.
        assertEquals(settings.getAlarmStartTime() + 3600000L, end);
        assertEquals(3600000L, settings.getAlarmTotalTime());
        // The alarm is an RTC_WAKEUP alarm at exactly the end time.
        assertNotNull(MainReceiverTest.alarmAt(shadowOf(alarmManager), AlarmManager.RTC_WAKEUP, end));
        assertFalse(activity.findViewById(R.id.image_hour_up).isEnabled());
        assertEquals("Pause", label());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // 1.5 s into the hour, 3598.5 s are left, and this shows as 00 59 58.
        assertEquals("00 59 58", shown());

        // A second activity reads the running state from Settings and shows the same running
        // controls.
        MainActivity another = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Pause", ((TextView) another.findViewById(R.id.button_start_pause)).getText().toString());
        assertFalse(another.findViewById(R.id.image_hour_up).isEnabled());

        click(R.id.button_start_pause);
        assertEquals("Resume", label());
        // Pausing stores the time still left as the new total, clears the end to 0 and cancels
        // every scheduled alarm.
        assertEquals(end - ShadowSystem.currentTimeMillis(), settings.getAlarmTotalTime());
        assertEquals(0L, settings.getAlarmEndTime());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        long left = settings.getAlarmTotalTime();
        click(R.id.button_start_pause);
        // Resuming sets the end to the new start plus the time that was left.
        assertEquals(settings.getAlarmStartTime() + left, settings.getAlarmEndTime());

        click(R.id.button_reset);
        assertEquals("Start", label());
        assertEquals("00 00 00", shown());
        assertEquals(0L, settings.getAlarmTotalTime());
        assertEquals(0L, settings.getAlarmEndTime());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertTrue(activity.findViewById(R.id.image_hour_up).isEnabled());

        // Two seconds are set. Three seconds of idling run the timer past its end, so it shows 00
        // 00 00.
        click(R.id.image_sec_up);
        click(R.id.image_sec_up);
        click(R.id.button_start_pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00 00 00", shown());
        // The press after the end starts the timer again, and 500 ms later it reads 00 00 01.
        click(R.id.button_start_pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("00 00 01", shown());
    }

    /**
     * Lets the running stopwatch's ticker draw once, after the given milliseconds. Its ticker
     * re-posts itself at once, so the looper is stepped rather than idled: one step for the tick
     * and one for a frame that the last drawing asked for.
     */
    private void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.button_start_pause)).getText().toString();
    }

    /**
     * The fields are joined with single spaces, so a reset timer reads "00 00 00".
     */
    private String shown() {
        return text(R.id.text_hours) + " " + text(R.id.text_minutes) + " " + text(R.id.text_seconds);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
