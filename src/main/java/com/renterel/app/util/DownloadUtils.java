/*
 * Starts zip downloads through the FileDownloader library into the face directory from
 * FaceFileUtil, either as a parallel queue for a list of modules or as a single task, and can
 * pause all running tasks. Progress and completion reach the caller only through the
 * FileDownloadSampleListener it passes in. Each queued task carries its module as a tag, so the
 * listener can tell the tasks apart.
 */
package com.renterel.app.util;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.renterel.app.data.source.remote.model.RemoteModuleList;

import java.util.ArrayList;
import java.util.List;

public class DownloadUtils {

    private static String ZIP_SUFFIX = ".zip";
    private static String EXP_SUFFIX = ".exp";

    public static void cancelAllDownloads() {
        // pauseAll stops every task of the shared downloader, not only the ones started here.
        FileDownloader.getImpl().pauseAll();
    }

    /**
     * A null or empty list returns before any queue is made. Each module is fetched from baseUrl +
     * "show" + titl + ".zip?sign=" + latestTime. It is stored in the face folder under the same
     * name, without the query.
     */
    public static void downloadModules(String baseUrl, String latestTime, List<RemoteModuleList.RemoteModule> newModules, FileDownloadSampleListener downloadListener) {
        if (newModules == null || newModules.size() == 0) {
            return;
        }

        FileDownloadQueueSet queue = new FileDownloadQueueSet(downloadListener);
        List<BaseDownloadTask> downloadTask = new ArrayList<>();

        for (int i = 0; i < newModules.size(); i++) {
            // Every URL carries latestTime as its sign value, and titl is used as given.
            String zipFileUrl = baseUrl + "show" + newModules.get(i).titl + ZIP_SUFFIX + "?sign=" + latestTime;
            downloadTask.add(FileDownloader.getImpl().create(zipFileUrl).setTag(newModules.get(i))
                    .setPath(FaceFileUtil.getFaceDir() + "show" + newModules.get(i).titl + ZIP_SUFFIX));
        }
        // Progress callbacks are turned off, so the listener receives state changes such as
        // completion or error but no progress updates.
        queue.disableCallbackProgressTimes();
        // Each task retries up to two times before reporting an error.
        queue.setAutoRetryTimes(2);
        // downloadTogether runs the tasks in parallel, and nothing starts until start is called.
        queue.downloadTogether(downloadTask);
        queue.start();
    }

    public static void downloadModule(String baseUrl, String module, String latestTime, FileDownloadSampleListener downloadListener) {
        // Unlike downloadModules, there is no show prefix: module is the full base name, and the
        // file is saved as module + .zip.
        String zipFileUrl = baseUrl + module + ZIP_SUFFIX + "?sign=" + latestTime;
        FileDownloader.getImpl().create(zipFileUrl).setAutoRetryTimes(2).setPath(FaceFileUtil.getFaceDir() + module + ZIP_SUFFIX)
                .setListener(downloadListener).start();

    }

}
