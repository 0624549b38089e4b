/*
 * Drives MakeMojiActivity the way a user would: button clicks, popup views and raw touch events
 * sent to the LayerLayout workspace, with results read from layer state or from
 * workspace.exportBitmap. The io scheduler is made immediate before building, and the helpers idle
 * the main looper after each click so popups and posted work are settled before the next check.
 * Results from the picker, CropActivity and MatteOptimizationActivity are fed back with
 * receiveResult, and the share test counts the static SENT and SHARED lists that record each send.
 */
package com.renterel.app.module.makemoji;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;

import com.renterel.app.R;
import com.renterel.app.activity.MatteOptimizationActivity;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.module.makemoji.activity.CropActivity;
import com.renterel.app.module.makemoji.activity.MakeMojiActivity;
import com.renterel.app.util.AlbumFolder;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.view.layer.ImageLayerView;
import com.renterel.app.view.layer.LayerLayout;
import com.renterel.app.view.layer.LayerView;
import com.renterel.app.view.layer.TextLayerView;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXEmojiObject;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import rx.plugins.RxJavaHooks;

import static com.renterel.app.util.Touch.ev;
import static com.renterel.app.module.makemoji.MakeMojiTestSupport.idle;
import static com.renterel.app.util.Touch.pointer;
import static com.renterel.app.module.makemoji.MakeMojiTestSupport.popup;
import static com.renterel.app.module.makemoji.MakeMojiTestSupport.popupView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MakeMojiActivity's jobs, through its buttons, popups and workspace as the user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MakeMojiActivityTest {
    private MakeMojiActivity activity;
    private ShadowActivity shadow;
    private LayerLayout workspace;

    @Before
    public void setUp() {
        MakeMojiTestSupport.ioImmediate();
        activity = Robolectric.buildActivity(MakeMojiActivity.class).setup().get();
        idle();
        shadow = shadowOf(activity);
        workspace = (LayerLayout) activity.findViewById(R.id.ll_workspace);
        // Storage permissions are granted so the album pick and the save to the album folder go
        // ahead.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
    }

    /**
     * Each click is followed by idle() so anything it posts runs before the test looks at the
     * screen.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void clickInPopup(int id) {
        popupView(id).performClick();
        idle();
    }

    /**
     * idleFor advances the looper clock by 100 ms, running callbacks delayed up to that; the
     * double tap in textIsEditedByInputButtonOrDoubleTap is two of these taps back to back.
     */
    private void tap(float x, float y) {
        workspace.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, x, y));
        workspace.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, x, y));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private TextLayerView addText(String text) {
        click(R.id.v_make_moji_text);
        ((EditText) popupView(R.id.et_input)).setText(text);
        clickInPopup(R.id.btn_done);
        // The new layer becomes the workspace's current layer, so it is read from there.
        return (TextLayerView) workspace.getCurLayer();
    }

    private void editText(String text) {
        // Checks the latest popup is the text input before typing, so a failure points at the
        // popup that did not open.
        assertEquals("the edit input opens", R.id.et_input, popupView(R.id.et_input).getId());
        ((EditText) popupView(R.id.et_input)).setText(text);
        clickInPopup(R.id.btn_done);
    }

    /** A saved face, picked in the face popup. */
    private LayerView addFace() throws Exception {
        // A 100 x 100 green PNG is written into the face directory under the stored file name, so
        // the grid can load it.
        Bitmap face = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.GREEN);
        new File(FaceFileUtil.getFaceDir()).mkdirs();
        FileOutputStream out = new FileOutputStream(FaceFileUtil.getFaceDir() + "showtestc0m0.png");
        face.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        FaceInfo info = new FaceInfo();
        info.setFileName("showtestc0m0.png");
        FaceManager.getInstance().addFace(info);
        // Reload so getFaces includes the new row; its index there is used as the grid position.
        FaceManager.getInstance().reloadFaces();
        click(R.id.v_make_moji_face);
        GridView grid = (GridView) popupView(R.id.gv_face);
        int position = 0;
        // Scans for the added face; the loop has no bound, so it throws IndexOutOfBoundsException
        // if the face is not in the list.
        while (!"showtestc0m0.png".equals(FaceManager.getInstance().getFaces().get(position).getFileName())) {
            position++;
        }
        // Simulates picking that grid cell, passing no view and the position as both position and
        // id.
        grid.performItemClick(null, position, position);
        idle();
        return workspace.getCurLayer();
    }

    /**
     * Colour at the middle pixel, where the tests expect an added face to show.
     */
    private int centreOf(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void backgroundIsWhiteOrNone() {
        // The background is white before any choice is made.
        assertEquals(Color.WHITE, workspace.exportBitmap(100).getPixel(5, 5));
        click(R.id.v_make_moji_bg);
        // The popup marks the current choice: white is ticked and none hidden while the background
        // is white.
        assertEquals(View.VISIBLE, popupView(R.id.iv_pick_white).getVisibility());
        assertEquals(View.GONE, popupView(R.id.iv_pick_none).getVisibility());
        clickInPopup(R.id.btn_none);
        // Picking an option closes the popup, and exports turn transparent.
        assertFalse(popup().isShowing());
        assertEquals(Color.TRANSPARENT, workspace.exportBitmap(100).getPixel(5, 5));
        click(R.id.v_make_moji_bg);
        assertEquals(View.VISIBLE, popupView(R.id.iv_pick_none).getVisibility());
        clickInPopup(R.id.btn_white);
        assertEquals(Color.WHITE, workspace.exportBitmap(100).getPixel(5, 5));
    }

    @Test
    public void albumImageIsCroppedAndSetAsBackground() throws Exception {
        click(R.id.v_make_moji_bg);
        clickInPopup(R.id.btn_album);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri uri = Uri.fromFile(MakeMojiTestSupport.redBluePng(400, 200));
        // Feeds the picked image back as the picker's result, which makes the activity start
        // CropActivity with it.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent cropIntent = shadow.getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());

        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        idle();
        crop.findViewById(R.id.rl_done).performClick();
        // CropActivity's own result intent is passed back, so the workspace gets exactly what the
        // crop produced.
        shadow.receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        idle();
        Bitmap export = workspace.exportBitmap(720);
        // Same layout as CropActivityTest: red left, blue right, and the image band from row 180
        // to 540, so row 30 is white background.
        assertEquals(Color.RED, export.getPixel(90, 360));
        assertEquals(Color.BLUE, export.getPixel(630, 360));
        assertEquals(Color.WHITE, export.getPixel(360, 30));
    }

    @Test
    public void emptyTextIsRefusedThenATextLayerIsAdded() {
        click(R.id.v_make_moji_text);
        clickInPopup(R.id.btn_done);
        assertTrue("the input stays open", popup().isShowing());
        assertNull(workspace.getCurLayer());
        ((EditText) popupView(R.id.et_input)).setText("Hi");
        clickInPopup(R.id.btn_done);
        TextLayerView layer = (TextLayerView) workspace.getCurLayer();
        assertEquals("Hi", layer.getTextView().getText().toString());
        // After a successful add the latest popup is the style panel, recognised by its btn_input.
        assertTrue("the style panel opens", popup().isShowing());
        assertNotNull(popupView(R.id.btn_input));
    }

    @Test
    public void textIsEditedByInputButtonOrDoubleTap() {
        TextLayerView layer = addText("Hi");
        int width = layer.getLayerWidth();
        // The frame's text button brings back the closed style panel.
        popup().dismiss();
        // Child 2 of the frame is the text button, in the order border, delete, text, move.
        frame().getChildAt(2).performClick();
        assertTrue(popup().isShowing());
        assertNotNull(popupView(R.id.btn_input));
        clickInPopup(R.id.btn_input);
        assertEquals("Hi", ((EditText) popupView(R.id.et_input)).getText().toString());
        editText("Hello there");
        assertEquals("Hello there", layer.getTextView().getText().toString());
        assertTrue("the layer fits the longer text", layer.getLayerWidth() > width);

        float x = workspace.getWidth() / 2f;
        float y = workspace.getHeight() / 2f;
        // Two taps at the centre, where the layer sits, count as a double tap and reopen the input
        // filled with the current text.
        tap(x, y);
        tap(x, y);
        assertEquals("Hello there", ((EditText) popupView(R.id.et_input)).getText().toString());
        editText("Bye");
        assertEquals("Bye", layer.getTextView().getText().toString());
    }

    /**
     * The frame is the first child of the workspace's last child; its children run border, delete,
     * text, move, as the tests use them.
     */
    private ViewGroup frame() {
        return (ViewGroup) ((ViewGroup) workspace.getChildAt(workspace.getChildCount() - 1)).getChildAt(0);
    }

    /**
     * A page of the style panel's ViewPager in the latest popup: page 0 sets the text colour, page
     * 1 the background.
     */
    private View page(int position) {
        return ((ViewGroup) popupView(R.id.vp_content)).getChildAt(position);
    }

    @Test
    public void textColoursByPresetOrColourBarAndPresetsMatchTheLayer() {
        TextLayerView layer = addText("Hi");
        int red = activity.getResources().getColor(R.color.pick_color_red);
        // The third preset on page 0 is red and sets the text colour.
        page(0).findViewById(R.id.rb_color3).performClick();
        assertEquals(red, layer.getTextColor());

        // The colour bar gives the swatch drawn under the finger, on its right half too.
        View bar = page(1).findViewById(R.id.cp_color_pick);
        float x = bar.getWidth() * 0.8f;
        bar.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, x, 5));
        // The bar is drawn into a bitmap so the expected colour is whatever it paints under the
        // finger, not a fixed value.
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        assertEquals(drawn.getPixel((int) x, 5), layer.getBackgroundColor());
        // A bar pick hides page 1's preset row by setting its alpha to 0.
        assertEquals(0f, page(1).findViewById(R.id.rg_pick_color).getAlpha(), 0);

        // Reopened, the panel checks the presets equal to the layer's colours and hides a row
        // whose colour is off the presets.
        tap(2, 2);
        assertNull(workspace.getCurLayer());
        assertFalse(popup().isShowing());
        tap(workspace.getWidth() / 2f, workspace.getHeight() / 2f);
        assertSame(layer, workspace.getCurLayer());
        assertTrue(((RadioButton) page(0).findViewById(R.id.rb_color3)).isChecked());
        assertEquals(1f, page(0).findViewById(R.id.rg_pick_color).getAlpha(), 0);
        assertEquals(0f, page(1).findViewById(R.id.rg_pick_color).getAlpha(), 0);

        // The first background preset is transparent, and picking it shows the preset row again.
        page(1).findViewById(R.id.rb_color1).performClick();
        assertEquals(Color.TRANSPARENT, layer.getBackgroundColor());
        assertEquals(1f, page(1).findViewById(R.id.rg_pick_color).getAlpha(), 0);
    }

    @Test
    public void savedFaceIsAddedAsAnImageLayer() throws Exception {
        LayerView layer = addFace();
        assertTrue(layer instanceof ImageLayerView);
        idle();
        assertEquals(Color.GREEN, centreOf(workspace.exportBitmap(720)));
    }

    @Test
    public void albumFaceGoesThroughTheMatteScreen() throws Exception {
        click(R.id.v_make_moji_face);
        clickInPopup(R.id.btn_album);
        Intent pick = shadow.getNextStartedActivity();
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(MakeMojiTestSupport.redBluePng(400, 200))));
        Intent matte = shadow.getNextStartedActivity();
        assertEquals(MatteOptimizationActivity.class.getName(), matte.getComponent().getClassName());
        // The matte screen is told it serves make-moji and is handed a parcelable under key_info.
        assertTrue(matte.getBooleanExtra("is_make_moji", false));
        assertNotNull(matte.getParcelableExtra("key_info"));

        Bitmap head = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        head.eraseColor(Color.MAGENTA);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        head.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // The matte result is the head as PNG bytes under head_data; a magenta head makes its
        // placement visible in the export.
        shadow.receiveResult(matte, Activity.RESULT_OK, new Intent().putExtra("head_data", bytes.toByteArray()));
        idle();
        assertTrue(workspace.getCurLayer() instanceof ImageLayerView);
        assertEquals(Color.MAGENTA, centreOf(workspace.exportBitmap(720)));
    }

    @Test
    public void layersAreSelectedMovedScaledRotatedAndDeleted() throws Exception {
        LayerView layer = addFace();
        idle();
        float cx = workspace.getWidth() / 2f;
        float cy = workspace.getHeight() / 2f;
        int width = layer.getLayerWidth();
        // A corner tap clears the selection, so the centre tap after it is what selects the face.
        tap(2, 2);
        assertNull(workspace.getCurLayer());
        tap(cx, cy);
        assertSame(layer, workspace.getCurLayer());

        workspace.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, cx, cy));
        workspace.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, cx + 20, cy + 10));
        workspace.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, cx + 20, cy + 10));
        // Dragging from the centre by (20, 10) adds exactly that to the layer's offset.
        assertEquals(20, layer.getOffsetPoint().x);
        assertEquals(10, layer.getOffsetPoint().y);
        idle();

        // Two fingers spread to twice their span, then turn a quarter.
        cx += 20;
        cy += 10;
        // The centre moved with the drag. Fingers start 40 px apart across it, spread to 80 px,
        // then swing to a vertical 80 px span: scale 80 / 40 = 2 and a turn of 90 degrees.
        workspace.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, cx - 20, cy));
        workspace.dispatchTouchEvent(ev(pointer(MotionEvent.ACTION_POINTER_DOWN), cx - 20, cy, cx + 20, cy));
        workspace.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, cx - 40, cy, cx + 40, cy));
        workspace.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, cx, cy - 40, cx, cy + 40));
        workspace.dispatchTouchEvent(ev(pointer(MotionEvent.ACTION_POINTER_UP), cx, cy - 40, cx, cy + 40));
        workspace.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, cx, cy - 40));
        assertEquals(width * 2, layer.getLayerWidth());
        assertEquals(90f, layer.getRotation(), 0.01);

        idle();

        // The frame's buttons: delete, text, move, after its border. Dragging the move button
        // from 50 px right of the centre to 100 px below it doubles and turns the layer again.
        ViewGroup frame = frame();
        // Pressing the move button makes the next workspace drag scale and turn about the layer
        // centre: 50 px right to 100 px below gives 100 / 50 = 2 and another 90 degrees, so 4
        // times the width and rotation 180.
        frame.getChildAt(3).dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 1, 1));
        workspace.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, cx + 50, cy));
        workspace.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, cx, cy + 100));
        workspace.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, cx, cy + 100));
        assertEquals(width * 4, layer.getLayerWidth());
        assertEquals(180f, layer.getRotation(), 0.01);
        // Child 1 is the delete button; the layer leaves the workspace and nothing stays selected.
        frame.getChildAt(1).performClick();
        assertNull(workspace.getCurLayer());
        assertEquals(-1, workspace.indexOfChild(layer));
    }

    @Test
    public void shareViewSharesAndSavesAtSevenTwentyWithTheBadge() throws Exception {
        // Registers the three share targets as installed, so each share button finds its app.
        for (String app : new String[]{"com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        // A face gives the image content beyond the background before sharing.
        addFace();
        click(R.id.rl_share);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v_share).getVisibility());

        // Counts are taken before each click, so sends from other tests do not matter.
        int wx = WXAPIFactory.SENT.size();
        click(R.id.btn_share_wx);
        assertEquals(wx + 1, WXAPIFactory.SENT.size());
        byte[] emoji = ((WXEmojiObject) WXAPIFactory.SENT.get(wx).message.mediaObject).emojiData;
        // The emoji sent to WeChat is 360 wide, half the 720 export.
        assertEquals(360, BitmapFactory.decodeByteArray(emoji, 0, emoji.length).getWidth());
        int qq = Tencent.SHARED.size();
        click(R.id.btn_share_qq);
        assertEquals(qq + 1, Tencent.SHARED.size());
        int wb = WeiboShareSDK.SENT.size();
        click(R.id.btn_share_wb);
        assertEquals(wb + 1, WeiboShareSDK.SENT.size());

        // Empties the album folder first, so the single file found afterwards is the one this
        // click saved.
        File album = AlbumFolder.empty();
        click(R.id.btn_share_save);
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(720, image.getWidth());
        assertEquals(720, image.getHeight());
        Bitmap mark = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.mark);
        // The top-right corner matches the mark drawable's centre colour, where the badge is
        // drawn; bottom-left stays the white background.
        assertEquals(centreOf(mark), image.getPixel(715, 5));
        assertEquals(Color.WHITE, image.getPixel(5, 715));

        click(R.id.btn_finish);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingAsksForConfirmation() {
        // Back does not finish at once; it opens a dialog, and only its positive button finishes.
        click(R.id.rl_back);
        assertFalse(activity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
