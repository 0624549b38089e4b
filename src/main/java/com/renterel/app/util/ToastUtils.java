/*
 * Short toast helpers; the one-argument form uses the application context, so it needs no
 * activity.
 */
package com.renterel.app.util;

import android.content.Context;
import android.widget.Toast;

import com.renterel.app.common.AppContext;

public class ToastUtils {

    public static void showToast(String message) {
        showToast(AppContext.appContext, message);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
