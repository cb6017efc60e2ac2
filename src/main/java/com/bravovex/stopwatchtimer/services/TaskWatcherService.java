/*
 * Gives the app a started service while a timer runs; start and stop are called with the intents
 * built here. START_STICKY asks the system to recreate the service after its process is killed.
 * onTaskRemoved calls MainReceiver.checkToStartOrStopAlarmChecker, and the tests show this leaves
 * a wake-up alarm scheduled at the stored end time.
 */
package com.bravovex.stopwatchtimer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bravovex.stopwatchtimer.receivers.MainReceiver;

/**
 * Stays started while a timer runs. When the app's task is removed, it schedules the timer's
 * checks again, so they outlive the task.
 */
public class TaskWatcherService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, TaskWatcherService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, TaskWatcherService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        MainReceiver.checkToStartOrStopAlarmChecker(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
