/*
 * Drives the face chooser popup of a real FaceActivity. Each test opens it with openChooser,
 * clicks rows, the two-face controls or the long-press sheet, and then checks FaceActivity's
 * static face names, the canvas layers, the row marks and FaceManager's stored list. setUp makes
 * the app offline and waits for the built-in faces. idle runs 200 ms of the main looper after each
 * action, so posted work lands before the checks. tearDown assumes controller is set, which
 * openChooser does in every test.
 */
package com.renterel.app.view.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.renterel.app.R;
import com.renterel.app.activity.AddFaceActivity;
import com.renterel.app.activity.FaceActivity;
import com.renterel.app.activity.MatteOptimizationActivity;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.ModuleManager;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.data.source.local.model.ModuleInfo;
import com.renterel.app.util.AppInitializer;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.util.Prefs;
import com.renterel.app.util.RequestGate;
import com.renterel.app.util.WaitFor;
import com.renterel.app.view.FaceLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** The face chooser's jobs through FaceActivity as the app starts it, offline, on the built-in faces. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class FaceChooserTest {

    private Application app;
    private ActivityController<FaceActivity> controller;
    private PopupWindow chooser;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With no active network info, the app sees itself as offline.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Prefs.putPref(app, "firstLaunch", false);
        // RequestGate.busy is static and an earlier test can leave it set, which would drop
        // clicks.
        RequestGate.busy = false;
        AppInitializer.awaitFaces();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void openChooser() {
        controller = Robolectric.buildActivity(FaceActivity.class).setup();
        idle();
        controller.get().findViewById(R.id.faceBtn).performClick();
        idle();
        chooser = shadowOf(app).getLatestPopupWindow();
        assertTrue(chooser.isShowing());
    }

    private View find(int id) {
        return chooser.getContentView().findViewById(id);
    }

    private GridView grid() {
        return (GridView) find(R.id.grid_content);
    }

    private View item(int position) {
        // getView with no view to reuse builds a fresh row from the adapter's current state, so
        // marks read after a click are up to date; the row is never attached to the grid.
        return grid().getAdapter().getView(position, null, grid());
    }

    private boolean marked(int position) {
        // A row counts as marked when its choice icon has a drawable.
        return ((ImageView) item(position).findViewById(R.id.iv_choice)).getDrawable() != null;
    }

    private String faceAt(int position) {
        return FaceManager.getInstance().getFaces().get(position).getFileName();
    }

    /** Whether the canvas layer shows the face's image. */
    private boolean shows(int layer, String face) {
        FaceLayout canvas = (FaceLayout) controller.get().findViewById(R.id.workLayout);
        // sameAs compares size and pixels; layer 1 holds the main face and layer 2 the second, as
        // the two-face test shows.
        return FaceManager.getInstance().findFace(face).getFaceBitmap(app).sameAs(canvas.getLayerViews().get(layer).getBitmap());
    }

    /** Long press on a face, then a choice in the edit-or-delete sheet. */
    private void editOrDelete(int position, int choice) {
        item(position).performLongClick();
        // The latest popup is now the edit-or-delete sheet that the long press opened, not the
        // chooser.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
        idle();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsTheFacesAndAppliesTheChosenOne() throws Exception {
        openChooser();
        assertEquals(View.GONE, find(R.id.v_double_face).getVisibility());
        assertEquals(FaceManager.getInstance().getFaces().size(), grid().getCount());
        // At start the face at position 0 is the current one and carries the mark.
        assertTrue(marked(0));
        assertFalse(marked(3));
        // a row shows its face: the image has a height of its own, so Glide loads into it
        final ImageView face = (ImageView) grid().getChildAt(0).findViewById(R.id.iv_face);
        // The image above comes from the grid's laid-out child, unlike item(), so it has a real
        // size under the configured w360dp-h760dp screen.
        WaitFor.until(new Callable<Boolean>() {
            public Boolean call() {
                return face.getDrawable() != null;
            }
        });
        assertTrue(face.getHeight() > 0);

        String chosen = faceAt(3);
        item(3).performClick();
        idle();
        // A click applies the face at once: the name, canvas layer 1 and the mark all change.
        assertEquals(chosen, FaceActivity.currentFileName);
        assertTrue(shows(1, chosen));
        assertTrue(marked(3));
        // the chosen face moves to the front of the list the next start reads
        assertEquals(chosen, FaceManager.getInstance().getFirstFace().getFileName());
    }

    @Test
    public void twoFaceModePutsThePickInTheCheckedSlotAndSwapsThem() throws Exception {
        // the server's two-face module, stored as a download leaves it
        String title = "1490000000300c400030m400030";
        for (File f : new File("stubs/server/modules/" + title).listFiles())
            Files.copy(f.toPath(), new File(FaceFileUtil.getFaceDir(app) + f.getName()).toPath());
        ModuleInfo module = new ModuleInfo();
        module.setTitle(title);
        module.setBtid("3");
        module.setSort("1490000000300");
        module.setStatus(true);
        // The module is saved active, with its sort taken from the title's first 13 digits; once
        // the activity starts, the chooser shows the two-face controls.
        ModuleManager.getInstance().saveModule(module);

        openChooser();
        assertTrue(FaceActivity.hasSecondFace);
        assertEquals(View.VISIBLE, find(R.id.v_double_face).getVisibility());
        String first = FaceActivity.currentFileName, pick = faceAt(2);

        // Checking the second slot sends the next pick to the second face and leaves the main face
        // as it was.
        find(R.id.rb_face2).performClick();
        item(2).performClick();
        idle();
        assertEquals(first, FaceActivity.currentFileName);
        assertEquals(pick, FaceActivity.secondFileName);
        assertTrue(shows(2, pick));
        assertTrue(marked(2));

        // Swap exchanges the two names and puts the picked face on layer 1; the first preview slot
        // then shows an image.
        find(R.id.btn_swap).performClick();
        idle();
        assertEquals(pick, FaceActivity.currentFileName);
        assertEquals(first, FaceActivity.secondFileName);
        assertTrue(shows(1, pick));
        assertNotNull(((ImageView) find(R.id.iv_face_pre1)).getDrawable());

        // the second face's material that only the later frame has (at its point 1) follows the
        // second face: turning the main face leaves the right half of that frame as it was
        FaceActivity editor = controller.get();
        // Index 1 is the template's later frame, rendered before and after the main face's layer
        // is rotated 30 degrees.
        Bitmap before = editor.renderFrames().get(1);
        ((FaceLayout) editor.findViewById(R.id.workLayout)).getLayerViews().get(1).setRotation(30);
        Bitmap after = editor.renderFrames().get(1);
        // Only the columns from 20 right of the middle to the edge are compared, pixel for pixel.
        for (int x = before.getWidth() / 2 + 20; x < before.getWidth(); x++)
            for (int y = 0; y < before.getHeight(); y++)
                assertEquals(before.getPixel(x, y), after.getPixel(x, y));
    }

    @Test
    public void aFaceIsDeletedOnlyAfterConfirmation() {
        openChooser();
        String current = FaceActivity.currentFileName, next = faceAt(1);
        // Deleting the current face first shows a dialog, and the face stays until its positive
        // button is pressed.
        editOrDelete(0, R.id.tv_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(FaceManager.getInstance().findFace(current));

        confirm();
        assertNull(FaceManager.getInstance().findFace(current));
        assertFalse(FaceFileUtil.hasFace(current));
        // Eight built-in faces less the deleted one.
        assertEquals(7, grid().getCount());
        // the editor falls back to the first remaining face
        assertEquals(next, FaceActivity.currentFileName);
    }

    @Test
    public void theLastFaceIsNeverDeleted() {
        // The loop ends only because removeFace shrinks the list that reloadFaces returned;
        // removing index 1 each time keeps the first face.
        List<FaceInfo> faces = FaceManager.getInstance().reloadFaces();
        while (faces.size() > 1)
            FaceManager.getInstance().removeFace(faces.get(1));
        openChooser();
        String last = FaceActivity.currentFileName;
        editOrDelete(0, R.id.tv_delete);
        confirm();
        // Confirming a delete of the only face shows this toast, and the face and its file remain.
        assertEquals(app.getString(R.string.alert_cannot_delete_last), ShadowToast.getTextOfLatestToast());
        assertEquals(1, FaceManager.getInstance().reloadFaces().size());
        assertTrue(FaceFileUtil.hasFace(last));
    }

    @Test
    public void reEditOpensTheMatteEditorForAddedFacesAndTipsForBuiltInOnes() {
        // The copied face, renamed with a show prefix and given sort "0", is listed at position 8,
        // after the eight built-in faces, and is handled as an added face.
        FaceInfo added = FaceManager.getInstance().reloadFaces().get(0).copy();
        added.setFileName("showaddedc0m0.png");
        added.setSort("0");
        FaceManager.getInstance().saveFace(added);
        openChooser();

        editOrDelete(0, R.id.tv_re_edit);
        // A built-in face only gets a tip toast; no activity starts.
        assertEquals(app.getString(R.string.edit_default_face_tip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        editOrDelete(8, R.id.tv_re_edit);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MatteOptimizationActivity.class.getName(), intent.getComponent().getClassName());
        // The face_title extra carries the added face's file name to the matte editor.
        assertEquals("showaddedc0m0.png", intent.getStringExtra("face_title"));
    }

    @Test
    public void addFaceOpensAddFaceActivityAndCloseHidesTheChooser() {
        openChooser();
        // getNextStartedActivity consumes the recorded intent, so each check sees only what the
        // click before it started.
        find(R.id.btn_add_face).performClick();
        assertEquals(AddFaceActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        find(R.id.hideFacePopBtn).performClick();
        idle();
        assertFalse(chooser.isShowing());
    }
}
