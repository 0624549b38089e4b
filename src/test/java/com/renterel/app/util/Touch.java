/*
 * Builds finger-touch MotionEvents with one pointer per coordinate pair. An ACTION_DOWN records
 * the shared static downTime, which every later event of the gesture reuses, so each gesture must
 * begin with ACTION_DOWN.
 */
package com.renterel.app.util;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

/** Touch-screen events as fingers send them, for the tests' gestures. */
public class Touch {

    private static long downTime;

    /** A touch event at the given points (x0, y0, x1, y1, ...). */
    public static MotionEvent ev(int action, float... xy) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // Pointer ids run 0, 1, ... in argument order; an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Second pointer (index 1) going down or up. */
    public static int pointer(int action) {
        // Puts pointer index 1 into the action's index bits: ACTION_POINTER_DOWN (5) becomes 5 | 1
        // << 8 = 0x105.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }
}
