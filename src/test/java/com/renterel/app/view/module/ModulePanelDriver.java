/*
 * Helpers that work FaceActivity's module panel through its UI. startDownloads must run before any
 * download is needed. waitForModules polls until the panel's grid holds an exact row count, and
 * pullUp drags the grid upward to load the next page. chooseOneFrameModule chains these to pick
 * the module at position 2 and waits until FaceActivity reports it as current.
 */
package com.renterel.app.view.module;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.renterel.app.R;
import com.renterel.app.activity.FaceActivity;
import com.renterel.app.util.RequestGate;
import com.renterel.app.util.WaitFor;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/** Drives FaceActivity's module panel as a user does: waits for its rows, pulls for the next page, chooses. */
public class ModulePanelDriver {

    /** The replacement server's oldest module, on the list's second page: its template has one frame. */
    public static final String ONE_FRAME = "1490000000100c400030m400030";

    /** FileDownloader's in-process service, created and started as the system does. */
    public static void startDownloads() {
        // Robolectric drops the main looper's pending messages after each test: a batch of
        // FileDownloader's UI hand-overs dropped so would hold back all later ones
        FileDownloader.disableAvoidDropFrame();
        // create, then startCommand with flags 0 and start id 1, the calls the system makes on a
        // started service.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
    }

    public static PullToRefreshGridView panel(Activity activity) {
        return activity.findViewById(R.id.grid_content);
    }

    public static void waitForModules(final Activity activity, final int count) throws Exception {
        WaitFor.until(new Callable<Boolean>() {
            public Boolean call() {
                PullToRefreshGridView panel = panel(activity);
                // The panel may not exist yet, so a missing view counts as not ready; the row
                // count must match exactly.
                return panel != null && panel.getRefreshableView().getCount() == count;
            }
        });
    }

    public static View row(Activity activity, int position) {
        GridView grid = panel(activity).getRefreshableView();
        return grid.getAdapter().getView(position, null, grid);
    }

    public static void pullUp(Activity activity) {
        PullToRefreshGridView view = panel(activity);
        long t = SystemClock.uptimeMillis();
        // Four events 20 ms apart at the same x, starting 10 px above the bottom and rising 80 px
        // per step (y, y-80, y-160, y-240): a down, two moves and an up, a 240 px drag from the
        // grid's end.
        float x = view.getWidth() / 2f, y = view.getHeight() - 10;
        for (int i = 0; i < 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y - i * 80, 0));
        }
    }

    /** Pulls the second page in, chooses the one-frame module and waits until it is downloaded and applied. */
    public static void chooseOneFrameModule(Activity activity) throws Exception {
        // Two rows on the first page; the pull brings the third, the one-frame module at position
        // 2.
        waitForModules(activity, 2);
        pullUp(activity);
        waitForModules(activity, 3);
        // a cool-down left by an earlier test would drop the click
        RequestGate.busy = false;
        row(activity, 2).performClick();
        WaitFor.until(new Callable<Boolean>() {
            public Boolean call() {
                return ONE_FRAME.equals(FaceActivity.currentModuleId);
            }
        });
    }
}
