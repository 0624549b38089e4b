/*
 * Helpers that convert dp to pixels and briefly disable a view against repeated taps.
 */
package com.welrodor.xcommon.utils;

import android.content.Context;
import android.view.View;

public class CommonUtil {

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which
		// gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Disables the view for one second, so a second tap in that time does nothing.
	 */
	public static void lockForOneSec(final View v) {
		v.setEnabled(false);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, 1000);
	}
}
