/*
 * Runs FaceActivity against a StubServer, stored as the server URL for each test, with
 * FileDownloader's service started. The tests cover the module panel's paging, previews,
 * download-and-apply, offline listing, refetching of a missing preview zip, list retry and the
 * share report. They check what the panel shows, FaceActivity's static module id and the requests
 * the server recorded. storeModule prepares disk and database as a finished download leaves them
 * and must run before start. start builds the activity and waits until the panel's grid exists.
 */
package com.renterel.app.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.renterel.app.view.module.ModulePanelDriver.*;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.renterel.app.R;
import com.renterel.app.activity.FaceActivity;
import com.renterel.app.data.ModuleManager;
import com.renterel.app.data.source.local.model.ModuleInfo;
import com.renterel.app.data.source.remote.ServiceFactory;
import com.renterel.app.util.AppInitializer;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.util.FaceRenderer;
import com.renterel.app.util.Prefs;
import com.renterel.app.util.WaitFor;
import com.renterel.app.util.RequestGate;
import com.renterel.app.xml.FaceXmlReader;
import com.renterel.app.xml.model.TJFace;
import com.renterel.stubserver.StubServer;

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

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The module panel's jobs through FaceActivity as the app starts it, against the replacement
 * server (stubs/server: three modules, two a page, the newest a two-face template, the oldest a
 * one-frame one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ModulePanelTest {

    /**
     * By their 13-digit prefix the titles run newest first: TWO, MID, then OLD; BUILT_IN is the
     * template the app already has.
     */
    private static final String TWO = "1490000000300c400030m400030", MID = "1490000000200c400030m400030",
            OLD = ONE_FRAME, BUILT_IN = "1484126601173c400030m400030";

    private Application app;
    private StubServer server;
    private ActivityController<FaceActivity> controller;
    private FaceActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        Prefs.putPref(app, ServiceFactory.PREF_SERVER_URL, server.url());
        Prefs.putPref(app, "firstLaunch", false);
        // Static gate, reset so that a cool-down left by an earlier test cannot drop clicks.
        RequestGate.busy = false;
        startDownloads();
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before start.
        if (controller != null)
            controller.pause().stop().destroy();
        server.stop();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(FaceActivity.class).setup();
        WaitFor.until(new Callable<Boolean>() {
            public Boolean call() {
                return controller.get().findViewById(R.id.grid_content) != null;
            }
        });
        activity = controller.get();
    }

    /** The module stored as the app leaves it after a download: both zips in the face folder. */
    private void storeModule(String title, boolean withShowZip) throws Exception {
        AppInitializer.awaitFaces();
        // Fetches the template zip, plus the show zip when asked, with the server's sign in the
        // query, and writes each under its own name in the face folder.
        for (String name : withShowZip ? new String[]{title, "show" + title} : new String[]{title}) {
            InputStream in = new URL(server.url() + "template/" + name + ".zip?sign=" + server.sign).openStream();
            OutputStream out = new FileOutputStream(FaceFileUtil.getFaceDir(app) + name + ".zip");
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            out.close();
            in.close();
        }
        ModuleInfo module = new ModuleInfo();
        module.setTitle(title);
        module.setBtid("3");
        // The first 13 characters become the sort, e.g. 1490000000100 for OLD.
        module.setSort(title.substring(0, 13));
        module.setStatus(true);
        ModuleManager.getInstance().saveModule(module);
    }

    @Test
    public void onlineThePanelPagesThroughTheListUntilNoMore() throws Exception {
        start();
        waitForModules(activity, 2);
        // Listing the first page also fetched both listed modules' show zips to disk.
        assertTrue(FaceFileUtil.hasFace("show" + TWO + ".zip") && FaceFileUtil.hasFace("show" + MID + ".zip"));

        pullUp(activity);
        waitForModules(activity, 3);
        // The second list request, made for the pulled page, went out with btid 2.
        assertEquals("2", server.received("expressionTemplate/getList").get(1).get("btid"));

        // A third pull finds no more modules: a toast says so and the row count stays 3.
        pullUp(activity);
        WaitFor.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(app.getString(R.string.alert_no_more));
            }
        });
        assertEquals(3, panel(activity).getRefreshableView().getCount());
    }

    @Test
    public void aListedModulesPreviewIsRenderedWithTheCurrentFace() throws Exception {
        start();
        waitForModules(activity, 2);
        final ImageView preview = row(activity, 0).findViewById(R.id.iv_module);
        WaitFor.until(new Callable<Boolean>() {
            public Boolean call() {
                return preview.getDrawable() != null;
            }
        });
        // Which of the two newest modules is row 0 is not assumed, so the shown bitmap must equal,
        // pixel for pixel, one of two renders at size 200 made with the current face or faces.
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        boolean matches = false;
        for (String title : Arrays.asList(TWO, MID)) {
            TJFace template = FaceXmlReader.parseFace(FaceFileUtil.getFaceDir(app) + "show" + title + ".xml");
            // A two-face template needs both faces and both infos; a one-face template needs only
            // the main ones.
            Bitmap expected = template.isDoubleFace()
                    ? FaceRenderer.renderFaceWithTwoFaces(app, template, FaceActivity.mainFaceBitmap, FaceActivity.altFaceBitmap,
                    FaceActivity.originalFaceInfo, FaceActivity.secondOriginalFaceInfo, 200)
                    : FaceRenderer.renderFace(app, template, FaceActivity.mainFaceBitmap, FaceActivity.originalFaceInfo, 200);
            matches |= expected.sameAs(shown);
        }
        assertTrue(matches);
    }

    @Test
    public void choosingAModuleNotOnDiskFetchesItsSignDownloadsUnzipsAndAppliesIt() throws Exception {
        start();
        waitForModules(activity, 2);
        row(activity, 1).performClick();
        // The clicked row's title is taken from whichever module is marked selected, without
        // assuming the list order.
        final String title = ModuleManager.getInstance().isTitleSelected(TWO) ? TWO : MID;
        assertTrue(ModuleManager.getInstance().isTitleSelected(title));
        // While the module downloads, the row shows its loading overlay.
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.rl_loading).getVisibility());

        WaitFor.until(new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(FaceActivity.currentModuleId);
            }
        });
        // The zip request carried the sign the server hands out.
        assertEquals(server.sign, server.received("template/" + title + ".zip").get(0).get("sign"));
        assertTrue(FaceFileUtil.hasFace(title + ".xml"));
        assertTrue(ModuleManager.getInstance().findModule(title).getStatus());
        // Once applied, the module is stored active and is no longer marked selected.
        assertFalse(ModuleManager.getInstance().isTitleSelected(title));
    }

    @Test
    public void theOneFrameModuleOnTheNextPageIsDownloadedAndPreviewedStill() throws Exception {
        start();
        chooseOneFrameModule(activity);
        View preview = activity.findViewById(R.id.preView);
        assertEquals(View.VISIBLE, preview.getVisibility());
        Bitmap still = ((BitmapDrawable) ((ImageView) preview).getDrawable()).getBitmap();
        // a playing preview would have moved on by now
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // assertSame checks that the very same bitmap object is still shown after 500 ms of real
        // and looper time.
        assertSame(still, ((BitmapDrawable) ((ImageView) preview).getDrawable()).getBitmap());
    }

    @Test
    public void offlineThePanelListsStoredModulesAndAStoredOneAppliesAtOnce() throws Exception {
        // Stored with both zips before going offline, so the panel can list it without the server.
        storeModule(OLD, true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        waitForModules(activity, 2);
        // newest sort first: the stored module, active, then the built-in one
        assertEquals(OLD, FaceActivity.currentModuleId);
        // Row 1 is the built-in template; it is stored locally and applies at once, before any
        // looper run.
        row(activity, 1).performClick();
        assertEquals(BUILT_IN, FaceActivity.currentModuleId);
        // Offline, neither a list nor a sign was requested.
        assertTrue(server.received("expressionTemplate/getList").isEmpty());
        assertTrue(server.received("expressionTemplate/getSign").isEmpty());
    }

    @Test
    public void aStoredModuleWhoseZipIsGoneIsFetchedAgain() throws Exception {
        storeModule(MID, false);
        start();
        waitForModules(activity, 2);
        // The stored module lacked its show zip, so starting requested it again and wrote it to
        // disk.
        assertFalse(server.received("template/show" + MID + ".zip").isEmpty());
        assertTrue(FaceFileUtil.hasFace("show" + MID + ".zip"));
    }

    @Test
    public void aFailedListIsRetriedOnce() throws Exception {
        // Two queued failures: the first list request and its single retry both fail.
        server.failNext("expressionTemplate/getList");
        server.failNext("expressionTemplate/getList");
        start();
        WaitFor.until(new Callable<Boolean>() {
            public Boolean call() {
                return server.received("expressionTemplate/getList").size() == 2;
            }
        });
        // Another 500 ms of looper time brings no third request, and the panel stays empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, server.received("expressionTemplate/getList").size());
        assertEquals(0, panel(activity).getRefreshableView().getCount());
    }

    @Test
    public void theShareButtonReportsTheModuleInUse() throws Exception {
        start();
        activity.findViewById(R.id.shareBtn).performClick();
        WaitFor.until(new Callable<Boolean>() {
            public Boolean call() {
                return !server.received("log/report").isEmpty();
            }
        });
        Map<String, String> report = server.received("log/report").get(0);
        // The report's extra field carries the id of the module in use when share was pressed.
        assertEquals(FaceActivity.currentModuleId, report.get("extra"));
        assertEquals(ServiceFactory.apiKey, report.get("authorityKey"));
        assertNotNull(report.get("uuid"));
    }
}
