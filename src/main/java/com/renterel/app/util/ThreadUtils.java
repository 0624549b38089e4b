/*
 * Posts work to the main thread's queue, now or after a delay, or starts a new thread for it.
 * Posted work always runs later, even when posted from the main thread.
 */
package com.renterel.app.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    public static void runOnMainThread(Runnable runnable){
        Handler mainHandler=new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    public static void runOnMainThreadDelayed(long delayMillis,Runnable runnable){
        Handler mainHandler=new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(runnable,delayMillis);
    }

    public static void runInBackground(Runnable runnable){
        Thread thread=new Thread(runnable);
        thread.start();
    }

}
