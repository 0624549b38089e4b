/*
 * Checks the launcher entry point end to end: the MAIN/LAUNCHER intent, limited to this package,
 * must resolve to ADActivity, which after the main looper is drained starts FaceActivity and
 * finishes itself; FaceActivity is then built from that same started intent and must show its
 * share button.
 */
package com.renterel.app.module.main.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.renterel.app.activity.FaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ADActivityTest {

    @Test
    public void launcherShowsSplashThenOpensFaceActivity() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(ADActivity.class.getName(), launcher.activityInfo.name);

        // setup() takes the activity through create, start and resume before the looper is
        // drained.
        ADActivity splash = Robolectric.buildActivity(ADActivity.class, launch).setup().get();
        // The splash ad finds no ad and moves on.
        shadowOf(Looper.getMainLooper()).idle();
        // The next started intent is the one ADActivity handed on, reused below to launch
        // FaceActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FaceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // FaceActivity opens with what the splash handed on.
        assertTrue(Robolectric.buildActivity(FaceActivity.class, next).setup().get().findViewById(
                com.renterel.app.R.id.shareBtn).isShown());
    }
}
