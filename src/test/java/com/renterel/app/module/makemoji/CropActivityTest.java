/*
 * Opens CropActivity on a 400 x 200 PNG whose left half is red and right half blue, lets it load,
 * and samples colours in the 720 x 720 result after no gesture, a one-finger drag or a two-finger
 * pinch. The io scheduler is made immediate before the activity is built so the load finishes
 * inside setUp, and done() turns the returned Info back into a bitmap through TJBitmap.
 */
package com.renterel.app.module.makemoji;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;

import com.renterel.app.R;
import com.renterel.app.module.makemoji.activity.CropActivity;
import com.welrodor.xcommon.tjbitmap.Info;
import com.welrodor.xcommon.tjbitmap.TJBitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rx.plugins.RxJavaHooks;

import static com.renterel.app.util.Touch.ev;
import static com.renterel.app.module.makemoji.MakeMojiTestSupport.idle;
import static com.renterel.app.util.Touch.pointer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** CropActivity: the picked image in the square, moved and pinched, cut out at 720 x 720. */
@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {
    private CropActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must run before the activity is built, since the image load is subscribed during setup;
        // idle() then delivers its result on the main looper.
        MakeMojiTestSupport.ioImmediate();
        // 400 x 200: in the square it fills the width and sits centred, from 1/4 to 3/4 of the height.
        Uri uri = Uri.fromFile(MakeMojiTestSupport.redBluePng(400, 200));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra(CropActivity.EXTRA_URI, uri);
        ActivityController<CropActivity> controller = Robolectric.buildActivity(CropActivity.class, intent).setup();
        idle();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Clears the io hook so it does not carry into other test classes.
        RxJavaHooks.reset();
    }

    private Bitmap done() {
        activity.findViewById(R.id.rl_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The crop comes back as an Info extra, not a bitmap; TJBitmap rebuilds the image from it.
        Info info = shadowOf(activity).getResultIntent().getParcelableExtra(CropActivity.EXTRA_RESULT_INFO);
        Bitmap crop = new TJBitmap(activity, info).getShowBitmap();
        assertEquals(720, crop.getWidth());
        assertEquals(720, crop.getHeight());
        return crop;
    }

    @Test
    public void doneCutsTheSquareAsShown() {
        Bitmap crop = done();
        // The image band covers rows 180 to 540 of 720, so rows 90 and 630 fall on the white
        // background above and below it, while columns 90 and 630 lie in the red and blue halves.
        assertEquals(Color.WHITE, crop.getPixel(360, 90));
        assertEquals(Color.RED, crop.getPixel(90, 360));
        assertEquals(Color.BLUE, crop.getPixel(630, 360));
        assertEquals(Color.WHITE, crop.getPixel(360, 630));
    }

    @Test
    public void dragMovesTheCrop() {
        // Drag distance is in screen pixels; a quarter of the square's on-screen width maps to 180
        // of the 720 output pixels.
        int quarter = activity.findViewById(R.id.sl_show).getWidth() / 4;
        activity.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 300));
        activity.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 100 + quarter, 300));
        activity.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 100 + quarter, 300));
        Bitmap crop = done();
        // A quarter of the square to the right: the left quarter is background, red reaches the middle.
        assertEquals(Color.WHITE, crop.getPixel(90, 360));
        assertEquals(Color.RED, crop.getPixel(300, 360));
        assertEquals(Color.BLUE, crop.getPixel(630, 360));
    }

    @Test
    public void pinchZoomsAboutTheCentre() {
        // Spreading two fingers symmetrically to twice their span doubles the image: it now covers
        // the whole square.
        activity.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 300));
        // The two fingers' midpoint stays at x 300 on every event, so the gesture scales without
        // moving the image.
        activity.dispatchTouchEvent(ev(pointer(MotionEvent.ACTION_POINTER_DOWN), 100, 300, 500, 300));
        activity.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 0, 300, 600, 300));
        activity.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, -300, 300, 900, 300));
        activity.dispatchTouchEvent(ev(pointer(MotionEvent.ACTION_POINTER_UP), -300, 300, 900, 300));
        activity.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, -300, 300));
        Bitmap crop = done();
        // At twice the size the 720 x 360 band becomes 1440 x 720 centred on the square, so the
        // red half covers (20, 20) and the blue half (700, 700).
        assertEquals(Color.RED, crop.getPixel(20, 20));
        assertEquals(Color.BLUE, crop.getPixel(700, 700));
    }
}
