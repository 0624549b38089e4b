/*
 * Draws a horizontal colour strip and reports the colour under the finger while it is touched or
 * dragged. onDraw paints the colors array either as equal swatches or as one evenly spaced
 * gradient, and colorAt maps a touch x back to a colour using the same layout, so both depend on
 * useGradient and the array in the same way. Every touch event goes to the listener's
 * onColorChanged, and lifting the finger also fires onPickEnd just before it.
 */
package com.renterel.app.view.common.colorpickview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TJColorPickView extends View {
    public interface ColorPickListener {
        void onPickEnd();
        void onColorChanged(int color);
    }

    private ColorPickListener listener;
    /**
     * Chooses between swatches and a blended gradient for both drawing and picking.
     */
    private boolean useGradient = false;
    private Paint paint = null;
    private int[] colors = new int[] {0xFF000000, 0xFF626262, 0xFFA0A0A0, 0xFFD2D2D2, 0xFFFFFFFF,
            0xFF7D0100, 0xFFE60111, 0xFFEA6200, 0xFFF39900, 0xFFFFF200, 0xFFFFF899, 0xFFB4D565, 0xFF8EC51F,
            0xFF21AE37, 0xFF009A43, 0xFF009F96, 0xFF7DCEF4, 0xFF0069B7, 0xFF01489D, 0xFF1C2188, 0xFF440163,
            0xFF601A87, 0xFF8858A1, 0xFFA98BBC, 0xFFC391BF, 0xFFF19FC2, 0xFFEA6AA2, 0xFFE4017F, 0xFFA4005A,
            0xFF7D0121, 0xFFE5014F, 0xFFEA6A76};

    /**
     * Scratch values written and read only by colorAt in gradient mode.
     */
    private int startColor;
    private int endColor;
    private int mixedRed;
    private int mixedGreen;
    private int mixedBlue;

    public TJColorPickView(Context context) {
        super(context);
        initPaint();
    }

    public TJColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TJColorPickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TJColorPickView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    public void setOnColorPickListener(ColorPickListener listener) {
        this.listener = listener;
    }

    private void initPaint() {
        paint = new Paint();
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(useGradient) {
            // With null positions the stops are spaced evenly across the width; MIRROR only
            // applies beyond the drawn rectangle.
            LinearGradient gradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, colors, null, Shader.TileMode.MIRROR);
            paint.setShader(gradient);
            canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
        }
        else {
            // Each colour gets an equal slice: a 640 px strip with 32 colours gives 20 px
            // swatches.
            float wid = getMeasuredWidth() * 1.f / colors.length;
            for(int i = 0; i < colors.length; i++) {
                paint.setColor(colors[i]);
                canvas.drawRect(i * wid, 0, (i + 1) * wid, getMeasuredHeight(), paint);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from stealing the drag once the finger is down.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                if(listener != null) {
                    listener.onPickEnd();
                }
                break;

        }

        // Runs for every action, so the down, each move and the up all report a colour.
        if(listener != null) {
            listener.onColorChanged(colorAt(event.getX()));
        }
        // Returning true claims the gesture so move and up events keep arriving.
        return true;
    }

    private int colorAt(final float position) {
        // Touches left of the view give v below 0 and right of it v of 1 or more, which clamp to
        // the first and last colour.
        float v = position / getWidth();

        int color;
        if (v <= 0.0) {
            color = colors[0];
        } else if (v >= 1.0f) {
            color = colors[colors.length - 1];
        } else {
            // The gradient splits the width into length-1 spans between stops; the integer part
            // picks the start stop and the fraction the blend. With 32 colors, v = 0.5 gives 15.5:
            // halfway from colors[15] to colors[16]. Without it the width holds length equal
            // swatches, as onDraw draws them, and v picks the one under it.
            float val = v * (colors.length - 1);
            int i = (int) val;
            if(useGradient) {
                val -= i;
                startColor = colors[i];
                endColor = colors[i + 1];

                mixedRed = interpolate(Color.red(startColor), Color.red(endColor), val);
                mixedGreen = interpolate(Color.green(startColor), Color.green(endColor), val);
                mixedBlue = interpolate(Color.blue(startColor), Color.blue(endColor), val);
                color = Color.rgb(mixedRed, mixedGreen, mixedBlue);
            }
            else {
                // Matches onDraw's swatches: on a 640 px strip x = 250 gives v * 32 = 12.5, so
                // colors[12], drawn from 240 to 260 px.
                color = colors[(int) (v * colors.length)];
            }
        }

        return color;
    }

    private int interpolate(final int start, final int end, final float fraction) {
        // Linear blend per channel, rounded: 0 to 200 at 0.25 gives 50, and 200 to 0 at 0.25 gives
        // 150.
        return Math.round((end - start) * fraction) + start;
    }
}
