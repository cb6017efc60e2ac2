/*
 * Robolectric tests of MainActivity. They check that the two fragments are hosted, that the
 * keep-screen-on flag follows the setting, that the home button toggles the drawer, and that the
 * drawer's listener is wired again after a recreation. They also check the banner in the ad
 * container, and that the alarm intent shows the dialog only after the end time, with OK stopping
 * AlarmService. settle is public so FragmentNavigationDrawerTest can finish drawer slides the same
 * way.
 */
package com.bravovex.stopwatchtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bravovex.stopwatchtimer.fragments.FragmentMain;
import com.bravovex.stopwatchtimer.fragments.FragmentNavigationDrawer;
import com.bravovex.stopwatchtimer.services.AlarmService;
import com.bravovex.stopwatchtimer.utils.Settings;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchHostsBothFragmentsKeepsTheScreenAwakeAndTogglesTheDrawer() {
        // The setting must be stored before the activity is built, because onCreate is the only
        // place it is read.
        Settings.getInstance(RuntimeEnvironment.getApplication()).setScreenAwake(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.content_frame) instanceof FragmentMain);
        // The listener being this exact activity shows that onAttachFragment wired it.
        assertSame(activity, ((FragmentNavigationDrawer) fragments.findFragmentById(R.id.navigation_drawer)).getEventListener());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Toggling only starts a slide, which finishes during drawing. Without settling,
        // isDrawerOpen would still report the old state.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // After the recreation the drawer fragment is restored instead of added, so the check
        // below covers onAttachFragment's restored path.
        controller.recreate();
        activity = controller.get();
        fragments = activity.getSupportFragmentManager();
        assertSame(activity, ((FragmentNavigationDrawer) fragments.findFragmentById(R.id.navigation_drawer)).getEventListener());
    }

    @Test
    public void bannerSitsInTheAdContainer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = ((ViewGroup) activity.findViewById(R.id.ad_view_container)).getChildAt(0);
        assertEquals(AdSize.BANNER, ((AdView) banner).getAdSize());
    }

    @Test
    public void showAlarmIntentShowsTimesUpAfterTheEndAndItsButtonStopsTheAlarm() {
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.setAlarmTotalTime(60000L);
        // The end is set 60 s ahead of the shadow clock, so the first launch comes while time is
        // left.
        settings.setAlarmEndTime(ShadowSystem.currentTimeMillis() + 60000L);
        Intent showAlarm = MainActivity.newIntentToStartAndShowAlarm(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, showAlarm).setup();
        // No dialog is shown because the end time is still in the future.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // After 61 s the end time lies 1 s in the past, which passes showAlarmIfAsked's check.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // The activity already exists, so the intent arrives through onNewIntent.
        controller.newIntent(showAlarm);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Time's up!", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is drained so that anything the click posted has run before the stopped
        // service is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Runs the drawer's slide to its end: DrawerLayout moves it while its parent draws it.
     */
    public static void settle(DrawerLayout drawer) {
        // The root view is drawn so that the DrawerLayout's parent draws it, and the canvas is
        // sized to that root.
        View screen = drawer.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Each round advances the main looper by one second and then draws once. Three rounds give
        // the slide several frames to reach its end.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            screen.draw(canvas);
        }
    }
}
