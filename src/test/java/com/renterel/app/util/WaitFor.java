/*
 * Polls the condition. Each failing pass sleeps 10 ms of real time for background threads, then
 * runs 20 ms of the main looper's queue. It fails once 15 wall-clock seconds have passed.
 */
package com.renterel.app.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the main looper, letting background threads work, until the condition holds (15 s at most). */
public class WaitFor {

    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
