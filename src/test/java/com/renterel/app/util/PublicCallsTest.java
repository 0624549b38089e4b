/*
 * Points the app's base URL at a StubServer for each test, through the server-URL preference that
 * ServiceFactory.getBaseUrl reads. The test then makes the album and camera collection calls and
 * the default event report, and checks what the server recorded for each path. The server is
 * started fresh in setUp and stopped in tearDown.
 */
package com.renterel.app.util;

import android.content.Context;

import com.renterel.app.common.AppContext;
import com.renterel.app.data.source.remote.ServiceFactory;
import com.renterel.app.data.source.remote.model.BaseResponse;
import com.renterel.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** LogReporter.EventUploader.reportDefault and ApiFactory's album and camera collection. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        Prefs.putPref(RuntimeEnvironment.getApplication(), ServiceFactory.PREF_SERVER_URL, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void reportAndImageCollectionReachTheServer() throws Exception {
        ApiFactory.AndroidAlbumApi album = ApiFactory.createRetrofit(ServiceFactory.getBaseUrl())
                .create(ApiFactory.AndroidAlbumApi.class);
        // execute() blocks until the response arrives, so the request is done before the server's
        // record is read on the lines below.
        BaseResponse answer = album.collectAlbumImage(ServiceFactory.apiKey, "u1", "a.png", "QUJD", "phone")
                .execute().body();
        assertEquals(0, answer.code);
        assertEquals("a.png", server.received("collectAndroidAlbumEmotionHDImage").get(0).get("fileName"));

        ApiFactory.AndroidCameraApi camera = ApiFactory.createRetrofit(ServiceFactory.getBaseUrl())
                .create(ApiFactory.AndroidCameraApi.class);
        answer = camera.collectCameraImage(ServiceFactory.apiKey, "u1", "c.png", "QUJD", "phone").execute().body();
        assertEquals(0, answer.code);
        assertEquals("c.png", server.received("collectAndroidCameraEmotionHDImage").get(0).get("fileName"));

        // The report may arrive after reportDefault returns, so the loop polls every 50 ms for up
        // to 100 rounds (5 s); if nothing arrives, reports.get(0) fails.
        LogReporter.EventUploader.reportDefault();
        List<Map<String, String>> reports = server.received("log/report");
        for (int i = 0; i < 100 && reports.isEmpty(); i++) {
            Thread.sleep(50);
            reports = server.received("log/report");
        }
        Context context = AppContext.appContext;
        // The uuid sent must equal the id DeviceId derives for the app context.
        assertEquals(DeviceId.getDeviceUuid(context), reports.get(0).get("uuid"));
        assertEquals(ServiceFactory.apiKey, reports.get(0).get("authorityKey"));
    }
}
