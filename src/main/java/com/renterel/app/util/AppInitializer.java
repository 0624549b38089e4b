/*
 * Starts the app's shared services at launch: the data managers, the download library, the image
 * loader and the face-tracking kit. initModelsAsync stores the built-in faces on its own thread
 * and then loads the face models, and the static facesReady latch lets awaitFaces block only until
 * the faces are stored. releaseFaceKits undoes the face work by clearing the emoji_data directory
 * when it exists and then releasing the kit.
 */
package com.renterel.app.util;

import android.content.Context;

import com.garvenor.imageprocessingkit.kits.FaceMarkKits;
import com.liulishuo.filedownloader.FileDownloader;
import com.renterel.app.common.AppContext;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.ModuleManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.welrodor.xcommon.utils.TempUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AppInitializer {

    /** Open until the built-in faces and module of the current start are stored. */
    private static CountDownLatch facesReady;

    public static void initDataStores(Context context) {
        FaceManager.init(context);
        ModuleManager.init(context);
        FileDownloader.init(context);
    }

    public static void initFaceModels(Context context) {
        // Both paths are built on the face directory, which ends in a slash, so the file names are
        // appended directly.
        String model = FaceFileUtil.getFaceDir(context) + "roboman-landmark-model.bin";
        String haar =  FaceFileUtil.getFaceDir(context) + "haar_roboman_ff_alt2.xml";
        FaceMarkKits.getInstance().initKits(model, haar);
    }

    public static void initModelsAsync(final Context context) {
        final CountDownLatch ready = new CountDownLatch(1);
        // Each call gets a fresh latch, and the thread counts down its own local copy, so an older
        // thread finishing cannot open a newer latch.
        facesReady = ready;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FaceAssets.initFaces(context);
                } finally {
                    // Counting down in finally releases awaitFaces even if storing the faces
                    // throws, so waiters are never left blocked.
                    ready.countDown();
                }
                // This runs after the latch opens, so awaitFaces callers may go on while the
                // models are still loading.
                initFaceModels(context);
            }
        }).start();
    }

    /**
     * Blocks until initModelsAsync has stored the built-in faces and module; FaceActivity reads
     * them first thing.
     */
    public static void awaitFaces() {
        try {
            // facesReady is only assigned in initModelsAsync, so that method must have been called
            // first.
            facesReady.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and the flag is restored so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }

    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY);
        config.denyCacheImageMultipleSizesInMemory();
        // The cast binds to maxMemory before the division: a 256 MiB heap gives a 64 MiB memory
        // cache.
        config.memoryCacheSize((int) Runtime.getRuntime().maxMemory() / 4);
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(100 * 1024 * 1024); // 100 MiB
        // LIFO starts the most recently queued image first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 5 * 1000));
        ImageLoader.getInstance().init(config.build());
    }


    /**
     * 释放人脸识别组件
     */
    public static void releaseFaceKits() {
        // 清除缓存
        List<String> tempFaceFiles = findTempEmojiData();
        TempUtil.clearTemp(AppContext.appContext, tempFaceFiles);

        // 释放人脸识别
        FaceMarkKits.getInstance().releaseKits();
    }

    private static List<String> findTempEmojiData() {
        String emojiDataPath = TempUtil.getToolDir(AppContext.appContext) + File.separator + "emoji_data";
        File emojiData = new File(emojiDataPath);
        // Stays null when the directory is missing, and that null is what reaches
        // TempUtil.clearTemp.
        List<String> files = null;
        if (emojiData.exists()) {
            files = new ArrayList<String>();
            files.add(emojiDataPath);
        }
        return files;
    }
}
