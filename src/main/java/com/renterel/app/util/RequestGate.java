/*
 * Holds a shared flag that blocks repeat requests during a cooldown. tryStart returns true while
 * blocked; otherwise it starts the cooldown and returns false, so two quick calls give false, then
 * true.
 */
package com.renterel.app.util;

public class RequestGate {

    public static boolean busy = false;

    public static boolean tryStart(int coolDownTime) {
        if (busy) {
            return true;
        } else {
            startCooldown(coolDownTime);
            return false;
        }
    }

    public static void startCooldown(int coolDownTime) {
        busy = true;
        ThreadUtils.runOnMainThreadDelayed(coolDownTime, new Runnable() {
            @Override
            public void run() {
                busy = false;
            }
        });
    }
}
