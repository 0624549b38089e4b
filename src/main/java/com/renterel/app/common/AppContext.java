/*
 * Application entry point that stores the application context in a static field. It then sets up
 * storage and libraries in a fixed order: face directory, temp folder, image loader, data stores,
 * asynchronous model loading, and push registration.
 */
package com.renterel.app.common;

import android.app.Application;
import android.content.Context;

import com.renterel.app.util.AppInitializer;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.util.LogReporter;
import com.welrodor.xcommon.utils.TempUtil;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class AppContext extends Application {

    /** 上下文 */
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        initSdks();
    }

    private void initSdks() {
        // Assigned before the init steps below, which all receive it.
        appContext = getApplicationContext();

        FaceFileUtil.ensureFaceDir(appContext);
        TempUtil.createFolderIfNotExist(appContext);
        AppInitializer.initImageLoader(appContext);
        AppInitializer.initDataStores(appContext);
        AppInitializer.initModelsAsync(appContext);
        registerPush();
    }

    private void registerPush() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        // On success the string the push SDK passes back is recorded through LogReporter. Failures
        // are ignored.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String s) {
                LogReporter.recordAction(s);
            }

            @Override
            public void onFailure(String s, String s1) {

            }
        });
        mPushAgent.setDebugMode(false);
    }
}
