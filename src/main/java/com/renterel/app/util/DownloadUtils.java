package com.renterel.app.util;

import com.liulishuo.filedownloader.m;
import com.liulishuo.filedownloader.n;
import com.liulishuo.filedownloader.s;
import com.renterel.app.data.source.remote.model.RemoteModuleList;

import java.util.ArrayList;
import java.util.List;

public class DownloadUtils {

    private static String ZIP_SUFFIX = ".zip";
    private static String EXP_SUFFIX = ".exp";

    public static void cancelAllDownloads() {
        s.a().b();
    }

    /**
     * A null or empty list returns before any queue is made. Each module is fetched from baseUrl +
     * "show" + titl + ".zip?sign=" + latestTime. It is stored in the download dir under the same
     * name, without the query.
     */
    public static void downloadModules(String baseUrl, String latestTime, List<RemoteModuleList.RemoteModule> newModules, n downloadListener) {
        if (newModules == null || newModules.size() == 0) {
            return;
        }

        m queue = new m(downloadListener);
        List downloadTask = new ArrayList<>();

        for (int i = 0; i < newModules.size(); i++) {
            String zipFileUrl = baseUrl + "show" + newModules.get(i).titl + ZIP_SUFFIX + "?sign=" + latestTime;
            downloadTask.add(s.a().a(zipFileUrl).a(newModules.get(i))
                    .a(FaceFileUtil.getDownloadDir() + "show" + newModules.get(i).titl + ZIP_SUFFIX));
        }
        queue.b();
        queue.a(2);
        queue.a(downloadTask);
        queue.a();
    }

    /**
     * Unlike downloadModules, no "show" prefix is added. module is used as given in both the URL
     * and the local file name.
     */
    public static void downloadModule(String baseUrl, String module, String latestTime, n downloadListener) {
        String zipFileUrl = baseUrl + module + ZIP_SUFFIX + "?sign=" + latestTime;
        s.a().a(zipFileUrl).c(2).a(FaceFileUtil.getDownloadDir() + module + ZIP_SUFFIX)
                .a(downloadListener).c();

    }

}
