// Stand-in for the GDT (Tencent ads) splash ad: there is no ad network here, so the ad tells its
// listener, on the main thread, that it has no ad to show.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class SplashAD {

    /** The code handed to onNoAD: no ad network to fetch from. */
    public static final int ERROR_NO_AD_NETWORK = 1;

    public SplashAD(Activity activity, ViewGroup container, String appId, String posId,
                    final SplashADListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(ERROR_NO_AD_NETWORK);
            }
        });
    }
}
