/*
 * Shows three kinds of UI for callers: a cancel/confirm alert, a blocking spinner dialog, and a
 * bottom popup that offers delete, re-edit and cancel for a face. Callers pass Action callbacks,
 * which the click handlers run on the main thread. The wait dialog and the popup are returned so
 * the caller can dismiss them.
 */
package com.renterel.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.renterel.app.R;

public class DialogUtils {

    /**
     * A single-method callback that lets click handlers run caller code.
     */
    public interface Action {
        void run();
    }

    public static void showConfirmDialog(Context context, String message, Action action) {
        // Cancel has no listener and only closes the dialog; confirm runs action, which is
        // captured here and must be non-null.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(context.getString(R.string.text_cancel), null)
                .setPositiveButton(context.getString(R.string.text_confirm), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                });
        builder.show();
    }

    public static ProgressDialog showWaitDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(context.getString(R.string.dialog_msg_wait));
        // The dialog cannot be dismissed by back or by outside taps, so the caller must dismiss
        // the returned dialog.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static PopupWindow showFaceEditPopup(Activity activity, final Action deleteAction, final Action reEditAction) {
        // Inflated without a parent; the PopupWindow supplies the full-width, wrap-content size.
        View popupLayout = LayoutInflater.from(activity).inflate(R.layout.popup_face_edit_or_delete, null);
        final PopupWindow popup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupLayout.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popupLayout.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs before dismissal, so it still sees the popup showing.
                deleteAction.run();
                popup.dismiss();
            }
        });
        popupLayout.findViewById(R.id.tv_re_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reEditAction.run();
                popup.dismiss();
            }
        });

        popup.setSoftInputMode(16);
        // Being focusable and outside-touchable, together with the background set below, lets
        // outside taps or back dismiss the popup.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.common_pop_button_anim);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // Anchored at the bottom of the view R.id.activity_face, so the calling activity's layout
        // must contain that view.
        popup.showAtLocation((View) activity.findViewById(R.id.activity_face) , Gravity.BOTTOM, 0, 0);
        return popup;
    }

}
