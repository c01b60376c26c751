package com.dalvolin.gamemaster.engine.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its observers when the game comes to the foreground (its first activity started) and when
 * it goes to the background (its last started activity stopped), from the application's activity
 * lifecycle callbacks, on the main thread. init must run before the game's activity starts (e.g.
 * from its onCreate); a start that came earlier is not counted.
 */
public class TaskManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "TaskManager";

    public static TaskManager instance;

    private final List<Observer> mObservers = new CopyOnWriteArrayList<>();
    private int mStartedActivities;

    public static void init() {
        instance = new TaskManager();
        ((Application) MainHandler.getContext()).registerActivityLifecycleCallbacks(instance);
    }

    public void registerObserver(Observer observer) {
        mObservers.add(observer);
    }

    private void notifyForeground(boolean foreground) {
        Log.d(TAG, "game foreground: " + foreground);
        for (Observer observer : mObservers) {
            observer.onGameForeground(foreground);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedActivities++ == 0) {
            notifyForeground(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStartedActivities > 0 && --mStartedActivities == 0) {
            notifyForeground(false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public interface Observer {
        void onGameForeground(boolean foreground);
    }
}
