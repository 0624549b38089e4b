/*
 * Exercises FaceActivity's share sheet under Robolectric. Each test opens the editor, clicks its
 * share button and clicks targets in the popup's content view. step() then polls until the SDK
 * classes' static lists (WXAPIFactory.SENT, Tencent.SHARED, WeiboShareSDK.SENT), the stub server
 * or a toast shows the outcome. Target apps count as installed only when added to the shadow
 * package manager. The shared_count preference stays 0 when nothing is installed. One-frame tests
 * need a stub server and a downloaded one-frame module, while animated tests use the editor's
 * default content.
 */
package com.renterel.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.renterel.app.R;
import com.renterel.app.data.source.local.facade.MyMojiLocalDataSource;
import com.renterel.app.data.source.remote.ServiceFactory;
import com.renterel.app.util.AlbumFolder;
import com.renterel.app.util.AppInitializer;
import com.renterel.app.util.Prefs;
import com.renterel.app.view.module.ModulePanelDriver;
import com.renterel.stubserver.StubServer;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXEmojiObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FaceActivity's share sheet: WeChat, QQ and Weibo through their stand-ins, and the album. */
@RunWith(RobolectricTestRunner.class)
public class FaceShareTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<FaceActivity> controller;
    private FaceActivity activity;
    private View sheet;
    private StubServer server;
    /**
     * One 30-second budget for the whole test, fixed when the instance is created. JUnit creates a
     * new instance for every test, so each test gets its own deadline.
     */
    private final long deadline = System.currentTimeMillis() + 30000;

    @Before
    public void clearStandIns() {
        // These lists are static and outlive a test, so they are emptied first so that get(0) is
        // this test's share.
        WXAPIFactory.SENT.clear();
        Tencent.SHARED.clear();
        WeiboShareSDK.SENT.clear();
    }

    @After
    public void stopServer() {
        // Only some tests start a server, so it may still be null here.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void animationGoesToWechatAsGifAndToQqAsCachedFile() throws Exception {
        install("com.tencent.mm", "com.tencent.mobileqq");
        openShareSheet(false);
        tap(R.id.v_wx);
        // The share completes in the background, so this loops until WXAPIFactory records a
        // request or the deadline fails the test.
        while (WXAPIFactory.SENT.isEmpty()) {
            step();
        }
        SendMessageToWX.Req req = WXAPIFactory.SENT.get(0);
        // Animated content goes as a WXEmojiObject holding GIF bytes, with a thumbnail 130 pixels
        // wide.
        assertTrue(isGif(((WXEmojiObject) req.message.mediaObject).emojiData));
        assertEquals(130, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());

        tap(R.id.v_qq);
        while (Tencent.SHARED.isEmpty()) {
            step();
        }
        File cached = new File(Tencent.SHARED.get(0).getString("imageLocalUrl"));
        // QQ gets a file path, not bytes: a GIF named scn in the external cache folder.
        assertEquals(new File(activity.getExternalCacheDir(), "scn"), cached);
        assertTrue(isGif(Files.readAllBytes(cached.toPath())));
        assertEquals(2, sharedCount());
    }

    @Test
    public void oneFrameGoesFlattenedToWechatQqAndWeibo() throws Exception {
        install("com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo");
        openShareSheet(true);
        tap(R.id.v_wx);
        while (WXAPIFactory.SENT.isEmpty()) {
            step();
        }
        byte[] png = ((WXImageObject) WXAPIFactory.SENT.get(0).message.mediaObject).imageData;
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The top-left pixel's alpha is 0xFF, so the one frame reaches WeChat as a PNG with no
        // transparent background.
        assertEquals(0xFF, image.getPixel(0, 0) >>> 24);

        tap(R.id.v_qq);
        while (Tencent.SHARED.isEmpty()) {
            step();
        }
        byte[] jpeg = Files.readAllBytes(new File(Tencent.SHARED.get(0).getString("imageLocalUrl")).toPath());
        // These are the two bytes every JPEG file starts with, so QQ receives a JPEG for one
        // frame.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);

        tap(R.id.v_wb);
        while (WeiboShareSDK.SENT.isEmpty()) {
            step();
        }
        byte[] weibo = WeiboShareSDK.SENT.get(0).multiMessage.mediaObject.imageData;
        assertEquals(130, BitmapFactory.decodeByteArray(weibo, 0, weibo.length).getWidth());
        assertEquals(3, sharedCount());
    }

    @Test
    public void animatedWeiboShareSignsInAndUploadsTheGif() throws Exception {
        server = StubServer.start(0);
        // Only this test points the Weibo URL preference at the stub server, where the animated
        // Weibo share signs in and posts to 2/statuses/upload.json.
        Prefs.putPref(app, ServiceFactory.PREF_WEIBO_URL, server.weiboUrl());
        install("com.sina.weibo");
        openShareSheet(false);
        // a refused upload is not reported as shared
        server.failNext("2/statuses/upload.json");
        tap(R.id.v_wb);
        // Waits until the refused request arrives. The 25 further steps, about half a second plus
        // idling, give the app time to react before the check that no success toast appeared.
        while (server.received("2/statuses/upload.json").isEmpty()) {
            step();
        }
        for (int i = 0; i < 25; i++) {
            step();
        }
        assertFalse(ShadowToast.showedToast(app.getString(R.string.weibo_share_success)));

        tap(R.id.v_wb);
        while (!ShadowToast.showedToast(app.getString(R.string.weibo_share_success))) {
            step();
        }
        // Index 1 is the second upload. It carries a non-empty access_token and a GIF as its pic
        // part.
        assertFalse(server.received("2/statuses/upload.json").get(1).get("access_token").isEmpty());
        assertTrue(isGif(server.files("2/statuses/upload.json").get(1).get("pic")));
        // Two, although the first upload was refused, so this count follows the attempts made and
        // not the success toast.
        assertEquals(2, sharedCount());
    }

    @Test
    public void weiboSignInWithoutValidTokenShowsItsCode() throws Exception {
        openShareSheet(false);
        Bundle answer = new Bundle();
        answer.putString("code", "21327");
        // Built with activity.new because WeiboShareListener is an inner class of FaceActivity. It
        // is fed an answer holding only a code, and the toast appends that code after " code: ".
        activity.new WeiboShareListener("scn").onComplete(answer);
        assertEquals(app.getString(R.string.weibo_auth_failed) + " code: 21327", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingIsSentToAppsThatAreNotInstalled() throws Exception {
        openShareSheet(false);
        tap(R.id.v_wx);
        tap(R.id.v_qq);
        tap(R.id.v_wb);
        // Nothing arrives to poll for, so a fixed 300 ms sleep and one idle give any background
        // work its chance before the check that nothing was sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WXAPIFactory.SENT.isEmpty() && Tencent.SHARED.isEmpty() && WeiboShareSDK.SENT.isEmpty());
        assertEquals(0, sharedCount());
    }

    @Test
    public void savingAsksForStorageAndRefusesWhenDenied() throws Exception {
        openShareSheet(false);
        tap(R.id.v_save);
        // Without the permission granted, tapping save only requests WRITE_EXTERNAL_STORAGE.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The user denies; the editor comes back to the foreground.
        controller.pause().resume();
        assertEquals(app.getString(R.string.alert_no_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingOneFrameGivesBadgedPng() throws Exception {
        File saved = saveToAlbum(true);
        assertTrue(saved.getName().endsWith(".png"));
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        // The badge (placeholder colour E91E63) sits in the top right corner.
        assertEquals(0xFFE91E63, image.getPixel(image.getWidth() - 2, 2));
    }

    @Test
    public void savingAnimationGivesGifAndMyMojiRow() throws Exception {
        File saved = saveToAlbum(false);
        assertTrue(isGif(Files.readAllBytes(saved.toPath())));
        // The saved GIF's file name also becomes the first row that MyMojiLocalDataSource loads.
        assertEquals(saved.getName(), new MyMojiLocalDataSource(app).loadMojis().get(0).getFileName());
    }

    /** Grants storage, saves from the share sheet and returns the one file the album then holds. */
    private File saveToAlbum(boolean oneFrame) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Emptied before saving, so the single file listed afterwards is the one this save wrote.
        File album = AlbumFolder.empty();
        openShareSheet(oneFrame);
        tap(R.id.v_save);
        while (!ShadowToast.showedToast(app.getString(R.string.alert_save_album_done))) {
            step();
        }
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        return saved[0];
    }

    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // A bare PackageInfo with only the name is enough to make the package count as
            // installed.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Opens the editor and its share sheet; asked for one frame, on the replacement server's
     * one-frame module, as the module panel downloads it.
     */
    private void openShareSheet(boolean oneFrame) throws Exception {
        AppInitializer.awaitFaces();
        // For one frame, the stub server and the module downloads must be started before the
        // editor is built, and the module is chosen after it exists.
        if (oneFrame) {
            server = StubServer.start(0);
            Prefs.putPref(app, ServiceFactory.PREF_SERVER_URL, server.url());
            ModulePanelDriver.startDownloads();
        }
        controller = Robolectric.buildActivity(FaceActivity.class).setup();
        activity = controller.get();
        if (oneFrame) {
            ModulePanelDriver.chooseOneFrameModule(activity);
        }
        activity.findViewById(R.id.shareBtn).performClick();
        // The share sheet is a PopupWindow, so tap() looks its views up in the latest popup's
        // content view, not in the activity.
        sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void tap(int id) {
        sheet.findViewById(id).performClick();
    }

    private int sharedCount() {
        return (Integer) Prefs.getPref(app, "shared_count", 0);
    }

    private static boolean isGif(byte[] data) {
        // GIF data starts with the ASCII text GIF8. The null and length checks keep the String
        // constructor from reading past a short or missing array.
        return data != null && data.length > 6 && new String(data, 0, 4).equals("GIF8");
    }

    /** Lets the background work and the main looper go on, until the test's deadline. */
    private void step() throws InterruptedException {
        // Fails with "timed out" once the test's deadline passes, which bounds every polling loop.
        assertTrue("timed out", System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep lets background threads move on between idles of the main looper.
        Thread.sleep(20);
    }
}
