/*
 * Hosts a stack of LayerView children and turns touches into selection, dragging, rotating and
 * pinch-scaling of the selected layer. Every touch, whether it reaches a layer's touch listener or
 * the layout itself, goes through handleLayerTouch. With one pointer, events feed a
 * GestureDetector whose listener drags the active layer or clears the selection on a tap off the
 * layers. With two or more pointers, the active layer is rotated and scaled instead.
 * dispatchTouchEvent records the last touch position before any child sees the event, and
 * ACTION_UP or ACTION_CANCEL resets the per-gesture fields. Locked layers can be selected, showing
 * only a border, but are never moved, rotated or scaled.
 */
package com.renterel.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.renterel.app.util.RequestGate;

import java.util.ArrayList;
import java.util.List;

public class FaceLayout extends FrameLayout {

    /**
     * Layers in the order added; a layer's index from addLayer is its position here, and
     * selectLayer looks layers up by that index.
     */
    private List<LayerView> layerViews = new ArrayList<>();
    /**
     * Index of the selected layer, or -1 when none is selected.
     */
    private int activeIndex = -1;
    private int pointerMode = -1;
    private GestureDetector gestureDetector;
    private float lastAngle;
    private float lastDistance;
    /**
     * Set once a multi-pointer gesture acts on an unlocked layer, so the gesture's end can call
     * onRotationEnd once.
     */
    private boolean rotating;
    /**
     * False from the moment a second pointer appears until the gesture ends, which keeps
     * single-pointer events after a pinch from driving a drag.
     */
    private boolean singleTouch = true;
    private LayerSelectionListener layerListener;
    /**
     * Offset of the active layer when the drag began; onScroll adds the finger's travel to this.
     */
    int startOffsetX;
    int startOffsetY;
    int startTouchX;
    int startTouchY;
    /**
     * Position of the latest event in this layout's coordinates, set in dispatchTouchEvent;
     * deltaX/deltaY hold the previous position minus this one.
     */
    int lastTouchX;
    int lastTouchY;
    int deltaX;
    int deltaY;
    /**
     * Whether the current gesture started on an unlocked layer; a tap with this false clears the
     * selection.
     */
    boolean touchingLayer = false;
    boolean moved = false;
    /**
     * First unlocked layer touched in the current gesture; kept until the gesture ends so later
     * events don't reassign it.
     */
    LayerView touchedView;
    private LayerView activeView;
    //outter layout
    private int viewWidth , viewHeight ;


    /**
     * Returns the live list, not a copy; changes made through it bypass addLayer's index and
     * listener setup.
     */
    public List<LayerView> getLayerViews(){
        return layerViews;

    }

