/*
 * Turns a touch stream into per-move focus deltas. onTouchEvent rebases lastFocus whenever the
 * pointer set changes, and on each move stores the change in focusDelta before calling the
 * listener, which reads it through getFocusDelta. The same delta object is reused, so a listener
 * must copy it to keep it. Up or cancel clears the focus, so the next gesture starts fresh.
 */
package com.welrodor.xcommon.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports how far the focus (the mean of all pointers) moved since the last move event. A pointer
 * going down or up restarts from the new focus, so the focus does not jump.
 */
public class MoveGestureDetector {

    public static class SimpleOnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }
    }

    private final SimpleOnMoveGestureListener listener;
    private PointF lastFocus;
    private final PointF focusDelta = new PointF();

    public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // On pointer up the lifting pointer is still in the event, so its index is
                // skipped: with fingers at (0,0) and (100,0) and the second lifting, the focus
                // becomes (0,0) rather than (50,0).
                lastFocus = focusOf(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastFocus == null) {
                    // A move with no prior down only sets the starting point and reports nothing.
                    lastFocus = focusOf(event, -1);
                    break;
                }
                PointF focus = focusOf(event, -1);
                focusDelta.set(focus.x - lastFocus.x, focus.y - lastFocus.y);
                lastFocus = focus;
                return listener.onMove(this);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastFocus = null;
                break;
        }
        return true;
    }

    public PointF getFocusDelta() {
        return focusDelta;
    }

    private static PointF focusOf(MotionEvent event, int skipIndex) {
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        return new PointF(x / count, y / count);
    }
}
