/*
 * Drives FaceActivity under Robolectric with the network shadowed as absent; each test starts its
 * own controller, and tearDown winds them all down. Helpers find the canvas, the preview, and the
 * face and topmost material layers. Other helpers turn window points into touches sent to the
 * decor view, idling the main looper after each so posted work runs. The tests cover the opening
 * state, the first-launch guide, gestures, tapping away, preview playback, back-to-exit and the
 * every-fifth-save comment prompt, using saved preferences to set up each case.
 */
package com.renterel.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.renterel.app.R;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.ModuleManager;
import com.renterel.app.util.AlbumFolder;
import com.renterel.app.util.Prefs;
import com.renterel.app.util.RequestGate;
import com.renterel.app.util.Touch;
import com.renterel.app.util.WaitFor;
import com.renterel.app.view.FaceLayout;
import com.renterel.app.view.LayerView;
import com.renterel.app.view.TimerImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The editor's jobs through FaceActivity as the app starts it, offline (the module panel is then
 * filled from the stored modules), on the built-in faces and two-frame module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class FaceActivityTest {

    private Application app;
    private FaceActivity activity;
    /**
     * Every started controller is kept so tearDown can close them all, including the second one
     * the guide test starts.
     */
    private final List<ActivityController<FaceActivity>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // a cool-down left by an earlier test's tap would swallow this test's tap on empty space
        RequestGate.busy = false;
        // a later launch: no guide overlay over the canvas
        Prefs.putPref(app, "firstLaunch", false);
    }

    @After
    public void tearDown() {
        // the preview's timer stops and the static face infos are dropped, as on leaving the app
        for (ActivityController<FaceActivity> controller : controllers) {
            // The chain follows the platform's order, and an activity a test already finished is
            // still destroyed here.
            controller.pause().stop().destroy();
        }
    }

    private FaceActivity start() {
        ActivityController<FaceActivity> controller = Robolectric.buildActivity(FaceActivity.class).setup();
        controllers.add(controller);
        activity = controller.get();
        // 400 ms of looper time lets posted layout and template loading run before the tests read
        // the canvas.
        idle(400);
        return activity;
    }

    private void idle(long millis) {
        // Only the main looper's clock moves; work on other threads needs real time, which is why
        // some tests sleep or use WaitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private FaceLayout canvas() {
        return (FaceLayout) activity.findViewById(R.id.workLayout);
    }

    private TimerImageView preview() {
        return (TimerImageView) activity.findViewById(R.id.preView);
    }

    private LayerView faceLayer() {
        for (LayerView v : canvas().getLayerViews()) {
            // Matching by identity against the static mainFaceBitmap finds the face layer wherever
            // it sits in the stack.
            if (v.getBitmap() == FaceActivity.mainFaceBitmap) {
                return v;
            }
        }
        throw new AssertionError("no face layer");
    }

    private LayerView materialLayer() {
        // The last layer view, drawn on top, is taken as the material.
        return canvas().getLayerViews().get(canvas().getLayerViews().size() - 1);
    }

    /** The centre of a layer in window coordinates. */
    private float[] centreOf(LayerView layer) {
        int[] loc = new int[2];
        canvas().getLocationInWindow(loc);
        // Window coordinates are needed because touches go to the decor view, which maps them down
        // to the layers.
        return new float[]{loc[0] + layer.getX() + layer.getWidth() / 2f, loc[1] + layer.getY() + layer.getHeight() / 2f};
    }

    private void touch(int action, float[]... points) {
        // Points are flattened into x,y pairs in pointer order, the flat form handed to Touch.ev.
        float[] xy = new float[2 * points.length];
        for (int i = 0; i < points.length; i++) {
            xy[2 * i] = points[i][0];
            xy[2 * i + 1] = points[i][1];
        }
        MotionEvent e = Touch.ev(action, xy);
        activity.getWindow().getDecorView().dispatchTouchEvent(e);
        // The event is recycled after dispatch since nothing keeps it, and 20 ms of idling then
        // runs whatever the touch posted.
        e.recycle();
        idle(20);
    }

    /** A tap, then a pause longer than the double-tap timeout. */
    private void tap(float[] p) {
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_UP, p);
        idle(400);
    }

    private static float[] at(float[] p, float dx, float dy) {
        return new float[]{p[0] + dx, p[1] + dy};
    }

    @Test
    public void opensOnTheFirstFaceAndTheActiveModule() {
        start();
        // The activity publishes its current face file and module in statics, and those are what
        // is checked against the first face and module.
        assertEquals(FaceManager.getInstance().getFirstFace().getFileName(), FaceActivity.currentFileName);
        assertEquals(ModuleManager.getInstance().getModules().get(0).getTitle(), FaceActivity.currentModuleId);
        // background, face and material of the template's edit frame
        assertEquals(3, canvas().getLayerViews().size());
        // Index 0 is the background, which starts locked.
        assertEquals(LayerView.LayerStatus.LOCK, canvas().getLayerViews().get(0).getStatus());
        assertNotNull(faceLayer());
        // the module panel is attached with the stored modules
        assertTrue(((ViewGroup) activity.findViewById(R.id.bottomContentLayout)).getChildCount() > 0);
    }

    @Test
    public void guideShowsOnFirstLaunchOnlyAndATapRemovesIt() {
        Prefs.putPref(app, "firstLaunch", true);
        start();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The guide overlay is a second child of the content view, lying over the layout; clicking
        // it removes it.
        assertEquals(2, content.getChildCount());
        content.getChildAt(1).performClick();
        assertEquals(1, content.getChildCount());

        // a later launch shows the short tip instead of the overlay
        activity.finish();
        // setUp does not run again, so a missing overlay here shows that the first launch itself
        // cleared firstLaunch.
        start();
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.guide_tip)));
    }

    @Test
    public void tapSelectsDragMovesAndTwoFingersScaleAndRotateWithTheMaterialFollowing() {
        start();
        LayerView face = faceLayer();
        LayerView material = materialLayer();
        float[] c = centreOf(face);

        tap(c);
        // A tap puts the layer into FRAME status and hides the preview for editing.
        assertEquals(LayerView.LayerStatus.FRAME, face.getStatus());
        assertEquals(View.GONE, preview().getVisibility());

        // Positions of both layers before the drag are kept so the material's equal shift can be
        // checked.
        float faceX = face.getX(), faceY = face.getY(), mtlX = material.getX(), mtlY = material.getY();
        touch(MotionEvent.ACTION_DOWN, c);
        // one move: under Robolectric the raw coordinates of a layer's events follow the moving layer
        touch(MotionEvent.ACTION_MOVE, at(c, 30, 20));
        touch(MotionEvent.ACTION_UP, at(c, 30, 20));
        idle(400);
        // Both layers move by the drag's (30,20), within 1.5 pixels.
        assertEquals(faceX + 30, face.getX(), 1.5f);
        assertEquals(faceY + 20, face.getY(), 1.5f);
        assertEquals(mtlX + 30, material.getX(), 1.5f);
        assertEquals(mtlY + 20, material.getY(), 1.5f);

        c = centreOf(face);
        float faceWidth = face.getWidth(), mtlWidth = material.getWidth();
        float faceRotation = face.getRotation(), mtlRotation = material.getRotation();
        // The fingers start 40 and 10 either side of the centre, about 41.2 pixels from it, at an
        // angle of about 14 degrees.
        touch(MotionEvent.ACTION_DOWN, at(c, 40, 10));
        touch(Touch.pointer(MotionEvent.ACTION_POINTER_DOWN), at(c, 40, 10), at(c, -40, -10));
        float dx = 40, dy = 10;
        // three moves, each turning the fingers by 5 degrees and spreading them by a tenth
        for (int step = 1; step <= 3; step++) {
            // At step 3 the angle is about 29 degrees and the radius is 41.2 times 1.3, about
            // 53.6, so the total spread is 1.3 and the total turn 15 degrees.
            double angle = Math.atan2(10, 40) + Math.toRadians(5 * step);
            double radius = Math.hypot(40, 10) * (1 + 0.1 * step);
            dx = (float) (radius * Math.cos(angle));
            dy = (float) (radius * Math.sin(angle));
            touch(MotionEvent.ACTION_MOVE, at(c, dx, dy), at(c, -dx, -dy));
        }
        touch(Touch.pointer(MotionEvent.ACTION_POINTER_UP), at(c, dx, dy), at(c, -dx, -dy));
        touch(MotionEvent.ACTION_UP, at(c, dx, dy));
        idle(400);
        // The thresholds sit below the full 1.3 and 15 degrees, leaving room for how the layer
        // applies each step.
        assertTrue(face.getWidth() > faceWidth * 1.15f);
        assertTrue(face.getRotation() > faceRotation + 9);
        // the material grows by the face's factor (the first face's size varies with the stored order)
        assertEquals(face.getWidth() / faceWidth, material.getWidth() / mtlWidth, 0.05f);
        // The material's rotation follows the face's change to within half a degree.
        assertEquals(face.getRotation() - faceRotation, material.getRotation() - mtlRotation, 0.5f);
    }

    @Test
    public void tapOnEmptySpaceReturnsToThePreview() throws Exception {
        start();
        LayerView face = faceLayer();
        tap(centreOf(face));
        assertEquals(View.GONE, preview().getVisibility());

        // a corner of the canvas holds only the locked background
        int[] loc = new int[2];
        canvas().getLocationInWindow(loc);
        tap(new float[]{loc[0] + 3, loc[1] + 3});
        // The layer is deselected at once, while the preview's return is awaited in real time
        // through WaitFor.
        assertEquals(LayerView.LayerStatus.NONE, face.getStatus());
        WaitFor.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return preview().getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void aMultiFrameTemplatePlaysInThePreview() throws Exception {
        start();
        final Set<Bitmap> shown = new HashSet<>();
        WaitFor.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Frames are collected by bitmap identity until two different ones have shown,
                // proving the template animates.
                if (preview().getDrawable() instanceof BitmapDrawable) {
                    shown.add(((BitmapDrawable) preview().getDrawable()).getBitmap());
                }
                return shown.size() >= 2;
            }
        });
        assertEquals(View.VISIBLE, preview().getVisibility());

        // taken off the screen, it plays no further frame
        TimerImageView removed = preview();
        ((ViewGroup) removed.getParent()).removeView(removed);
        // The real sleep lets the preview's timer thread fire, and the idle then runs whatever it
        // posted, so the drawable settles before last is read.
        Thread.sleep(50);
        idle(50);
        Drawable last = removed.getDrawable();
        // A second of paired sleeps and idles would show several new frames if the timer were
        // still running.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(200);
            idle(200);
        }
        assertSame(last, removed.getDrawable());
    }

    private boolean pressBack() {
        // Only a key-down event is sent, with no up following, so the activity must act on the
        // down alone.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        start();
        pressBack();
        assertEquals(app.getString(R.string.alert_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // a second press after more than 2 s only warns again
        Thread.sleep(2100);
        // 2.1 s after the first press the two-second window has passed, so this press counts as a
        // new first press.
        pressBack();
        assertFalse(activity.isFinishing());
        Thread.sleep(1500);
        // This press comes 1.5 s after the previous one, within two seconds, so the activity
        // finishes.
        pressBack();
        assertTrue(activity.isFinishing());
    }

    // ---- the five-save comment prompt

    private PopupWindow openShareSheet() {
        activity.findViewById(R.id.shareBtn).performClick();
        idle(50);
        // The share sheet is taken as the latest popup the application shadow recorded.
        return shadowOf(app).getLatestPopupWindow();
    }

    /** Saves from the open share sheet; returns the comment prompt if one opened. */
    private PopupWindow saveOnce(PopupWindow sheet) throws Exception {
        ShadowToast.reset();
        // A second of idling drains earlier posted work before the save click, so it does not mix
        // with this save.
        idle(1000);
        sheet.getContentView().findViewById(R.id.v_save).performClick();
        // Saving finishes asynchronously, so its done toast is awaited in real time.
        WaitFor.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(app.getString(R.string.alert_save_album_done));
            }
        });
        PopupWindow latest = shadowOf(app).getLatestPopupWindow();
        // A popup newer than the sheet and still showing is taken as the comment prompt; otherwise
        // the result is null.
        return latest != sheet && latest.isShowing() ? latest : null;
    }

    private int sharedCount() {
        return (Integer) Prefs.getPref(app, "shared_count", 0);
    }

    private void prepareSaving(int sharedCount, boolean commented) throws Exception {
        // Storage permission is granted and the album emptied so that the save can succeed and
        // starts from nothing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AlbumFolder.empty();
        Prefs.putPref(app, "shared_count", sharedCount);
        Prefs.putPref(app, "commented", commented);
    }

    @Test
    public void everyFifthSaveAsksForACommentAndFeedbackOpensFeedBackActivity() throws Exception {
        // Starting at 3, the first save makes 4 with no prompt and the next makes 5 and prompts.
        prepareSaving(3, false);
        start();
        PopupWindow sheet = openShareSheet();
        assertEquals(null, saveOnce(sheet));
        assertEquals(4, sharedCount());
        PopupWindow prompt = saveOnce(sheet);
        assertEquals(5, sharedCount());
        assertNotNull(prompt.getContentView().findViewById(R.id.tv_feedback));

        prompt.getContentView().findViewById(R.id.tv_feedback).performClick();
        assertEquals(FeedBackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue((Boolean) Prefs.getPref(app, "commented", false));
        assertFalse(prompt.isShowing());
    }

    @Test
    public void nextTimeOnlyClosesThePromptAndCommentedStopsCountingAndAsking() throws Exception {
        prepareSaving(4, false);
        start();
        PopupWindow sheet = openShareSheet();
        PopupWindow prompt = saveOnce(sheet);
        prompt.getContentView().findViewById(R.id.tv_next_time).performClick();
        assertFalse(prompt.isShowing());
        assertFalse((Boolean) Prefs.getPref(app, "commented", false));

        // 9 would become 10, a multiple of 5, so only commented being true keeps the count at 9
        // and the prompt away.
        Prefs.putPref(app, "shared_count", 9);
        Prefs.putPref(app, "commented", true);
        assertEquals(null, saveOnce(sheet));
        assertEquals(9, sharedCount());
    }
}
