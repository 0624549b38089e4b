/*
 * Holds the moji canvas as a FrameLayout whose children are, bottom to top, the background
 * ImageView, the layer views and the selection frame, and handles every touch itself. onTouchEvent
 * uses findLayerAt to pick the topmost layer under a finger. It then drags that layer with one
 * finger, scales and rotates it with two, or scales and rotates it about its centre while
 * handleMoving is set. selectLayer and deselectLayer keep the frame and the LayerListener in step.
 * exportBitmap draws the same children, minus the frame, into a square bitmap.
 */
package com.renterel.app.view.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The make-moji workspace: image and text layers over a background colour or image. One layer at
 * a time is selected and framed (LayerFrameLayout, with delete, text and move buttons); a drag
 * moves it, two fingers or the frame's move button scale and rotate it. Layer offsets are from the
 * workspace's centre.
 */
public class LayerLayout extends FrameLayout {

    public interface LayerListener {
        void onLayerDrag();
        void onLayerDeselect();
        void onLayerSelect();
    }

    public interface OnDoubleTapLayerListener {
        void onDoubleTap(LayerView layerView);
    }

    /**
     * Layers in z order, the last one topmost; findLayerAt walks the list from the end.
     */
    private final List<LayerView> layers = new ArrayList<>();
    private ImageView backgroundView;
    private LayerFrameLayout frameLayout;
    /**
     * Null while nothing is selected; the frame is shown only around this layer.
     */
    private LayerView curLayer;
    private int bgColor = Color.TRANSPARENT;
    private LayerListener layerListener;
    private OnDoubleTapLayerListener doubleTapListener;
    private GestureDetector gestureDetector;

    /** Set by the frame's move button: the gesture scales and rotates about the layer's centre. */
    private boolean handleMoving;
    private boolean dragging;
    /**
     * Pointer position after the previous event, used for one-finger deltas and for the
     * move-button gesture.
     */
    private float lastX;
    private float lastY;
    /**
     * Finger distance and angle of the previous two-finger event, so each move applies only the
     * change since then.
     */
    private float lastSpan;
    private float lastAngle;

