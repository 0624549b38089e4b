/*
 * Drives the face cut-out flow under Robolectric against a local stub server that setUp starts
 * fresh for each test, after waiting for face loading, and that tearDown stops. Helpers draw a 200
 * x 200 test picture and write it as PNG. They push the picture through AddFaceActivity's pick or
 * capture result, the matte screen and its done button, handing each screen's result back to
 * AddFaceActivity through ShadowActivity.receiveResult. The remaining tests check the saved
 * face-set files, the make-moji result bytes and LineView's status text without the whole flow.
 */
package com.renterel.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.renterel.app.R;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.data.source.remote.ServiceFactory;
import com.renterel.app.util.AppInitializer;
import com.renterel.app.util.BitmapStorage;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.util.Prefs;
import com.renterel.app.util.Touch;
import com.renterel.app.view.LineView;
import com.renterel.app.util.WaitFor;
import com.renterel.stubserver.StubServer;
import com.welrodor.xcommon.tjbitmap.Info;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Adding a face (AddFaceActivity -> MatteOptimizationActivity -> editor), refining a face's
 * cut-out, cutting out for make-moji, and the rules they rest on. The matte service is the stub
 * server: it keeps what differs from the picture's border colour.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceCutoutTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Called before anything else so that FaceManager lookups and the face-directory count in
        // aPictureWithoutAFaceIsRefusedAndNothingSaved are taken after AppInitializer.awaitFaces
        // returns.
        AppInitializer.awaitFaces();
        // The address is read back through server.url() instead of being fixed. It is stored under
        // ServiceFactory's server-URL key, so the matte requests made during the test go to this
        // server.
        server = StubServer.start(0);
        Prefs.putPref(app, ServiceFactory.PREF_SERVER_URL, server.url());
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so no server outlives its test.
        server.stop();
    }

    /** 200 x 200 white, with a dark disc in the middle unless plain. */
    private static Bitmap picture(boolean plain) {
        // ARGB_8888 so the tests can read alpha back. With plain true every pixel matches the
        // white border, so the matte service keeps nothing, which the no-face test relies on.
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        if (!plain) {
            Paint p = new Paint();
            p.setColor(0xFF804020);
            // The disc spans 40 to 160 on both axes, leaving a 40-pixel white margin. The tests
            // probe (2, 2) and (5, 5) in that margin and (100, 100) inside the disc.
            c.drawCircle(100, 100, 60, p);
        }
        return b;
    }

    private static File write(Bitmap b, File file) throws Exception {
        // Creates missing parent folders, such as those of the camera's output path, before the
        // stream is opened.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the decoded picture keeps its border exactly white for the matte
        // service to compare against.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Starts the cut-out screen and waits for the matte service's cut-out (the corner goes clear). */
    private MatteOptimizationActivity matte(Intent intent) throws Exception {
        final MatteOptimizationActivity a = Robolectric.buildActivity(MatteOptimizationActivity.class, intent).setup().get();
        // The cut-out arrives after setup() returns, so this polls until pixel (2, 2), in the
        // white margin, has alpha 0. It reads the ImageView's current drawable on every poll.
        WaitFor.until(new Callable<Boolean>() {
            public Boolean call() {
                ImageView iv = (ImageView) a.findViewById(R.id.iv_matte);
                return Color.alpha(((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(2, 2)) == 0;
            }
        });
        return a;
    }

    /** Hands a picked picture to AddFaceActivity and runs it through the cut-out screen; returns the last screen started. */
    private Intent throughCutout(AddFaceActivity add, ShadowActivity.IntentForResult pick, Intent data) throws Exception {
        // Acts as the picker or camera returning RESULT_OK. data is null for the camera, where the
        // picture already sits at the EXTRA_OUTPUT path.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, data);
        Intent toMatte = shadowOf(add).getNextStartedActivityForResult().intent;
        // AddFaceActivity must answer a picked picture by starting the matte screen for a result,
        // never the editor directly.
        assertEquals(MatteOptimizationActivity.class.getName(), toMatte.getComponent().getClassName());
        MatteOptimizationActivity m = matte(toMatte);
        m.findViewById(R.id.btn_matte_done).performClick();
        // Done ends with RESULT_OK even for a picture with no face. The refusal comes later, in
        // AddFaceActivity, once this result is handed back to it.
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        shadowOf(add).receiveResult(toMatte, Activity.RESULT_OK, shadowOf(m).getResultIntent());
        // This is FaceActivity when a face was found and saved. When no face was found it is the
        // matte screen's intent, which the no-face test checks.
        return shadowOf(add).getNextStartedActivity();
    }

    private AddFaceActivity addFace(int button, String... permissions) {
        // Granted before the activity is built, so the click goes straight to the picker or camera
        // and not to a permission request.
        shadowOf(app).grantPermissions(permissions);
        AddFaceActivity add = Robolectric.buildActivity(AddFaceActivity.class).setup().get();
        add.findViewById(button).performClick();
        return add;
    }

    @Test
    public void addFaceFromAlbumSavesItAndTheEditorSwitchesToIt() throws Exception {
        AddFaceActivity add = addFace(R.id.btn_add_face_album, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Written to the cache folder and returned as a file Uri in the result's data, the way a
        // picker reports its choice.
        File file = write(picture(false), new File(app.getCacheDir(), "album.png"));
        Intent editor = throughCutout(add, pick, new Intent().setData(Uri.fromFile(file)));

        String fileName = editor.getStringExtra("fileName");
        assertEquals(FaceActivity.class.getName(), editor.getComponent().getClassName());
        // Both checks use the generated name from the editor intent, showing the face was written
        // to disk and also registered with FaceManager.
        assertTrue(FaceFileUtil.hasFace(fileName));
        FaceInfo face = FaceManager.getInstance().findFace(fileName);
        assertTrue(face.getFaceWidth() > 0);
        // the nose centre (point 8) lies between the eyes (4) and the upper lip (6)
        assertTrue(face.getReferenceByIndex(4).y < face.getReferenceByIndex(8).y);
        assertTrue(face.getReferenceByIndex(8).y < face.getReferenceByIndex(6).y);
        // AddFaceActivity closes itself once it has handed over to the editor.
        assertTrue(add.isFinishing());

        // The editor is built on its own and given the intent through onNewIntent. currentFileName
        // is read as a static field, so it shows the last file name any FaceActivity took.
        FaceActivity editorActivity = Robolectric.buildActivity(FaceActivity.class).setup().get();
        editorActivity.onNewIntent(editor);
        assertEquals(fileName, FaceActivity.currentFileName);
    }

    @Test
    public void addFaceFromCameraOpensTheEditorWithIt() throws Exception {
        AddFaceActivity add = addFace(R.id.btn_add_face_camera, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult capture = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent names where the camera must write. The test writes the picture there
        // itself, then returns RESULT_OK with no data.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(picture(false), new File(output.getPath()));
        Intent editor = throughCutout(add, capture, null);
        assertTrue(FaceFileUtil.hasFace(editor.getStringExtra("fileName")));
    }

    @Test
    public void aPictureWithoutAFaceIsRefusedAndNothingSaved() throws Exception {
        // A listing taken before the flow. Comparing its length afterwards shows that no face file
        // was added.
        String[] before = new File(FaceFileUtil.getFaceDir()).list();
        AddFaceActivity add = addFace(R.id.btn_add_face_album, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        File file = write(picture(true), new File(app.getCacheDir(), "plain.png"));
        // no editor opened: the last screen started is still the cut-out screen
        Intent last = throughCutout(add, pick, new Intent().setData(Uri.fromFile(file)));
        assertEquals(MatteOptimizationActivity.class.getName(), last.getComponent().getClassName());
        assertEquals(app.getString(R.string.add_face_no_face), ShadowToast.getTextOfLatestToast());
        assertEquals(before.length, new File(FaceFileUtil.getFaceDir()).list().length);
        assertFalse(add.isFinishing());
    }

    private static void stroke(LineView v, float x0, float y0, float x1, float y1) {
        // A three-event stroke: DOWN at the start, one MOVE at the midpoint and UP at the end, at
        // event times 0, 10 and 20. The main looper is then idled so that anything the view posted
        // runs before the assertions.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refiningAFaceResavesItsSetAndReturnsToTheEditor() throws Exception {
        // Builds an existing face set with id 77 whose mask is white on the disc and black
        // elsewhere. show77c0m0.png, the name saveFaceSet gives the show image, is then registered
        // with FaceManager.
        Bitmap rgba = picture(false);
        Bitmap mask = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(mask);
        c.drawColor(Color.BLACK);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        c.drawCircle(100, 100, 60, p);
        FaceFileUtil.saveFaceSet("77", rgba, rgba, mask);
        FaceInfo face = new FaceInfo();
        face.setFileName("show77c0m0.png");
        FaceManager.getInstance().addFace(face);

        Intent intent = new Intent(app, MatteOptimizationActivity.class).putExtra("face_title", "show77c0m0.png");
        // Opened by face_title to edit the saved set. Unlike matte(), this test goes on without
        // waiting for the matte service.
        MatteOptimizationActivity m = Robolectric.buildActivity(MatteOptimizationActivity.class, intent).setup().get();
        // Foreground mode is chosen first, so the stroke below marks pixels to keep.
        m.findViewById(R.id.rb_matte_foreground).performClick();
        LineView lv = (LineView) m.findViewById(R.id.lv_matte);
        // keep a band across the top of the picture, outside the disc
        float scale = Math.min(lv.getWidth(), lv.getHeight()) / 200f;
        float left = (lv.getWidth() - 200 * scale) / 2, top = (lv.getHeight() - 200 * scale) / 2;
        // A horizontal line from picture x 20 to 180 at y 15, above the disc's top edge at y 40.
        stroke(lv, left + 20 * scale, top + 15 * scale, left + 180 * scale, top + 15 * scale);
        // Toast_8 is the text for foreground strokes only, as statusTextFollowsTheStrokeMix also
        // shows.
        assertEquals(app.getString(R.string.Toast_8), ((android.widget.TextView) m.findViewById(R.id.tv_matte_status)).getText().toString());
        m.findViewById(R.id.btn_matte_done).performClick();

        // The refined mask is saved back under the same name. The stroked row at y 15 turns white,
        // while y 190, unstroked and outside the disc, stays black. The file is JPEG, so the
        // checks use thresholds rather than exact values.
        Bitmap saved = FaceFileUtil.loadBitmap(app, "mask77c0m0.jpg");
        assertTrue(Color.red(saved.getPixel(100, 15)) > 200);
        assertTrue(Color.red(saved.getPixel(100, 190)) < 50);
        // the shown face now reaches up to the band
        Bitmap show = FaceFileUtil.loadBitmap(app, "show77c0m0.png");
        // The disc alone spans y 40 to 160. With the band at y 15 kept as well, the kept area
        // spans 145 rows (160 - 15), hence the bound of 140.
        assertTrue(show.getHeight() > 140);
        Intent editor = shadowOf(m).getNextStartedActivity();
        assertEquals(FaceActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("show77c0m0.png", editor.getStringExtra("fileName"));
    }

    @Test
    public void makeMojiGetsTheCutoutAsPngBytes() throws Exception {
        // saveBitmap's returned path is carried by Info. With is_make_moji true, the screen
        // answers with PNG bytes under head_data.
        String path = BitmapStorage.saveBitmap(app, picture(false), "rgba", "moji1");
        Intent intent = new Intent(app, MatteOptimizationActivity.class).putExtra("key_info", new Info(path, 0))
                .putExtra("image_source", 200).putExtra("is_make_moji", true);
        MatteOptimizationActivity m = matte(intent);
        m.findViewById(R.id.btn_matte_done).performClick();
        byte[] head = shadowOf(m).getResultIntent().getByteArrayExtra("head_data");
        Bitmap b = BitmapFactory.decodeByteArray(head, 0, head.length);
        // The PNG keeps alpha: (5, 5) in the margin is fully clear and (100, 100) in the disc is
        // fully opaque.
        assertEquals(0, Color.alpha(b.getPixel(5, 5)));
        assertEquals(255, Color.alpha(b.getPixel(100, 100)));
    }

    @Test
    public void aFaceSetIsThreeFilesAndIsRemovedWhole() {
        Bitmap b = picture(false);
        // One call writes three files, named show, rgba and mask followed by the id and c0m0. The
        // show file is PNG and the other two are JPEG.
        assertTrue(FaceFileUtil.saveFaceSet("x1", b, b, b));
        String[] names = {"showx1c0m0.png", "rgbax1c0m0.jpg", "maskx1c0m0.jpg"};
        for (String n : names) {
            assertTrue(FaceFileUtil.hasFace(n));
        }
        // Deleting by the show file's name alone removes all three, so the set's other names are
        // derived from it.
        FaceFileUtil.deleteFaceSet("showx1c0m0.png");
        for (String n : names) {
            assertFalse(FaceFileUtil.hasFace(n));
        }
    }

    @Test
    public void statusTextFollowsTheStrokeMix() {
        LineView v = new LineView(app);
        // layout gives the bare view a 200 x 200 size without an activity, so the touch
        // coordinates fall inside it.
        v.layout(0, 0, 200, 200);
        // With no strokes the text is Toast_7.
        assertEquals(R.string.Toast_7, v.getStatusTextId());
        v.setForegroundMode();
        // a second finger makes it a gesture, not a stroke
        v.dispatchTouchEvent(Touch.ev(MotionEvent.ACTION_DOWN, 10, 10));
        v.dispatchTouchEvent(Touch.ev(Touch.pointer(MotionEvent.ACTION_POINTER_DOWN), 10, 10, 90, 90));
        v.dispatchTouchEvent(Touch.ev(MotionEvent.ACTION_MOVE, 20, 20, 80, 80));
        v.dispatchTouchEvent(Touch.ev(Touch.pointer(MotionEvent.ACTION_POINTER_UP), 20, 20, 80, 80));
        v.dispatchTouchEvent(Touch.ev(MotionEvent.ACTION_UP, 20, 20));
        // Unchanged after the two-finger sequence, so that sequence recorded no stroke.
        assertEquals(R.string.Toast_7, v.getStatusTextId());
        stroke(v, 10, 10, 90, 10);
        assertEquals(R.string.Toast_8, v.getStatusTextId());
        v.setBackgroundMode();
        stroke(v, 10, 50, 90, 50);
        // Foreground and background strokes together give Toast_7 again, unlike foreground strokes
        // alone (Toast_8).
        assertEquals(R.string.Toast_7, v.getStatusTextId());
        // Two undos take back the two strokes drawn so far, so only the strokes drawn afterwards
        // count.
        v.undo();
        v.undo();
        v.setEraserMode();
        stroke(v, 10, 10, 90, 10);
        // An eraser stroke on its own leaves the text at Toast_7, as with no strokes.
        assertEquals(R.string.Toast_7, v.getStatusTextId());
        v.setBackgroundMode();
        stroke(v, 10, 90, 90, 90);
        // Background strokes alone, with no foreground stroke present, give Toast_9.
        assertEquals(R.string.Toast_9, v.getStatusTextId());
    }
}
