package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Stand-in for handmark's PullToRefresh library (not served): a layout around one refreshable
 * view that calls its OnRefreshListener when the view, scrolled to its end, is pulled up past
 * twice the touch slop (Mode.PULL_FROM_END).
 * onRefreshComplete ends the refresh; while refreshing, touches are kept from the view unless
 * scrolling while refreshing is enabled.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Only PULL_FROM_END exists here, unlike handmark's Mode, which also has DISABLED,
     * PULL_FROM_START, BOTH and MANUAL_REFRESH_ONLY. mode also starts null here, so nothing
     * refreshes until setMode is called, whereas the library defaults to PULL_FROM_START.
     */
    public enum Mode {
        PULL_FROM_END
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private Mode mode;
    private OnRefreshListener<T> listener;
    private boolean refreshing;
    /**
     * This starts enabled here, unlike the library, where scrolling while refreshing stays off
     * until it is enabled.
     */
    private boolean scrollingWhileRefreshing = true;
    private boolean dragging;
    private float downY;
    private final int touchSlop;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public void setScrollingWhileRefreshingEnabled(boolean enabled) {
        scrollingWhileRefreshing = enabled;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    /** How far the touch has been pulled up, when the mode allows it and the view is at its end. */
    private float pulled(float y) {
        return mode == Mode.PULL_FROM_END && isReadyForPullEnd() ? downY - y : 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing && !scrollingWhileRefreshing)
            return true;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pulled(event.getY()) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing && !scrollingWhileRefreshing)
            return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_UP:
                if (!refreshing && pulled(event.getY()) > 2 * touchSlop) {
                    refreshing = true;
                    if (listener != null)
                        listener.onRefresh(this);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
