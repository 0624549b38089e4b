/*
 * Shared plumbing for the make-moji tests: ioImmediate and idle control when background and
 * main-thread work run, redBluePng writes the half-red, half-blue picture the crop and album tests
 * pick, and popup and popupView reach into the most recent PopupWindow.
 */
package com.renterel.app.module.makemoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Helpers shared by the make-moji tests. */
class MakeMojiTestSupport {

    /** Work sent to the io scheduler runs at once; results still come through the main looper. */
    static void ioImmediate() {
        // The hook answers every io scheduler lookup after it is set, so it must be installed
        // before the activity subscribes; RxJavaHooks.reset in each tearDown removes it.
        RxJavaHooks.setOnIOScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return Schedulers.immediate();
            }
        });
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** A w x h PNG, left half red and right half blue. */
    static File redBluePng(int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Blue fills the whole bitmap, then the clip limits the red fill to the left w / 2
        // columns.
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, w / 2, h);
        canvas.drawColor(Color.RED);
        // The name depends only on the size, so calls with the same size overwrite one file in the
        // cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick" + w + "x" + h + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static View popupView(int id) {
        return popup().getContentView().findViewById(id);
    }
}
