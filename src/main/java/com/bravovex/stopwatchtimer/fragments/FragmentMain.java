/*
 * Runs a countdown timer and a stopwatch on one screen, sharing three two-digit text fields. The
 * timer length is set with six step controls: a tap moves it one step, and holding a control
 * repeats the step every 50 ms. The timer's total, start and end times are kept in the shared
 * Settings, while the stopwatch mode, start time and banked time go into the saved instance state.
 * After each state change, checkToStartOrStopTicker chooses which Ticker runs and whether the step
 * controls are enabled. The fragment also hosts a banner ad and an interstitial ad.
 */
package com.bravovex.stopwatchtimer.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravovex.stopwatchtimer.R;
import com.bravovex.stopwatchtimer.receivers.MainReceiver;
import com.bravovex.stopwatchtimer.utils.Ads;
import com.bravovex.stopwatchtimer.utils.Settings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class FragmentMain extends Fragment {
    /**
     * Bundle keys under which saveStopwatchState writes the three stopwatch fields and from which
     * restoreStopwatchState reads them back.
     */
    private static final String STOPWATCH_EXTRA_MODE = "STOPWATCH_MODE";
    private static final String STOPWATCH_EXTRA_START_TIME = "STOPWATCH_START_TIME";
    private static final String STOPWATCH_EXTRA_SWAP_BUFF = "STOPWATCH_SWAP_BUFF";

    /**
     * Stopwatch modes. NONE means idle, and the timer then owns the start/pause button.
     */
    private static final int STOPWATCH_MODE_NONE = 0;
    private static final int STOPWATCH_MODE_RUNNING = 1;
    private static final int STOPWATCH_MODE_PAUSED = 2;
    private final Handler mHandler = new Handler();
    private Button mButtonStartPause;
    private Button mButtonReset;
    private int stopwatchMode;
    /**
     * Wall-clock time in ms when the current running stretch began. Each resume sets it again.
     */
    private long stopwatchStartTime;
    /**
     * Elapsed ms banked from earlier running stretches. Pausing adds the stretch that just ended,
     * so the total elapsed time is this value plus (now minus the start time).
     */
    private long stopwatchSwapBuff;
    /**
     * Timer length in ms as edited on screen. Start, pause and reset copy it to or from Settings.
     */
    private long mAlarmTotalTime = 0;

    private TextView mTextHours;
    private TextView mTextMinutes;
    private TextView mTextSeconds;
    private Settings mSettings;
    private Ticker mTicker;
    /**
     * Step controls for the timer length. Each one gets the same click, long-click and touch
     * listeners, and updateTimeFrame tells them apart by view id.
     */
    private static final int[] TIME_CONTROL_IDS = {
            R.id.image_hour_down,
            R.id.image_hour_up,
            R.id.image_minute_down,
            R.id.image_minute_up,
            R.id.image_sec_down,
            R.id.image_sec_up,
    };
    private AdView mAdView;
    private ViewGroup mAdViewContainer;
    private InterstitialAd mInterstitialAd;

    /**
     * Attaches an empty argument Bundle. The fragment reads no arguments.
     */
    public static FragmentMain newInstance() {
        Bundle args = new Bundle();
        FragmentMain result = new FragmentMain();
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds the views and wires the listeners. Click gives one step, long click starts
        // repeating, and touch up or cancel ends the repeat.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        mTextHours = (TextView) rootView.findViewById(R.id.text_hours);
        mTextMinutes = (TextView) rootView.findViewById(R.id.text_minutes);
        mTextSeconds = (TextView) rootView.findViewById(R.id.text_seconds);

        mButtonStartPause = (Button) rootView.findViewById(R.id.button_start_pause);
        mButtonReset = (Button) rootView.findViewById(R.id.button_reset);

        for (int id : TIME_CONTROL_IDS) {
            View timeControl = rootView.findViewById(id);
            timeControl.setOnClickListener(mTimeControlsOnClickListener);
            timeControl.setOnLongClickListener(mTimeControlsOnLongClickListener);
            timeControl.setOnTouchListener(mTimeControlsOnTouchListener);
        }

        mButtonReset.setOnClickListener(mButtonResetOnClickListener);
        mButtonStartPause.setOnClickListener(mButtonStartPauseOnClickListener);
        restoreStopwatchState(savedInstanceState);

        return rootView;
    }

    /**
     * Bundle getters return 0 for missing keys, so a bundle saved without these keys also restores
     * an idle stopwatch with zero times.
     */
    private void restoreStopwatchState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            stopwatchMode = STOPWATCH_MODE_NONE;
            stopwatchStartTime = 0L;
            stopwatchSwapBuff = 0L;
        } else {
            stopwatchMode = savedInstanceState.getInt(STOPWATCH_EXTRA_MODE);
            stopwatchStartTime = savedInstanceState.getLong(STOPWATCH_EXTRA_START_TIME);
            stopwatchSwapBuff = savedInstanceState.getLong(STOPWATCH_EXTRA_SWAP_BUFF);
        }
    }

    private void saveStopwatchState(Bundle outState) {
        outState.putInt(STOPWATCH_EXTRA_MODE, stopwatchMode);
        outState.putLong(STOPWATCH_EXTRA_START_TIME, stopwatchStartTime);
        outState.putLong(STOPWATCH_EXTRA_SWAP_BUFF, stopwatchSwapBuff);
    }

    private boolean isStopwatchActive() {
        return stopwatchMode != STOPWATCH_MODE_NONE;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The settings listener registered here is removed in onDestroy, so that Settings stops
        // calling back into this fragment.
        mSettings = Settings.getInstance(getActivity());
        mSettings.addOnSettingsChangeListener(mSettingsOnSettingsChangeListener);

        mAlarmTotalTime = mSettings.getAlarmTotalTime();

        // Restores the stopwatch fields again here, after the same call in onCreateView, before
        // the button label is chosen from them below.
        restoreStopwatchState(savedInstanceState);
        getView().setBackgroundColor(mSettings.getBackgroundColor());
        displayTimeFrame();

        // With the stopwatch idle and a timer total set, a stored end time means the timer is
        // counting, so the button offers pause. Without an end time it offers resume. A restored
        // stopwatch offers pause while running and resume while paused.
        if (!isStopwatchActive() && mAlarmTotalTime > 0) {
            if (mSettings.getAlarmEndTime() > 0L) {
                mButtonStartPause.setText(R.string.pause);
            } else {
                mButtonStartPause.setText(R.string.resume);
            }
        } else if (stopwatchMode == STOPWATCH_MODE_RUNNING) {
            mButtonStartPause.setText(R.string.pause);
        } else if (stopwatchMode == STOPWATCH_MODE_PAUSED) {
            mButtonStartPause.setText(R.string.resume);
        } else {
            mButtonStartPause.setText(R.string.start);
        }

        // Ads are built only when the ad helper reports support. Otherwise mAdView and
        // mInterstitialAd stay null, and every later ad call checks for null first.
        if (Ads.AdMob.isSupported()) {
            AdRequest adRequest = Ads.AdMob.newAdRequest();

            mAdView = new AdView(getActivity());
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

            mAdViewContainer = (ViewGroup) getView().findViewById(R.id.ad_view_container);
            mAdViewContainer.addView(mAdView);
            mAdView.loadAd(adRequest);

            mInterstitialAd = new InterstitialAd(getActivity());
            mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            mInterstitialAd.loadAd(adRequest);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Adds the stopwatch fields to the bundle that onCreateView and onActivityCreated read
        // back after re-creation.
        saveStopwatchState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts whichever ticker matches the current state, since the display is updated only
        // while a Ticker loop runs.
        checkToStartOrStopTicker(isStopwatchActive());
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops any pending tick messages so that no updates reach views after the fragment is
        // destroyed.
        if (mTicker != null) {
            mTicker.stop();
        }
        mSettings.removeOnSettingsChangeListener(mSettingsOnSettingsChangeListener);

        if (mAdView != null) {
            mAdView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Moves the stopwatch between modes. With reset set, a paused or running stopwatch goes back
     * to idle, and an idle one is left alone. Without reset, idle starts only when no timer length
     * is set, paused resumes, and running pauses. For example, running from t=1000 and pausing at
     * t=4000 banks 3000 ms. Resuming at t=9000 then shows 3000 plus the time since 9000.
     */
    private void toggleStopwatch(boolean reset) {
        switch (stopwatchMode) {
            case STOPWATCH_MODE_NONE:
                if (!reset) {
                    if (mAlarmTotalTime == 0L) {
                        stopwatchMode = STOPWATCH_MODE_RUNNING;
                        stopwatchStartTime = System.currentTimeMillis();
                        stopwatchSwapBuff = 0L;

                        mButtonStartPause.setText(R.string.pause);
                    } else {
                        // With a timer length set, an idle stopwatch is not started. State stays
                        // idle, so the caller goes on to handle the timer.
                        resetStopwatch();
                    }
                }
                break;
            case STOPWATCH_MODE_PAUSED:
                if (reset) {
                    resetStopwatch();
                } else {
                    stopwatchMode = STOPWATCH_MODE_RUNNING;
                    stopwatchStartTime = System.currentTimeMillis();
                    mButtonStartPause.setText(R.string.pause);
                }
                break;
            case STOPWATCH_MODE_RUNNING:
                if (reset) {
                    resetStopwatch();
                } else {
                    stopwatchMode = STOPWATCH_MODE_PAUSED;
                    stopwatchSwapBuff += System.currentTimeMillis() - stopwatchStartTime;
                    mButtonStartPause.setText(R.string.resume);
                }
                break;
        }
    }

    private void resetStopwatch() {
        stopwatchMode = STOPWATCH_MODE_NONE;
        stopwatchStartTime = 0L;
        stopwatchSwapBuff = 0L;
        mButtonStartPause.setText(R.string.start);
    }

    /**
     * Chooses the ticker from the stored state. A paused stopwatch stops the ticker, and a running
     * one makes sure a stopwatch-mode ticker is running. Otherwise a stored timer end time starts
     * or updates the ticker, and with none the ticker is dropped. It reads the end time and total
     * from Settings rather than from the fields, so callers must save to Settings first.
     */
    private void checkToStartOrStopTicker(boolean stopwatchActive) {
        long alarmEndTime = mSettings.getAlarmEndTime();
        long alarmTotalTime = mSettings.getAlarmTotalTime();

        if (stopwatchActive) {
            if (stopwatchMode == STOPWATCH_MODE_PAUSED) {
                if (mTicker != null) {
                    mTicker.stop();
                    mTicker = null;
                }
            } else {
                if (mTicker == null) {
                    mTicker = new Ticker(stopwatchStartTime, Ticker.MSG_UPDATE_STOPWATCH);
                } else if (mTicker.getMode() != Ticker.MSG_UPDATE_STOPWATCH) {
                    mTicker.stop();
                    mTicker = new Ticker(stopwatchStartTime, Ticker.MSG_UPDATE_STOPWATCH);
                }
                mTicker.start();
            }
        } else if (alarmEndTime > 0L) {
            if (mTicker == null) {
                mTicker = new Ticker(alarmEndTime, Ticker.MSG_UPDATE_TIMER);
                mTicker.start();
            } else {
                // A rerun after the timer ran out brings a new end time.
                mTicker.endTime = alarmEndTime;
                mTicker.start();
            }
        } else if (mTicker != null) {
            mTicker.stop();
            mTicker = null;
        }

        View contentView = getView();

        if (contentView != null) {
            for (int id : TIME_CONTROL_IDS) {
                // The step controls stay usable only while no timer length is stored and the
                // stopwatch is idle, so neither can be edited while in use.
                contentView.findViewById(id).setEnabled(alarmTotalTime == 0L && !isStopwatchActive());
            }
        }
    }

    /**
     * Changes the timer length by one hour, one minute or one second, depending on which control
     * was pressed. Unknown ids leave it unchanged.
     */
    private void updateTimeFrame(int timeControlId) {
        switch (timeControlId) {
            case R.id.image_hour_up:
                mAlarmTotalTime += 60000 * 60;
                break;
            case R.id.image_hour_down:
                mAlarmTotalTime -= 60000 * 60;
                break;
            case R.id.image_minute_up:
                mAlarmTotalTime += 60000;
                break;
            case R.id.image_minute_down:
                mAlarmTotalTime -= 60000;
                break;
            case R.id.image_sec_up:
                mAlarmTotalTime += 1000;
                break;
            case R.id.image_sec_down:
                mAlarmTotalTime -= 1000;
                break;
        }

        // Wrap around within a single day
        if (mAlarmTotalTime < 0) {
            mAlarmTotalTime += 86400000L;
        } else if (mAlarmTotalTime >= 86400000L) {
            mAlarmTotalTime -= 86400000L;
        }
    }

    /**
     * Splits the timer length into fields by integer division, with each unit taken off before the
     * next. For example, 3723000 ms shows 01, 02 and 03.
     */
    private void displayTimeFrame() {
        long timeFrame = mAlarmTotalTime;

        int hours = (int) (timeFrame / (60 * 60 * 1000));

        mTextHours.setText(String.format("%02d", hours));
        timeFrame -= hours * 60L * 60 * 1000;

        int minutes = (int) (timeFrame / (60 * 1000));

        mTextMinutes.setText(String.format("%02d", minutes));
        timeFrame -= minutes * 60 * 1000;

        int seconds = (int) (timeFrame / 1000);

        mTextSeconds.setText(String.format("%02d", seconds));
    }

    public void displayInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Reacts only to a change of the background color key. A null view means the layout is gone,
     * so there is nothing to recolor.
     */
    private final Settings.OnSettingsChangeListener mSettingsOnSettingsChangeListener = new Settings.OnSettingsChangeListener() {
        @Override
        public void onSettingsChanged(Settings settings, String... keys) {
            for (String key : keys) {
                if ("ui.background_color".equals(key)) {
                    View rootView = getView();

                    if (rootView != null) {
                        rootView.setBackgroundColor(mSettings.getBackgroundColor());
                    }

                    break;
                }
            }
        }
    };
    private final View.OnClickListener mTimeControlsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateTimeFrame(v.getId());
            displayTimeFrame();
        }
    };
    /**
     * Id of the step control being held, or 0 for none. mTimeUpdater repeats only while this is
     * above 0, and the touch listener clears it on release.
     */
    private int mTimeControlIdBeingPressed = 0;
    private final View.OnLongClickListener mTimeControlsOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            mTimeControlIdBeingPressed = v.getId();
            // Starts the repeat loop. Each run reschedules itself after PERIOD until the held id
            // is cleared.
            mHandler.post(mTimeUpdater);

            // Handled, so releasing the control adds no extra click step.
            return true;
        }
    };
    private final Runnable mTimeUpdater = new Runnable() {
        private static final long PERIOD = 50L;

        @Override
        public void run() {
            int timeControlId = mTimeControlIdBeingPressed;

            if (timeControlId > 0) {
                updateTimeFrame(timeControlId);
                displayTimeFrame();

                mHandler.postDelayed(this, PERIOD);
            }
        }
    };
    private final View.OnTouchListener mTimeControlsOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false, so the click and long-click listeners still see the same touch
            // events.
            if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                mTimeControlIdBeingPressed = 0;
            }

            return false;
        }
    };
    private final View.OnClickListener mButtonStartPauseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the stopwatch first. If it is still idle afterwards, the press belongs to
            // the timer.
            toggleStopwatch(false);
            if (!isStopwatchActive()) {
                long alarmEndTime = mSettings.getAlarmEndTime();

                // An end time still in the future means the timer is counting, so the press pauses
                // it. For example, a 90000 ms timer started at t and paused at t+30000 keeps about
                // 60000 ms as its new total, and its stored start and end times are cleared.
                if (alarmEndTime > System.currentTimeMillis()) {
                    // Pause
                    mAlarmTotalTime = alarmEndTime - System.currentTimeMillis();
                    mSettings.setAlarmTotalTime(mAlarmTotalTime);
                    mSettings.setAlarmEndTime(0L);
                    mSettings.setAlarmStartTime(0L);

                    mButtonStartPause.setText(R.string.resume);
                } else {
                    // A zero length has nothing to count down, so the press does nothing.
                    if (mAlarmTotalTime <= 0) {
                        return;
                    }

                    mSettings.setAlarmStartTime(System.currentTimeMillis());
                    // The end time is the stored start time plus the length, which the timer
                    // Ticker counts down to.
                    mSettings.setAlarmEndTime(mSettings.getAlarmStartTime() + mAlarmTotalTime);
                    mSettings.setAlarmTotalTime(mAlarmTotalTime);
                    mButtonStartPause.setText(R.string.pause);
                }

                checkToStartOrStopTicker(false);
                // Tells the receiver class to start or stop its alarm check to match the Settings
                // just written.
                MainReceiver.checkToStartOrStopAlarmChecker(getActivity());

                // Posted to run after the current click handling finishes, and shown only if the
                // interstitial has loaded.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        displayInterstitial();
                    }
                });
            } else {
                checkToStartOrStopTicker(true);
            }
        }
    };
    /**
     * Clears the timer length and stops the alarm check, then resets a paused or running
     * stopwatch. The ticker choice then follows the stored timer end time and the stopwatch mode.
     */
    private final View.OnClickListener mButtonResetOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mAlarmTotalTime = 0L;
            MainReceiver.stopAlarmChecker(getActivity());
            toggleStopwatch(true);
            checkToStartOrStopTicker(isStopwatchActive());
            displayTimeFrame();
            mButtonStartPause.setText(R.string.start);
        }
    };

    /**
     * Drives the display through repeating Handler messages on the thread that built it, which is
     * the UI thread, since it is built from fragment callbacks. In timer mode it counts down to
     * endTime. In stopwatch mode it reads the fragment's stopwatch fields directly, so it is not
     * given their values.
     */
    private class Ticker {
        private static final int MSG_UPDATE_TIMER = 0;
        private static final int MSG_UPDATE_STOPWATCH = 1;

        private static final long TIMER_UPDATE_PERIOD = 200L;

        private long endTime;
        private int mode;

        public Ticker(long endTime, int mode) {
            this.endTime = endTime;
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }

        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_TIMER: {
                        // Remaining time is clamped at 0, so a passed end time shows 00:00:00 and
                        // the loop ends on that tick instead of rescheduling.
                        long timeFrame = Math.max(0, endTime - System.currentTimeMillis());

                        int hours = (int) (timeFrame / (60 * 60 * 1000));

                        mTextHours.setText(String.format("%02d", hours));
                        timeFrame -= hours * 60L * 60 * 1000;

                        int minutes = (int) (timeFrame / (60 * 1000));

                        mTextMinutes.setText(String.format("%02d", minutes));
                        timeFrame -= minutes * 60 * 1000;

                        int seconds = (int) (timeFrame / 1000);

                        mTextSeconds.setText(String.format("%02d", seconds));

                        if (hours <= 0 && minutes <= 0 && seconds <= 0) {
                            handler.removeMessages(MSG_UPDATE_TIMER);
                        } else {
                            handler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, TIMER_UPDATE_PERIOD);
                        }

                        break;
                    }
                    case MSG_UPDATE_STOPWATCH: {
                        // For example, 3000 banked plus 72430 ms running makes 75430 ms, which
                        // shows as 01, 15 and 43, meaning one minute, 15 seconds and 43
                        // hundredths.
                        long timeFrame = stopwatchSwapBuff + (System.currentTimeMillis() - stopwatchStartTime);

                        int seconds = ((int) (timeFrame / 1000));
                        int minutes = seconds / 60;

                        // Stopwatch shows minutes, seconds and hundredths in the three fields
                        mTextHours.setText(String.format("%02d", minutes));
                        mTextMinutes.setText(String.format("%02d", seconds % 60));
                        mTextSeconds.setText(String.format("%02d", ((int) (timeFrame % 1000)) / 10));

                        if (timeFrame >= 0) {
                            // Re-posted with no delay while elapsed time is not negative, so the
                            // stopwatch redraws on every pass of the main looper until stop()
                            // removes the message.
                            handler.sendEmptyMessage(MSG_UPDATE_STOPWATCH);
                        } else {
                            handler.removeMessages(MSG_UPDATE_STOPWATCH);
                        }

                        break;
                    }
                }
            }
        };

        /**
         * Sends a message only when none of this mode is pending, so repeated start calls do not
         * create a second loop.
         */
        public void start() {
            if (!handler.hasMessages(mode)) {
                handler.sendEmptyMessage(mode);
            }
        }

        /**
         * Removes both message kinds, whatever the mode, and clears endTime.
         */
        public void stop() {
            handler.removeMessages(MSG_UPDATE_TIMER);
            handler.removeMessages(MSG_UPDATE_STOPWATCH);
            endTime = 0L;
        }
    }

}
