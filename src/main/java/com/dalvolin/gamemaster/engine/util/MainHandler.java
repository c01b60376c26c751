package com.dalvolin.gamemaster.engine.util;

import android.content.Context;
import android.os.Handler;

/**
 * The application context and a Handler on the main thread. Observers are notified through post,
 * so they always run on the main thread; Config and TaskManager, which get no context of their
 * own, take it from here.
 */
public class MainHandler {

    private static Context sContext;
    private static Handler sHandler;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        sHandler = new Handler(context.getMainLooper());
    }

    public static Context getContext() {
        return sContext;
    }

    public static void post(Runnable runnable) {
        sHandler.post(runnable);
    }
}
