/*
 * Gives an ImageView pressed feedback: while a clickable instance is touched a colour filter tints
 * its image, and the tint is cleared when the touch ends or is cancelled.
 */
package com.renterel.app.view.common;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TJImageButton extends ImageView {

    public TJImageButton(Context context) {
        super(context);
    }

    public TJImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TJImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TJImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Views that are not clickable get no tint and behave as a plain ImageView.
        if(!isClickable()) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                setColorFilter(0x99000000);
                break;
            // CANCEL is handled with UP so the tint does not stay on when a parent takes over the
            // gesture.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setColorFilter(null);
                break;
            default:
        }
        // Every path still runs the base handling, so click listeners and pressed state work as
        // usual.
        return super.onTouchEvent(event);
    }


}
