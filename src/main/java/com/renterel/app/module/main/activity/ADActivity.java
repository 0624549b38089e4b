/*
 * Shows a splash ad inside the layout's container, then moves on to FaceActivity and finishes
 * itself so the user does not come back here. The ad SDK reports through a listener. A dismissal
 * goes through jumpToFace, which uses the adResumed flag kept by onPause and onResume so that the
 * jump only happens while this activity is in the foreground. A missing ad jumps at once, and back
 * presses are swallowed while the ad is up.
 */
package com.renterel.app.module.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.renterel.app.R;
import com.renterel.app.activity.FaceActivity;
import com.renterel.app.common.AbsBaseActivity;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

public class ADActivity extends AbsBaseActivity {

    /**
     * True while the activity is in the foreground, or set by a dismissal that arrived while
     * paused so that the next onResume completes the jump.
     */
    public boolean adResumed = false;
    ViewGroup container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
    }

    @Override
    protected void initData() {
        // Needs container from initViews to be set before this runs, since the ad is shown into
        // that view.
        new SplashAD(this,
                     container,
                     "YOUR_APP_ID",
                     "YOUR_SPLASH_POS_ID",
                     new SplashADListener() {
            @Override
            public void onADTick(long arg0) {
            }

            @Override
            public void onADPresent() {
            }

            @Override
            public void onADDismissed() {
                jumpToFace();
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onNoAD(int arg0) {
                // With no ad to show the flow goes straight on; finish() only marks the activity
                // to close, so starting the next one afterwards still works.
                Intent intent = new Intent(getHostContext(), FaceActivity.class);
                finish();
                startActivity(intent);
            }
        });

    }

    @Override
    protected void initViews() {
        container = (ViewGroup) findViewById(R.id.container);
    }

    /**
     * Example: the user taps the ad and onPause clears the flag. The ad then dismisses while
     * paused, so this branch sets it true. On return onResume sees true and calls back here, which
     * now launches FaceActivity.
     */
    private void jumpToFace() {
        if (adResumed) {
            Intent intent = new Intent(this, FaceActivity.class);
            startActivity(intent);
            finish();
        } else {
            adResumed = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        adResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adResumed) {
            jumpToFace();
        }
        adResumed = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the back key consumes it, so the splash cannot be left backwards;
        // other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
    }
}
