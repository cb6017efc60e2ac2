/*
 * Tests the drawer's settings controls inside a running MainActivity. The screen-awake and
 * vibration switches store their values, and the screen flag is applied to the window at once. The
 * duration list stores milliseconds and shows a toast. The sound picker preselects the stored
 * choice and stores a null pick as "silent". The colour list stores the colour, repaints
 * FragmentMain's root view, dismisses its dialog and leaves the drawer closed. pickSound drives
 * one round trip through the ringtone picker.
 */
package com.bravovex.stopwatchtimer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bravovex.stopwatchtimer.MainActivity;
import com.bravovex.stopwatchtimer.MainActivityTest;
import com.bravovex.stopwatchtimer.R;
import com.bravovex.stopwatchtimer.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentNavigationDrawerTest {

    private MainActivity activity;
    private Settings settings;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings = Settings.getInstance(activity);
    }

    @Test
    public void switchesStoreTheirSettings() {
        // Each click toggles the switch. The second click must clear both the setting and the
        // window flag.
        activity.findViewById(R.id.switch_screen_awake).performClick();
        assertTrue(settings.isScreenAwake());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.findViewById(R.id.switch_screen_awake).performClick();
        assertFalse(settings.isScreenAwake());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activity.findViewById(R.id.switch_vibration).performClick();
        assertTrue(settings.isAlarmVibration());
    }

    @Test
    public void durationListStoresMillisecondsAndToasts() {
        activity.findViewById(R.id.text_alarm_duration).performClick();
        // Item 2 stores 120000 ms, and the toast names the same choice in minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(120000L, settings.getAlarmDuration());
        assertEquals("You chose 2 minutes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundPickerStoresTheResultAndSilentAsSilent() {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");

        // With no sound stored yet, the picker preselects the default alarm sound.
        Intent picker = pickSound(sound);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        assertEquals(sound, settings.getAlarmSound());

        // The picker preselects the sound stored by the previous pick. A null pick is then stored
        // as a Uri whose path is "silent".
        assertEquals(sound, pickSound(null).getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        assertEquals("silent", settings.getAlarmSound().getEncodedPath());

        // While "silent" is stored, the picker gets no preselected sound.
        assertNull(pickSound(sound).getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    }

    @Test
    public void colorListStoresTheColorRepaintsTheMainScreenAndTellsTheHost() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer is opened first so that its closing after the pick can be observed.
        drawer.openDrawer(GravityCompat.START);
        MainActivityTest.settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        activity.findViewById(R.id.text_background_color).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        // Settling lets the drawer's closing slide finish before its state is read.
        MainActivityTest.settle(drawer);

        // The expected colour is item 1 of the same array the list was built from.
        int color = activity.getResources().getIntArray(R.array.background_colors_codes)[1];
        assertEquals(color, settings.getBackgroundColor());
        View mainScreen = ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
        assertEquals(color, ((ColorDrawable) mainScreen.getBackground()).getColor());
        assertFalse(dialog.isShowing());
        // The pick leaves the drawer closed, which is what the host's onCommandClicked does.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /**
     * Opens the sound picker, answers it with the given pick, and returns the picker's intent.
     */
    private Intent pickSound(Uri picked) {
        activity.findViewById(R.id.text_alarm_sound).performClick();
        // The picker intent is taken from the record of activities started for a result. The
        // result is then fed back with RESULT_OK and the picked Uri, which may be null.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        return picker;
    }
}
