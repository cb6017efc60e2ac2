/*
 * Plays the alarm for a limited time. Each start first releases whatever an earlier start left:
 * the player, the vibrator and the pending stop. It then loops the chosen sound on the alarm
 * stream, starts a repeating vibration, and posts mStopper to run after the stored alarm duration.
 * mStopper calls stopSelf, and onDestroy then runs the same release, whether the service ends this
 * way or through stop. The Handler posts to the main thread, so all of this shares one thread.
 */
package com.bravovex.stopwatchtimer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.bravovex.stopwatchtimer.utils.Settings;

import java.io.IOException;

/**
 * Rings the time's-up alarm: the stored sound (the default alarm when none is stored, nothing for
 * "silent") and vibration while that is on, until the alarm duration has passed or stop is called.
 */
public class AlarmService extends Service {

    private static final String CLASSNAME = AlarmService.class.getName();

    /**
     * The pattern is 0 ms delay, 1000 ms on, 1000 ms off. vibrate is called with repeat index 0,
     * so the whole pattern loops until cancel.
     */
    private static final long[] VIBRATION_PATTERN = {0L, 1000L, 1000L};

    private final Handler mHandler = new Handler();
    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;

    public static void startToPlay(Context context) {
        context.startService(new Intent(context, AlarmService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AlarmService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releasing first means a second start replaces the first sound instead of playing over
        // it, and leaves only one pending stop.
        release();
        Settings settings = Settings.getInstance(this);

        Uri sound = settings.getAlarmSound();
        if (sound == null) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
        // A stored "silent" sound parses to a Uri whose encoded path is "silent", so no player is
        // created and only the vibration, if enabled, runs.
        if (!"silent".equals(sound.getEncodedPath())) {
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setDataSource(this, sound);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (IOException e) {
                // When the sound cannot be played the error is only logged, and the vibration and
                // the timed stop still go ahead.
                Log.w(CLASSNAME, "Cannot play " + sound, e);
            }
        }

        if (settings.isAlarmVibration()) {
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            mVibrator.vibrate(VIBRATION_PATTERN, 0);
        }

        // The duration is in milliseconds. A stored 30000, for example, runs stopSelf 30 s after
        // this start.
        mHandler.postDelayed(mStopper, settings.getAlarmDuration());
        // If the process is killed the service is not restarted, so an alarm cut short this way
        // does not ring again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void release() {
        mHandler.removeCallbacks(mStopper);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    private final Runnable mStopper = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };
}
