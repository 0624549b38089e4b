/*
 * Runs a full app start against a local StubServer. The app's server and weibo URLs are pointed at
 * the stub in Prefs, then each activity the previous one starts is built and settled in turn until
 * none follows. The last activity's decor view is drawn to a bitmap and written as a PNG under
 * target/start. The server stops in finally even if a step throws.
 */
package com.renterel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renterel.app.data.source.remote.ServiceFactory;
import com.renterel.app.util.Prefs;
import com.renterel.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command (not part of the test suite): starts the replacement server, boots
 * the app and its launcher activity under Robolectric, follows the activities it starts, then
 * prints the one it reaches and saves a PNG of its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The URLs go in before any activity is built, since the first screen may make
            // requests as soon as it is set up.
            Prefs.putPref(app, ServiceFactory.PREF_SERVER_URL, server.url());
            Prefs.putPref(app, ServiceFactory.PREF_WEIBO_URL, server.weiboUrl());

            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            while (intent != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                activity = Robolectric.buildActivity(type, intent).setup().get();
                settle(app);
                // Only activities started while settling are followed; the loop ends at the first
                // activity that starts no other, and that one is captured.
                intent = shadowOf(app).getNextStartedActivity();
            }

            View screen = activity.getWindow().getDecorView();
            // Width and height come from the laid-out decor view on the configured 360x640dp xhdpi
            // screen.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start/screen.png").getAbsoluteFile();
            png.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Reached activity: " + activity.getClass().getName());
            System.out.println("Screen saved to: " + png);
        } finally {
            server.stop();
        }
    }

    /**
     * Lets the main looper (its clock too) and the app's background work run for a while, and
     * starts the services the app asks for, as the host does.
     */
    @SuppressWarnings("unchecked")
    private static void settle(Application app) throws Exception {
        // Thirty rounds of 100 ms of looper time plus 100 ms of real sleep give background threads
        // about three seconds to post their results back.
        for (int i = 0; i < 30; i++) {
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                // Services are created and sent a start command here because Robolectric only
                // records startService calls.
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }
}
