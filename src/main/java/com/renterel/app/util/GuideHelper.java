/*
 * Shows the localized guide tip as a short toast over the given activity.
 */
package com.renterel.app.util;

import android.app.Activity;

import com.renterel.app.R;

/**
 * The guide on later launches: a short tip on editing the canvas instead of the full overlay.
 */
public class GuideHelper {
    public void show(Activity activity) {
        ToastUtils.showToast(activity, activity.getString(R.string.guide_tip));
    }
}