    public LayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backgroundView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        frameLayout = new LayerFrameLayout(context);
        frameLayout.setOnBtnClickListener(new LayerFrameLayout.FrameActionListener() {
            @Override
            public void onDeleteClick() {
                removeLayer(curLayer);
            }

            @Override
            public void onTextClick() {
                // Brings the style panel back, as a fresh selection does.
                if (curLayer != null && layerListener != null) {
                    layerListener.onLayerSelect();
                }
            }

            @Override
            public void onMoveStart() {
                handleMoving = true;
            }
        });
        // Added after the background; addLayer inserts each layer just below it, so the frame
        // stays on top.
        addView(frameLayout);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Only a double tap on the already selected layer is reported; other double taps
                // are consumed and ignored.
                if (curLayer != null && findLayerAt(e.getX(), e.getY()) == curLayer && doubleTapListener != null) {
                    doubleTapListener.onDoubleTap(curLayer);
                }
                return true;
            }
        });
    }

    public void setLayerListener(LayerListener listener) {
        this.layerListener = listener;
    }

    public void setOnDoubleTapLayerListener(OnDoubleTapLayerListener listener) {
        this.doubleTapListener = listener;
    }

    public LayerView getCurLayer() {
        return curLayer;
    }

    public boolean isTextLayerSelected() {
        return curLayer instanceof TextLayerView;
    }

    public int getBgColor() {
        return bgColor;
    }

    /**
     * A background colour replaces a background image.
     */
    public void setWorkLayoutBackgroudColor(int color) {
        bgColor = color;
        // Clearing the image lets the view's background colour show through the full-size
        // ImageView.
        backgroundView.setImageBitmap(null);
        setBackgroundColor(color);
    }

    public void setWorkLayoutBackgroud(Bitmap bitmap) {
        backgroundView.setImageBitmap(bitmap);
    }

    /**
     * A new text layer, sized to its text, centred and selected.
     */
    public void addTextLayer(String text) {
        TextLayerView layer = new TextLayerView(getContext());
        layer.setText(text);
        Point size = layer.measureText();
        addLayer(layer, size.x, size.y);
    }

    /**
     * A new image layer, half the workspace wide, centred and selected. A null bitmap adds none.
     */
    public void addImageLayer(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        ImageLayerView layer = new ImageLayerView(getContext());
        layer.setImageBitmap(bitmap);
        // getWidth() is 0 before the first layout, which gives a zero-size image layer.
        int width = getWidth() / 2;
        // Multiplies before dividing to keep the aspect ratio in integers: a 1080 px workspace and
        // a 400 x 300 bitmap give 540 x 405.
        addLayer(layer, width, width * bitmap.getHeight() / bitmap.getWidth());
    }

    private void addLayer(LayerView layer, int width, int height) {
        layer.place(getWidth(), getHeight(), width, height, new Point(0, 0));
        // Inserted at the frame's index, which puts it above every earlier layer and under the
        // frame.
        addView(layer, indexOfChild(frameLayout));
        layers.add(layer);
        selectLayer(layer);
    }

    /**
     * Fits the selected text layer to its text again, after the text changed.
     */
    public void refreshCurLayer() {
        // Precondition: a text layer is selected; any other layer throws ClassCastException, and
        // no selection throws NullPointerException.
        Point size = ((TextLayerView) curLayer).measureText();
        ViewGroup.LayoutParams lp = curLayer.getLayerLayoutParams();
        lp.width = size.x;
        lp.height = size.y;
        curLayer.setLayerLayoutParams(lp);
        // Sets the unchanged offset again, so the layer is repositioned for its new size around
        // the same centre.
        curLayer.setOffsetPoint(curLayer.getOffsetPoint());
        frameLayout.showLayer(curLayer);
    }

    private void selectLayer(LayerView layer) {
        curLayer = layer;
        frameLayout.showLayer(layer);
        if (layerListener != null) {
            layerListener.onLayerSelect();
        }
    }

    private void deselectLayer() {
        // Returning here stops onLayerDeselect from firing again when nothing was selected.
        if (curLayer == null) {
            return;
        }
        curLayer = null;
        frameLayout.hide();
        if (layerListener != null) {
            layerListener.onLayerDeselect();
        }
    }

    private void removeLayer(LayerView layer) {
        removeView(layer);
        layers.remove(layer);
        // Clears the selection whether or not the removed layer was the selected one.
        deselectLayer();
    }

    /**
     * The topmost layer under the point, taking each layer's rotation into account.
     */
    private LayerView findLayerAt(float x, float y) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            LayerView layer = layers.get(i);
            // Rotates the point by the layer's negative rotation about the layer's centre, into
            // the unrotated box. For a 200 x 100 layer at the centre turned 90 degrees, a tap 80
            // px below gives localX 80 and localY 0. That is inside the box, though without the
            // rotation it would miss.
            double angle = Math.toRadians(-layer.getRotation());
            float dx = x - (getWidth() / 2 + layer.getOffsetPoint().x);
            float dy = y - (getHeight() / 2 + layer.getOffsetPoint().y);
            double localX = dx * Math.cos(angle) - dy * Math.sin(angle);
            double localY = dx * Math.sin(angle) + dy * Math.cos(angle);
            if (Math.abs(localX) <= layer.getLayerWidth() / 2f && Math.abs(localY) <= layer.getLayerHeight() / 2f) {
                return layer;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fed every event first, so double taps are seen whatever the switch below does.
        gestureDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // While the move button is in charge, a new finger does not pick another layer.
                if (!handleMoving) {
                    LayerView hit = findLayerAt(x, y);
                    if (hit == null) {
                        deselectLayer();
                    } else if (hit != curLayer) {
                        selectLayer(hit);
                    }
                    // A drag can start only on a layer; after a down on empty space, later moves
                    // do nothing.
                    dragging = hit != null;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Baseline for the first two-finger move, so that move causes no jump.
                lastSpan = span(event);
                lastAngle = angle(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (curLayer == null) {
                    break;
                }
                if (handleMoving) {
                    float cx = getWidth() / 2 + curLayer.getOffsetPoint().x;
                    float cy = getHeight() / 2 + curLayer.getOffsetPoint().y;
                    // Scales by the ratio of the finger's distance from the layer centre now and
                    // before: 100 px then 150 px gives 1.5.
                    float lastDistance = (float) Math.hypot(lastX - cx, lastY - cy);
                    // Skips scaling when the last point was on the centre, which would divide by
                    // zero.
                    if (lastDistance > 0) {
                        curLayer.scale((float) Math.hypot(x - cx, y - cy) / lastDistance);
                    }
                    // Turns by the change in the finger's angle around the centre; crossing the
                    // 180-degree line adds or removes a full turn, which looks the same.
                    curLayer.setRotation(curLayer.getRotation() + (float) Math.toDegrees(
                            Math.atan2(y - cy, x - cx) - Math.atan2(lastY - cy, lastX - cx)));
                } else if (event.getPointerCount() > 1) {
                    float span = span(event);
                    float angle = angle(event);
                    // A zero span, before any POINTER_DOWN or with both fingers on one spot, would
                    // divide by zero.
                    if (lastSpan > 0) {
                        curLayer.scale(span / lastSpan);
                    }
                    curLayer.setRotation(curLayer.getRotation() + angle - lastAngle);
                    lastSpan = span;
                    lastAngle = angle;
                } else if (dragging) {
                    moveCurLayer(x - lastX, y - lastY);
                } else {
                    break;
                }
                frameLayout.showLayer(curLayer);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen carries on the drag from where it is.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                x = event.getX(index);
                y = event.getY(index);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleMoving = false;
                dragging = false;
                break;
        }
        // Recorded after every event, down and pointer up included, so the next move measures from
        // the right point.
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * Moves the selected layer, keeping its centre inside the workspace.
     */
    private void moveCurLayer(float dx, float dy) {
        Point offset = curLayer.getOffsetPoint();
        // Clamps the centre to half the size on either side: in a 1080 px workspace, an offset of
        // 530 moved by 30 becomes 540, not 560.
        offset.x = Math.max(-getWidth() / 2, Math.min(getWidth() / 2, Math.round(offset.x + dx)));
        offset.y = Math.max(-getHeight() / 2, Math.min(getHeight() / 2, Math.round(offset.y + dy)));
        curLayer.setOffsetPoint(offset);
        if (layerListener != null) {
            // Fires only for one-finger drags, not for scaling or rotating.
            layerListener.onLayerDrag();
        }
    }

    private static float span(MotionEvent event) {
        // Uses pointers 0 and 1 only; any further finger is ignored.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    /**
     * The background and layers, without the selection frame, as a size x size bitmap.
     */
    public Bitmap exportBitmap(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Maps the workspace onto the square, so a workspace that is not square is stretched: 1080
        // x 900 into 240 gives factors 0.222 and 0.267.
        canvas.scale(size * 1f / getWidth(), size * 1f / getHeight());
        int frameVisibility = frameLayout.getVisibility();
        frameLayout.setVisibility(INVISIBLE);
        draw(canvas);
        // Restores the frame's earlier visibility; draw() runs synchronously, so the frame never
        // reaches the bitmap.
        frameLayout.setVisibility(frameVisibility);
        return bitmap;
    }
}
