/*
 * Adds setup hooks and a touch blocker to activities. Setting a layout by resource id inflates it
 * and then runs initViews followed by initData. showTouchBlocker lays a view over the content area
 * that consumes every touch and sets a flag that also makes back presses do nothing.
 * hideTouchBlocker removes that view and clears the flag.
 */
package com.renterel.app.common;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class AbsBaseActivity extends BaseActivity {
    private boolean blocking;
    private View blockerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after inflation so subclasses can find their views here. Only this resource-id
        // overload calls the hooks.
        initViews();
        initData();
    }

    protected abstract void initViews();

    protected abstract void initData();

    protected void showTouchBlocker() {
        blocking = true;

        FrameLayout rootLayout = (FrameLayout) findViewById(android.R.id.content);
        blockerView = new View(getHostContext());
        blockerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(blockerView);

        blockerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so views beneath the blocker receive no
                // touches.
                return true;
            }
        });
    }

    protected void hideTouchBlocker() {
        blocking = false;
        if (blockerView != null) {
            FrameLayout rootLayout = (FrameLayout) findViewById(android.R.id.content);
            rootLayout.removeView(blockerView);
            blockerView = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (!blocking) {
            super.onBackPressed();
        }
    }
}
