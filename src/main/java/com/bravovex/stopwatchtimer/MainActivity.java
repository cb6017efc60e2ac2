/*
 * Hosts FragmentMain in the content frame and FragmentNavigationDrawer in the side drawer, and
 * opens or closes that drawer from the action bar's home button. The screen-awake setting is
 * applied to the window when the activity is created. Whenever the drawer fragment is attached,
 * this activity becomes its listener, and it closes the drawers when a drawer command is reported.
 * Both onCreate and onNewIntent pass their intent to showAlarmIfAsked. That method shows the
 * time's-up dialog only after the stored end time has passed, and the dialog's OK button stops
 * AlarmService.
 */
package com.bravovex.stopwatchtimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.WindowManager;

import com.bravovex.stopwatchtimer.fragments.FragmentMain;
import com.bravovex.stopwatchtimer.fragments.FragmentNavigationDrawer;
import com.bravovex.stopwatchtimer.services.AlarmService;
import com.bravovex.stopwatchtimer.utils.Settings;

/**
 * The one screen: FragmentMain with the settings drawer beside it. It also shows the time's-up
 * alarm when started by newIntentToStartAndShowAlarm.
 */
public class MainActivity extends FragmentActivity implements FragmentNavigationDrawer.OnEventListener {

    /**
     * The extra's key is prefixed with the class name so it cannot clash with extras that other
     * components put on the same intent.
     */
    private static final String EXTRA_SHOW_ALARM = MainActivity.class.getName() + ".show_alarm";

    private DrawerLayout mDrawerLayout;

    /**
     * Starts this activity, or brings up the running one, and has it show the alarm when the timer
     * has ended.
     */
    public static Intent newIntentToStartAndShowAlarm(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_SHOW_ALARM, true);
        // With SINGLE_TOP and CLEAR_TOP, a running MainActivity is brought to the front and
        // receives the intent through onNewIntent instead of being created again. Any activities
        // above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The setting is read only here, so the flag is set once per creation of the window.
        if (Settings.getInstance(this).isScreenAwake()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreation the FragmentManager restores both fragments itself, and adding them
        // again would stack duplicates in the two containers.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, FragmentMain.newInstance())
                    .add(R.id.navigation_drawer, new FragmentNavigationDrawer())
                    .commit();
        }

        // This covers a cold start by the alarm intent, where onNewIntent is never called.
        showAlarmIfAsked(getIntent());
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also reached for the drawer fragment restored after a recreation.
        if (fragment instanceof FragmentNavigationDrawer) {
            ((FragmentNavigationDrawer) fragment).setEventListener(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this intent instead of the
        // one the activity was first started with.
        setIntent(intent);
        showAlarmIfAsked(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button toggles the start drawer.
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCommandClicked() {
        // All drawers are closed, not only the start one.
        mDrawerLayout.closeDrawers();
    }

    /**
     * While time is left the intent only brings the screen up.
     */
    private void showAlarmIfAsked(Intent intent) {
        long endTime = Settings.getInstance(this).getAlarmEndTime();
        // The method returns early in three cases: the extra is absent, the end time is 0 (no
        // timer is set), or the end time is still in the future. For example, with the end 60 s
        // ahead the intent only brings the screen up, and 61 s later the same intent shows the
        // dialog.
        if (!intent.getBooleanExtra(EXTRA_SHOW_ALARM, false) || endTime <= 0L
                || endTime > System.currentTimeMillis()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.text_times_up)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlarmService.stop(MainActivity.this);
                    }
                })
                .show();
    }
}
