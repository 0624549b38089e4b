/*
 * Shows a full-width popup window, built from a ViewFactory, at the bottom of the window that
 * holds the anchor view. The showing flag, set after each show and cleared by dismiss or by the
 * window's dismiss listener, blocks a second popup while one is open. A content factory must be
 * set first or showing does nothing, and each show builds a new content view.
 */
package com.renterel.app.view.common.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.renterel.app.R;
import com.renterel.app.util.DensityUtil;

public class PopupHelper {
    private Context context;

    private View anchorView;

    private PopupWindow popupWindow;

    private boolean showing;

    /**
     * Starts as 200 dp and is converted to pixels in the constructor; values given to setHeight
     * are used as pixels unchanged.
     */
    private int height = 200;

    private ViewFactory contentFactory;

    public PopupHelper(Context context, @NonNull View v) {
        this.context = context;
        this.anchorView = v;
        height = DensityUtil.dpToPx(context, height);
    }

    public void setContentFactory(ViewFactory factory) {
        contentFactory = factory;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void show(){
        showPopup(false);
    }

    public void showPopup(boolean focusable) {
        if(showing || contentFactory == null) {
            return;
        }
        FrameLayout frameLayout = new FrameLayout(context);
        View childView = contentFactory.createView(context);
        frameLayout.addView(childView);

        popupWindow = new PopupWindow(frameLayout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                height,
                focusable);

        popupWindow.setOutsideTouchable(true);
        // A background drawable together with outside-touchable lets a touch outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setAnimationStyle(R.style.common_pop_button_anim);

        // Gravity.BOTTOM with zero offsets places the popup at the bottom of the anchor's window;
        // the anchor only supplies that window.
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);

        setDismissListener();

        showing = true;
    }

    public void showWithKeyboard() {
        if(showing || contentFactory == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);


        FrameLayout frameLayout = new FrameLayout(context);
        View childView = contentFactory.createView(context);
        frameLayout.addView(childView);

        popupWindow = new PopupWindow(frameLayout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                height,
                true);

        // The popup is focusable and needs the input method, so the keyboard can work with it and
        // the layout resizes for it.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setAnimationStyle(R.style.common_pop_button_anim);

        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);

        setDismissListener();

        showing = true;
    }

    public void dismiss() {
        // Cleared first so the state resets even when no window exists.
        showing = false;

        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    private void setDismissListener() {
        // Keeps showing accurate when the window closes by an outside touch or the back key rather
        // than through dismiss.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showing = false;
            }
        });
    }
}
