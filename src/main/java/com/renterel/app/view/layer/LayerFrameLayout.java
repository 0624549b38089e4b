/*
 * Full-size overlay that hosts one FrameView and shows it over a chosen layer. It waits for its
 * first pre-draw to learn its size, then creates the FrameView anchored at its centre.
 */
package com.renterel.app.view.layer;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class LayerFrameLayout extends FrameLayout {
    public void setOnBtnClickListener(FrameActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Set the listener before the first draw: it is handed to the FrameView only once, when that
     * view is created.
     */
    public interface FrameActionListener {
        void onDeleteClick();
        void onTextClick();
        void onMoveStart();
    }

    private FrameActionListener actionListener;
    private Point center;
    private FrameView frameView;

    public LayerFrameLayout(Context context) {
        super(context);
        setupLayoutListener();
    }

    private void setupLayoutListener() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // INVISIBLE, unlike GONE, still lays the view out, so the pre-draw pass sees its real
        // size.
        setVisibility(INVISIBLE);

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once so the frame is created only one time.
                getViewTreeObserver().removeOnPreDrawListener(this);
                center = new Point(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
                frameView = new FrameView(getContext(), center);
                addView(frameView);
                frameView.setOnBtnClickListener(actionListener);
                return true;
            }
        });
    }

    /**
     * Needs the first pre-draw to have run, since frameView is null until then.
     */
    public void showLayer(LayerView layerView) {
        setVisibility(VISIBLE);
        frameView.updateFromLayer(layerView);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