    public void setLayerListener(LayerSelectionListener listener) {
        this.layerListener = listener;
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new FaceGestureListener());
        ViewTreeObserver vto = getViewTreeObserver();
        // The measured size is captured on the first pre-draw only, since the listener removes
        // itself; until then viewWidth and viewHeight stay 0, and onScroll clamps drags to offset
        // 0.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                viewWidth = getMeasuredWidth();
                viewHeight = getMeasuredHeight();
                return true;
            }
        });

    }

    public FaceLayout(Context context) {
        super(context);
        init(context);
    }

    public FaceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FaceLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FaceLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    /**
     * Called from each layer's touch listener, where view is the layer, and from this layout's
     * onTouchEvent, where view is this layout.
     */
    private void handleLayerTouch(View view, MotionEvent event) {

        // The active unlocked layer's change listener hears down, move and up, but up is reported
        // only if a move came in between.
        if (activeView != null) {
            boolean hasActiveUnlocked = hasActiveUnlocked();
            if (activeView.getOnLayerChangeListener() != null & hasActiveUnlocked) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        activeView.getOnLayerChangeListener().onTouchDown();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moved = true;
                        activeView.getOnLayerChangeListener().onTouchMove();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (moved) {
                            activeView.getOnLayerChangeListener().onTouchUp();
                        }
                        moved = false;
                        break;
                }
            }
        }

        // With one pointer, angle and distance are zeroed so the next pinch starts from fresh
        // readings instead of jumping from the last one.
        if (event.getPointerCount() == 1) {
            lastDistance = 0;
            lastAngle = 0;
            if (singleTouch) {
                // Only the first event of a gesture decides touchingLayer; a locked layer or the
                // bare layout counts as not touching a layer.
                if (touchedView == null) {
                    if (view instanceof LayerView) {
                        LayerView v = (LayerView) view;
                        if (v.getStatus() == LayerView.LayerStatus.LOCK) {
                            touchingLayer = false;
                        } else {
                            touchingLayer = true;
                            touchedView = (LayerView) view;
                        }
                    } else {
                        touchingLayer = false;
                    }
                }
                gestureDetector.onTouchEvent(event);
            }

        } else {
            // Single-pointer handling stays off from here until the gesture ends.
            singleTouch = false;
            handleMultiTouch(event);
        }

        // ACTION_UP arrives only when the last pointer lifts, ACTION_CANCEL when a parent takes the
        // gesture; all per-gesture state is reset here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchedView = null;
                singleTouch = true;
                lastAngle = 0;
                lastDistance = 0;
                // onRotationEnd fires only if a multi-pointer gesture acted on an unlocked layer.
                if (rotating) {
                    rotating = false;
                    if (hasActiveUnlocked()) {
                        activeView.onRotationEnd();
                    }
                }
                lastTouchX = 0;
                lastTouchY = 0;
                deltaX = 0;
                deltaY = 0;
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Always consumes, so the layout receives the rest of any gesture that reaches it.
        handleLayerTouch(this, e);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before children see the event, so lastTouchX/lastTouchY are current when the
        // gesture listener reads them.
        int currentX = (int) ev.getX();
        int currentY = (int) ev.getY();
        deltaX = lastTouchX - currentX;
        deltaY = lastTouchY - currentY;
        lastTouchX = currentX;
        lastTouchY = currentY;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With more than one pointer the layout takes the gesture from the child layer, so pinches
        // are handled here even when they start on a layer.
        if (ev.getPointerCount() > 1) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    private boolean hasActiveUnlocked() {
        return activeView != null && activeView.getStatus() != LayerView.LayerStatus.LOCK;
    }

    /**
     * Angle and span come from the vector between pointers 0 and 1, multiplied by this layout's
     * own scale factors.
     */
    private void handleMultiTouch(MotionEvent event) {
        if (hasActiveUnlocked() && pointerMode != 2) {
            rotating = true;
            // rotate and scale by the first two pointers
            {
                double currentX = (event.getX(0) - event.getX(1)) * getScaleX();
                double currentY = (event.getY(0) - event.getY(1)) * getScaleY();
                float degree = (float) Math.toDegrees(Math.atan2(currentY, currentX));
                // A zero lastAngle marks the first multi-pointer event, which only records
                // readings. Steps of 10 degrees or more are ignored; going from 30 to 35 degrees
                // rotates the layer by 5.
                if (lastAngle != 0) {
                    float delta = degree - lastAngle;
                    if (delta < 10) {
                        activeView.setRotation(activeView.getRotation() + delta);
                    }

                }
                lastAngle = degree;
                float distance = (float) Math.sqrt(currentX * currentX + currentY * currentY);
                // The scale factor is the ratio of successive spans: pointers moving from 100 px
                // to 120 px apart pass 1.2 to applyScale.
                if (lastDistance != 0) {
                    float scale = distance / lastDistance;
                    activeView.applyScale(scale);
                }
                lastDistance = distance;


            }
        }
    }

    /**
     * index must be a valid position in layerViews, or get throws. A different previously active
     * layer is deselected: an unlocked one goes to NONE, a locked one only loses its border. The
     * new one gets FRAME, or only a border when locked, so a locked layer's status is never
     * changed here.
     */
    public void selectLayer(int index) {
        if (activeView != null & layerViews.get(index) != activeView) {
            if (activeView.getStatus() != LayerView.LayerStatus.LOCK) {
                activeView.setStatus(LayerView.LayerStatus.NONE);
            }else {
                activeView.clearBorder();
            }
        }
        activeView = layerViews.get(index);
        if (activeView.getStatus()!=LayerView.LayerStatus.LOCK) {
            activeView.setStatus(LayerView.LayerStatus.FRAME);
        }else {
            activeView.showBorder();
        }
        this.activeIndex = index;

        if (layerListener != null) {
            layerListener.onLayerSelected();
        }

    }

    public void clearSelection() {
        // The deselection and the listener call run only when RequestGate.tryStart(100) returns
        // false; the listener is then told even if nothing was selected.
        if (!RequestGate.tryStart(100)) {
            if (activeView != null) {
                if (activeView.getStatus() != LayerView.LayerStatus.LOCK) {
                    activeView.setStatus(LayerView.LayerStatus.NONE);
                }else {
                    activeView.clearBorder();
                }
                activeIndex = -1;
                activeView = null;
            }
            if (layerListener != null) {
                layerListener.onLayerCleared();
            }
        }
    }


    /**
     * The touch listener returns false so the layer's own onTouchEvent still runs and feeds its
     * tap detector, whose single tap selects the layer by its index.
     */
    public void addLayer(LayerView v) {
        //handleLayerTouch(v,event) must be invoked always suppose handling group touch gesture.
        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                handleLayerTouch(view, event);
                return false;
            }
        });
        v.setOnSingleTapListener(new LayerView.SingleTapListener() {
            @Override
            public void onSingleTap(int index) {
                selectLayer(index);
            }
        });
        addView(v, layerViews.size());
        // The index is the list size before the add, so it matches the layer's place in
        // layerViews.
        v.setIndex(layerViews.size());
        layerViews.add(v);
        // A new layer starts centered on its origin point. setOffsetPoint positions it at once, so
        // setOriginPoint must already have been called.
        Point p = new Point(0, 0);
        v.setOffsetPoint(p);
    }

    @Override
    public void removeAllViews() {
        // layerViews is cleared too, so layers added afterwards get indices starting again at 0.
        super.removeAllViews();
        layerViews.clear();
    }

    public interface LayerSelectionListener {

        void onLayerSelected();

        void onLayerCleared();
    }

    /**
     * Gesture callbacks for single-pointer events; they read and write FaceLayout's touch fields.
     */
    class FaceGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // The drag start is recorded only for an unlocked active layer; the start touch comes
            // from dispatchTouchEvent's last position.
            if (hasActiveUnlocked()) {
                startOffsetX = activeView.getOffsetPoint().x;
                startOffsetY = activeView.getOffsetPoint().y;
            }
            startTouchX = lastTouchX;
            startTouchY = lastTouchY;

            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (pointerMode == -1 | pointerMode == 0) {


                int offsetX = lastTouchX;
                int offsetY = lastTouchY;

            }
            // e1 is the gesture's down event, so the offset is the start offset plus the total raw
            // finger travel, not a sum of steps. Start 50 and a finger moving from raw x 300 to
            // 340 gives 50 - (300 - 340) = 90. The result is clamped to half the layout's size
            // each way, e.g. -540 to 540 for a 1080 px width. The layer's own Point is changed in
            // place before being reapplied.
            if (hasActiveUnlocked()) {
                Point offset = activeView.getOffsetPoint();
                offset.x = (int) (startOffsetX - (e1.getRawX() - e2.getRawX()));
                offset.y = (int) (startOffsetY - (e1.getRawY() - e2.getRawY()));
                if (offset.x < -viewWidth / 2) {
                    offset.x = -viewWidth / 2;
                }
                if (offset.x > viewWidth / 2) {
                    offset.x = viewWidth / 2;
                }
                if (offset.y < -viewHeight / 2) {
                    offset.y = -viewHeight / 2;
                }
                if (offset.y > viewHeight / 2) {
                    offset.y = viewHeight / 2;
                }
                activeView.setOffsetPoint(offset);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap whose gesture did not begin on an unlocked layer clears the selection.
            if (!touchingLayer) {
                clearSelection();
            }
            return super.onSingleTapUp(e);
        }

    }

}
