/*
 * One Settings object per application context wraps a private SharedPreferences file named after
 * the package. The file holds the timer's state (start, end and total in milliseconds) and the
 * user's alarm and display choices. Getters read the stored value each time and fall back to a
 * default. Setters write with apply and then call every registered listener with the changed key,
 * on the caller's thread. The listener list belongs to the instance, so listeners registered on a
 * replaced instance are no longer called.
 */
package com.bravovex.stopwatchtimer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.bravovex.stopwatchtimer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings and timer state, kept in SharedPreferences. Each setter stores its value and
 * then tells the listeners the key it changed.
 */
public class Settings {

    private static final String KEY_ALARM_TOTAL_TIME = "alarm.total_time";
    private static final String KEY_ALARM_END_TIME = "alarm.end_time";
    private static final String KEY_ALARM_START_TIME = "alarm.start_time";
    private static final String KEY_ALARM_DURATION = "alarm.duration";
    private static final String KEY_ALARM_SOUND = "alarm.sound";
    private static final String KEY_ALARM_VIBRATION = "alarm.vibration";
    private static final String KEY_SCREEN_AWAKE = "ui.screen_awake";
    private static final String KEY_BACKGROUND_COLOR = "ui.background_color";

    /**
     * This is replaced whenever a different application context asks for it; see getInstance.
     */
    private static Settings sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final List<OnSettingsChangeListener> mListeners = new ArrayList<>();

    /**
     * The one instance of the running application.
     */
    public static synchronized Settings getInstance(Context context) {
        Context application = context.getApplicationContext();
        // The instance is rebuilt when a new application context arrives, so a stale context is
        // never kept. Its preferences and listeners start over with the new instance.
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new Settings(application);
        }
        return sInstance;
    }

    private Settings(Context context) {
        mContext = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        mPreferences = context.getSharedPreferences(context.getPackageName() + ".settings", Context.MODE_PRIVATE);
    }

    public long getAlarmTotalTime() {
        // A total of 0 means no time is set.
        return mPreferences.getLong(KEY_ALARM_TOTAL_TIME, 0L);
    }

    public void setAlarmTotalTime(long alarmTotalTime) {
        putLong(KEY_ALARM_TOTAL_TIME, alarmTotalTime);
    }

    public long getAlarmEndTime() {
        // An end time of 0 means no timer is counting down. MainActivity and the tests treat 0 as
        // "no end".
        return mPreferences.getLong(KEY_ALARM_END_TIME, 0L);
    }

    public void setAlarmEndTime(long alarmEndTime) {
        putLong(KEY_ALARM_END_TIME, alarmEndTime);
    }

    public long getAlarmStartTime() {
        return mPreferences.getLong(KEY_ALARM_START_TIME, 0L);
    }

    public void setAlarmStartTime(long alarmStartTime) {
        putLong(KEY_ALARM_START_TIME, alarmStartTime);
    }

    /**
     * Milliseconds; by default the first entry of alarm_durations_in_seconds.
     */
    public long getAlarmDuration() {
        // The resource holds seconds and the result is milliseconds. An entry of 120, for example,
        // gives a default of 120000.
        long defaultDuration = mContext.getResources().getIntArray(R.array.alarm_durations_in_seconds)[0] * 1000L;
        return mPreferences.getLong(KEY_ALARM_DURATION, defaultDuration);
    }

    public void setAlarmDuration(long alarmDuration) {
        putLong(KEY_ALARM_DURATION, alarmDuration);
    }

    /**
     * Null while no sound was chosen.
     */
    public Uri getAlarmSound() {
        String sound = mPreferences.getString(KEY_ALARM_SOUND, null);
        // The stored string is parsed again on each call, so every caller gets its own Uri.
        return sound == null ? null : Uri.parse(sound);
    }

    public void setAlarmSound(Uri alarmSound) {
        // alarmSound must not be null, because its toString is called here.
        mPreferences.edit().putString(KEY_ALARM_SOUND, alarmSound.toString()).apply();
        notifyListeners(KEY_ALARM_SOUND);
    }

    public int getBackgroundColor() {
        // The default is the first entry of background_colors_codes.
        int defaultColor = mContext.getResources().getIntArray(R.array.background_colors_codes)[0];
        return mPreferences.getInt(KEY_BACKGROUND_COLOR, defaultColor);
    }

    public void setBackgroundColor(int backgroundColor) {
        mPreferences.edit().putInt(KEY_BACKGROUND_COLOR, backgroundColor).apply();
        notifyListeners(KEY_BACKGROUND_COLOR);
    }

    public boolean isAlarmVibration() {
        return mPreferences.getBoolean(KEY_ALARM_VIBRATION, false);
    }

    public void setAlarmVibration(boolean alarmVibration) {
        putBoolean(KEY_ALARM_VIBRATION, alarmVibration);
    }

    public boolean isScreenAwake() {
        return mPreferences.getBoolean(KEY_SCREEN_AWAKE, false);
    }

    public void setScreenAwake(boolean screenAwake) {
        putBoolean(KEY_SCREEN_AWAKE, screenAwake);
    }

    public void addOnSettingsChangeListener(OnSettingsChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnSettingsChangeListener(OnSettingsChangeListener listener) {
        mListeners.remove(listener);
    }

    private void putLong(String key, long value) {
        // apply updates the in-memory preferences at once and writes to disk later. A getter
        // called by a listener during notifyListeners therefore already sees the new value.
        mPreferences.edit().putLong(key, value).apply();
        notifyListeners(key);
    }

    private void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
        notifyListeners(key);
    }

    private void notifyListeners(String key) {
        // Listeners are called in the order they were added. A listener must not add or remove
        // listeners during the callback, because the for-each iterator would then throw
        // ConcurrentModificationException.
        for (OnSettingsChangeListener listener : mListeners) {
            listener.onSettingsChanged(this, key);
        }
    }

    public interface OnSettingsChangeListener {
        /**
         * Settings always passes exactly one key here.
         */
        void onSettingsChanged(Settings settings, String... keys);
    }
}
