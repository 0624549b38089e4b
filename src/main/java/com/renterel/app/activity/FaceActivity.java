/*
 * Runs the face-editing screen. A module template (a TJFace made of frames and layers) is laid
 * onto a canvas, and the user's face bitmap, any second face and the material stickers tied to
 * them become draggable LayerViews. Frames are then rendered for the preview, for saving to the
 * album and for sharing. onCreate loads the active template and the first FaceInfo, and initViews
 * wires the popups and calls applyFace, which builds the views from the template's base frame.
 * Touch callbacks keep each material following its face through CoordinateChange snapshots, and
 * syncFaceInfo/syncSecondFaceInfo write the edited geometry back into FaceInfo. renderFrame
 * redraws any template frame by combining that frame's layer data with the current view
 * transforms. Module lists and archives arrive through Rx requests and download listeners, and a
 * module joins the bottom panel only once its zip is present on disk.
 */
package com.renterel.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.renterel.app.R;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.ModuleManager;
import com.renterel.app.data.source.local.facade.MyMojiLocalDataSource;
import com.renterel.app.data.source.remote.ServiceFactory;
import com.renterel.app.common.AppContext;
import com.renterel.app.common.BaseActivity;
import com.renterel.app.common.model.CoordinateChange;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.data.source.local.model.ModuleInfo;
import com.renterel.app.data.source.local.model.MyMoji;
import com.renterel.app.data.source.remote.model.ExpressionSign;
import com.renterel.app.data.source.remote.model.RemoteModuleList;
import com.renterel.app.data.source.remote.model.WeiBoResponse;
import com.renterel.app.module.makemoji.activity.MakeMojiActivity;
import com.renterel.app.taskqueue.TaskQueue;
import com.renterel.app.taskqueue.model.Releasable;
import com.renterel.app.taskqueue.model.TaskRequest;
import com.renterel.app.util.AlbumSaver;
import com.renterel.app.util.AppInitializer;
import com.renterel.app.util.AppInstallChecker;
import com.renterel.app.util.ApiFactory;
import com.renterel.app.util.BitmapUtils;
import com.renterel.app.util.DensityUtil;
import com.renterel.app.util.DialogUtils;
import com.renterel.app.util.DownloadUtils;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.util.FaceRenderer;
import com.renterel.app.util.GuideHelper;
import com.renterel.app.util.LogReporter;
import com.renterel.app.util.NetworkChecker;
import com.renterel.app.util.PointMath;
import com.renterel.app.util.Prefs;
import com.renterel.app.util.ThreadUtils;
import com.renterel.app.util.ToastUtils;
import com.renterel.app.util.ZipUtils;
import com.renterel.app.view.FaceLayerView;
import com.renterel.app.view.FaceLayout;
import com.renterel.app.view.GuideDialog;
import com.renterel.app.view.LayerView;
import com.renterel.app.view.SharePopup;
import com.renterel.app.view.TimerImageView;
import com.renterel.app.view.face.FaceChoicePopup;
import com.renterel.app.view.module.ModulePopup;
import com.renterel.app.xml.layer.BackgroundLayerInfo;
import com.renterel.app.xml.layer.FaceLayerInfo;
import com.renterel.app.xml.layer.MaterialLayerInfo;
import com.renterel.app.xml.model.TJBackgroudLayer;
import com.renterel.app.xml.model.TJFace;
import com.renterel.app.xml.model.TJFaceLayer;
import com.renterel.app.xml.model.TJFrame;
import com.renterel.app.xml.model.TJLayer;
import com.renterel.app.xml.model.TJMaterialLayer;
import com.welrodor.share.ShareManager;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FaceActivity extends BaseActivity {

    /**
     * Bitmap drawn for the main face layer (any face layer whose face number is not 2). applyFace
     * replaces it on every call, and applyFace also falls back to it for the second face when no
     * second bitmap has been chosen.
     */
    public static Bitmap mainFaceBitmap;
    /**
     * Bitmap for the face layer with face number 2. onCreate clears it, so a template with two
     * faces shows the main bitmap twice until applySecondFace supplies a separate one.
     */
    public static Bitmap altFaceBitmap;

    /**
     * Refreshed when the screen loads a face and on each sync of the main or second face geometry.
     */
    public static long lastEditTime;
    /**
     * Title of the module whose template is applied. onModuleSelected compares against it to skip
     * re-applying the same module, and it is stored with saved GIFs and sent with the share
     * report. It starts null, so the first selection is always applied.
     */
    public static String currentModuleId;
    public static String currentFileName;
    /**
     * Second face's file name; onCreate starts it equal to the main one and onDoubleFaceSelected
     * sets the two apart.
     */
    public static String secondFileName;
    /**
     * True only when the base frame of the last fully applied template contains a face layer
     * numbered 2. applyFace resets it before scanning the layers, and the second-face coordinate
     * and sync paths do nothing while it is false.
     */
    public static boolean hasSecondFace;

    /**
     * Copy of faceInfo that syncFaceInfo rebuilds on each edit with the user's face width,
     * rotation, location and material reference points. The share button stores it through
     * faceRepository.
     */
    public static FaceInfo originalFaceInfo;
    /**
     * Geometry for the second face, used as the reference frame for materials numbered 2. It is
     * set by applySecondFace, or created lazily as a copy of the main FaceInfo by applyFace or
     * syncSecondFaceInfo. onDestroy clears it.
     */
    public static FaceInfo secondOriginalFaceInfo;

    private FaceLayout workLayout;
    private TJFace face;
    private FaceInfo faceInfo;

    /**
     * Template size in template units; layoutCanvas divides the laid-out size by one of these to
     * get scale, so they must be set before it runs.
     */
    private int baseWidth, baseHeight;
    private int canvasWidth, canvasHeight;
    private int layoutWidth, layoutHeight;
    /**
     * View pixels per template unit on the editing canvas. Layer infos are built with it, and
     * renderFrame divides view scales by it to move them into its own 360-pixel-wide output scale.
     */
    private float scale = 1f;
    /**
     * Middle of the laid-out canvas. The same Point instance is handed to every LayerView as its
     * origin, and layoutCanvas updates it in place.
     */
    private Point center = new Point();

    /**
     * Last entry of the most recent module page. Its btid and ortm are the cursor for the next
     * page. While it is null, loadMoreModules restarts from the first list.
     */
    private RemoteModuleList.RemoteModule lastModule;
    private ModulePopup bottomModuleView;
    private SharePopup sharePopup;

    private SsoHandler ssoHandler;

    /**
     * Template data of the base frame's face layers, used in renderFrame and the sync methods as
     * the reference that other frames' face angle, scale and location are compared with.
     */
    FaceLayerInfo mainFaceLayer;
    FaceLayerInfo secondFaceLayer;

    /**
     * Template data of each material attached to the main face, keyed by the material's
     * reference-object index. A later material with the same index replaces the earlier entry in
     * both this map and the view map.
     */
    Map<Integer, MaterialLayerInfo> mainMaterialInfos = new WeakHashMap<>();
    /**
     * Editor views of the main face's materials under the same keys as mainMaterialInfos;
     * renderFrame uses a hit here to take the user's edits into account.
     */
    Map<Integer, LayerView> mainMaterialViews = new WeakHashMap<>();
    LayerView mainFaceLayerView;
    /**
     * Snapshot per material view of its scale, rotation and offset relative to the main face view.
     * updateMainCoordinates rebuilds it and repositionMainLayers reads it while the face is
     * dragged.
     */
    Map<LayerView, CoordinateChange> mainViewChanges = new WeakHashMap<>();

    /**
     * Same three maps and view as above, for the face numbered 2 and its materials.
     */
    Map<Integer, MaterialLayerInfo> secondMaterialInfos = new WeakHashMap<>();
    Map<Integer, LayerView> secondMaterialViews = new WeakHashMap<>();
    LayerView secondFaceLayerView;
    Map<LayerView, CoordinateChange> secondViewChanges = new WeakHashMap<>();

    TimerImageView previewView;

    ModuleManager moduleRepository;
    FaceManager faceRepository;
    FaceChoicePopup faceSelector;

    /**
     * 1 while the rendered preview covers the editor, 0 while the user edits layers. onResume
     * re-renders only in state 1, and the layer listener switches between the two states.
     */
    int previewState = 1;

    /**
     * Kept so onDestroy can unsubscribe requests still in flight.
     */
    protected Subscription remoteModuleSubscription, expressionSignSubscription;

    /**
     * Asks for the first page of modules only when a network is available; offline, nothing is
     * requested and initViews fills the panel from locally stored modules instead. Results and
     * errors reach remoteModuleSubscriber on the main thread.
     */
    private void fetchModuleList() {
        if (NetworkChecker.isNetworkAvailable(this)) {
            remoteModuleSubscription = ServiceFactory.getModuleService(hasRetried)
                    .getModules(ServiceFactory.apiKey)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(remoteModuleSubscriber);
        }
    }

    /**
     * Pull-to-refresh handler for the module panel. Offline it only ends the refresh. With no page
     * loaded yet it restarts from the first list. Otherwise it requests the items that follow
     * lastModule's btid and ortm.
     */
    private void loadMoreModules() {
        if (!NetworkChecker.isNetworkAvailable(this)) {
            bottomModuleView.finishRefresh();
        } else {
            if (lastModule == null) {
                bottomModuleView.finishRefresh();
                fetchModuleList();
            } else {
                remoteModuleSubscription = ServiceFactory.getModulesApi()
                        .getModuleItems(ServiceFactory.apiKey, lastModule.btid, lastModule.ortm)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(remoteModuleSubscriber);
            }
        }
    }

    /**
     * Shared by the first-page and next-page requests, so each error path and completion ends the
     * panel's refresh state before anything else.
     */
    Observer<RemoteModuleList> remoteModuleSubscriber = new Observer<RemoteModuleList>() {
        @Override
        public void onCompleted() {
            if (bottomModuleView != null) {
                bottomModuleView.finishRefresh();
            }
        }

        @Override
        public void onError(Throwable t) {
            if (bottomModuleView != null) {
                bottomModuleView.finishRefresh();
            }
            // an empty page surfaces as an error mentioning List.size(); other errors are retried once
            if (t.getMessage() == null) {
                // hasRetried is only ever set to true, so across both error branches at most one
                // retry happens for the lifetime of the activity.
                if (!hasRetried) {
                    hasRetried = true;
                    loadMoreModules();
                }
            } else if (t.getMessage().contains("java.util.List.size()")) {
                // The no-more toast only appears while paging; an empty first list stays silent.
                if (lastModule != null) {
                    ToastUtils.showToast(getString(R.string.alert_no_more));
                }
            } else {
                if (!hasRetried) {
                    hasRetried = true;
                    loadMoreModules();
                }
            }
        }

        @Override
        public void onNext(RemoteModuleList tempModules) {
            onModulesLoaded(tempModules);
        }

        // Sets lastModule to the page's last entry, then sorts each entry. A title that is known
        // locally and whose "show" zip exists gets its btid and sort refreshed and goes straight
        // into the panel. A known title without that zip loses its stored record and is downloaded
        // again. Unknown titles are queued as well. For example, a page of A (stored, zip
        // present), B (stored, zip missing) and C (new) adds A now and hands B and C to
        // downloadModules.
        public void onModulesLoaded(RemoteModuleList tempModules) {
            LogReporter.recordAction("onNext" + tempModules.result.size());
            int len = tempModules.result.size();
            lastModule = tempModules.result.get(len - 1);
            List<RemoteModuleList.RemoteModule> modules = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                RemoteModuleList.RemoteModule tempModule = tempModules.result.get(i);
                if (moduleRepository.hasModule(tempModule.titl)) {
                    if (FaceFileUtil.faceExists(getApplicationContext(), "show" +
                            tempModule.titl + ".zip")) {
                        ModuleInfo temp = moduleRepository.findModule(tempModule.titl);
                        temp.setBtid(tempModule.btid);
                        temp.setSort(tempModule.ortm);
                        moduleRepository.saveModule(temp);
                        bottomModuleView.addModule(temp);
                        continue;
                    } else moduleRepository.deleteModule(tempModule.titl);
                }
                modules.add(tempModule);
            }
            // Only the queued modules are downloaded. Each completed task whose file
            // FaceFileUtil.hasFace accepts becomes a new ModuleInfo built from the task's tag,
            // which the cast expects to be its RemoteModule, and is saved and added to the panel.
            DownloadUtils.downloadModules(tempModules.expressionTemplateURLHeader,
                    tempModules.sign, modules, new FileDownloadSampleListener() {
                        @Override
                        protected void completed(BaseDownloadTask task) {
                            super.completed(task);
                            LogReporter.recordEvent("completed" + task.getFilename());
                            String fileName = task.getFilename();
                            if (FaceFileUtil.hasFace(fileName)) {
                                ModuleInfo temp = new ModuleInfo();
                                RemoteModuleList.RemoteModule tempModule = (RemoteModuleList
                                        .RemoteModule) task.getTag();
                                temp.setTitle(tempModule.titl);
                                temp.setBtid(tempModule.btid);
                                temp.setSort(tempModule.ortm);
                                moduleRepository.saveModule(temp);
                                bottomModuleView.addModule(temp);
                            }
                        }
                    });
        }

    };

    private boolean hasRetried = false;

    /**
     * Preference keys for the share counter and for whether the user has already answered the
     * rating prompt.
     */
    private static final String PREF_SHARED_COUNT = "shared_count", PREF_COMMENTED = "commented";

    /**
     * Reads, adds one, stores and returns the new count. The default is 0, so the first share
     * returns 1 and the fifth returns 5, which is what the modulo-5 prompt checks look for.
     */
    private int incrementSharedCount() {
        int count = (Integer) Prefs.getPref(this, PREF_SHARED_COUNT, 0) + 1;
        Prefs.putPref(this, PREF_SHARED_COUNT, count);
        return count;
    }

    /**
     * Reads the count without changing it; onResume uses this because the share handlers have
     * already incremented it.
     */
    private int getSharedCount() {
        return (Integer) Prefs.getPref(this, PREF_SHARED_COUNT, 0);
    }

    private boolean isCommented() {
        return (Boolean) Prefs.getPref(this, PREF_COMMENTED, false);
    }

    private void setCommented(boolean commented) {
        Prefs.putPref(this, PREF_COMMENTED, commented);
    }

    /**
     * Shows a centred popup with three choices over the root layout. Feedback and store rating
     * both set the commented flag, which stops the modulo-5 prompts for good. "Next time" leaves
     * the flag false, so the prompt can return at the next multiple of five.
     */
    private void showCommentPopup() {
        final View contentView = LayoutInflater.from(this).inflate(R
                .layout.pop_up_comment, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setSoftInputMode
                (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so the focusable, outside-touchable popup is dismissed by
        // touches outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.center_pop_button_anim);
        popupWindow.showAtLocation((View) findViewById(R.id.activity_face), Gravity.CENTER, 0, 0);
        contentView.findViewById(R.id.tv_feedback).setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(FaceActivity.this, "FACE_feedback");
                Intent intent = new Intent(FaceActivity.this, FeedBackActivity.class);
                startActivity(intent);
                setCommented(true);
                popupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.tv_comment).setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(FaceActivity.this, "FACE_comment");
                // If no app handles the market URI, startActivity throws and the flag stays false.
                // The finally block still closes the popup in both cases.
                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    setCommented(true);
                } catch (Exception e) {

                } finally {
                    popupWindow.dismiss();
                }
            }
        });
        contentView.findViewById(R.id.tv_next_time).setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(FaceActivity.this, "FACE_next_time");
                popupWindow.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face);
        moduleRepository = ModuleManager.getInstance();
        faceRepository = FaceManager.getInstance();
        // face and faceInfo must be loaded before initViews, which builds the canvas from them.
        // On a first launch the built-in faces and module are still being stored.
        AppInitializer.awaitFaces();
        face = moduleRepository.loadActiveFace();
        faceInfo = faceRepository.getFirstFace();
        currentFileName = faceInfo.getFileName();
        // Both names start at the first face, so a single-face template and a double-face template
        // begin from the same face.
        secondFileName = currentFileName;
        altFaceBitmap = null;
        // Results are delivered on the main thread, so they cannot arrive before onCreate returns.
        // By then initViews has created bottomModuleView, which onModulesLoaded uses without a
        // null check.
        fetchModuleList();
        initViews();

        AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://sns.whalecloud.com/sina2/callback",
                "email,direct_messages_read,friendships_groups_read,statuses_to_me_read");
        // onActivityResult forwards authorization results to this handler, and the Weibo GIF share
        // starts its client sign-in through it.
        ssoHandler = new SsoHandler(this, authInfo);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String name = intent.getStringExtra("fileName");
        if (name != null) {
            dismissPanels();
            faceInfo = faceRepository.findFace(name);
            currentFileName = name;
            applyFace(face, faceInfo);
            syncFaceInfo();
            ThreadUtils.runOnMainThreadDelayed(300, new Runnable() {
                @Override
                public void run() {
                    bottomModuleView.refreshGrid();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview animation while the screen is hidden; onResume restarts it by
        // rendering again when the preview state is 1.
        previewView.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ssoHandler != null) {
            // Lets the Weibo SSO flow finish; without this, WeiboShareListener would never be
            // called back after the client sign-in screen.
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sharePopup.isShowing()) {
            sharePopup.dismiss();
            if (!isCommented()) {
                if (getSharedCount() % 5 == 0) {
                    showCommentPopup();
                }
            }
        }
        if (previewState == 1) {
            ThreadUtils.runOnMainThreadDelayed(300, new Runnable() {
                @Override
                public void run() {
                    refreshPreview();
                }
            });
        }
    }

    /**
     * Builds the screen once. It shows a guide, binds the canvas listeners, applies the loaded
     * face, snapshots it into originalFaceInfo, creates the face, share and module popups, and
     * finally attaches the module panel after a delay.
     */
    private void initViews() {
        boolean firstUsed = (boolean) Prefs.getPref(this, "firstLaunch", true);
        // The first launch shows the full guide dialog and clears the flag; later launches go
        // through GuideHelper instead.
        if (firstUsed) {
            GuideDialog dialog = new GuideDialog();
            dialog.show(this);
            Prefs.putPref(this, "firstLaunch", false);
        } else {
            GuideHelper helper = new GuideHelper();
            helper.show(this);
        }
        workLayout = (FaceLayout) findViewById(R.id.workLayout);
        previewView = (TimerImageView) findViewById(R.id.preView);
        previewView.setAvailable(true);
        // Selecting a layer always hides the preview and enters editing. Clearing the selection
        // while editing re-renders the preview. Clearing it while the preview shows instead enters
        // editing with the main face layer selected.
        workLayout.setLayerListener(new FaceLayout.LayerSelectionListener() {
            @Override
            public void onLayerSelected() {
                previewState = 0;
                previewView.setVisibility(View.GONE);
            }

            @Override
            public void onLayerCleared() {
                if (previewState == 0) {
                    refreshPreview();
                    bottomModuleView.refreshGrid();
                } else {
                    previewState = 0;
                    previewView.setVisibility(View.GONE);
                    workLayout.selectLayer(mainFaceLayerView.getIndex());
                }
            }
        });
        // applyFace must run before the copy below so originalFaceInfo starts from the face
        // geometry that is actually on the canvas.
        applyFace(face, faceInfo);
        lastEditTime = System.currentTimeMillis();
        originalFaceInfo = faceInfo.copy();
        bindActionButtons();
        faceSelector = new FaceChoicePopup(this);
        faceSelector.setListener(new FaceChoicePopup.FaceChoiceListener() {
            @Override
            public void onFaceSelected(String name) {
                currentFileName = name;
                applyFace(face, faceRepository.findFace(name));
                syncFaceInfo();
                ThreadUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        refreshPreview();
                    }
                });
            }

            @Override
            public void onDoubleFaceSelected(String name1, String name2) {
                secondFileName = name2;
                currentFileName = name1;
                applySecondFace(face, faceRepository.findFace(name1), faceRepository.findFace(name2));
                syncFaceInfo();
                syncSecondFaceInfo();
                ThreadUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        refreshPreview();
                    }
                });
            }

            @Override
            public void onAddFace() {
                MobclickAgent.onEvent(FaceActivity.this, "FACE_add_emoji");
                startActivity(new Intent(FaceActivity.this, AddFaceActivity.class));
            }

            @Override
            public void onHidePopup() {
                ThreadUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        bottomModuleView.refreshGrid();
                    }
                });
            }
        });
        sharePopup = new SharePopup(this);
        sharePopup.setListener(new SharePopup.ShareListener() {
            @Override
            public void onSave() {
                MobclickAgent.onEvent(FaceActivity.this, "FACE_save_to_local");
                if (AlbumSaver.checkStoragePermission(FaceActivity.this)) {
                    final ProgressDialog dialog = DialogUtils.showWaitDialog(FaceActivity.this);
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            final List<Bitmap> frames = renderFrames();
                            for (Bitmap frame : frames) {
                                Bitmap badge = BitmapFactory.decodeResource(getResources(), R.mipmap.mark);
                                BitmapUtils.drawCornerBadge(frame, badge);
                            }
                            final boolean result;
                            if (frames.size() == 1) {
                                result = AlbumSaver.saveBitmapToAlbum(frames.get(0));
                            } else if (frames.size() > 1) {
                                ByteArrayOutputStream gifStream;
                                if (face.getTransparency()) {
                                    gifStream = FaceRenderer.encodeBinarizedGif(frames, face.getFrameTime(), face.
                                            getFrameNumList(), 360);
                                } else {
                                    gifStream = FaceRenderer.encodeScaledGif(frames, face.getFrameTime(), face.
                                            getFrameNumList(), 360);
                                }
                                String ts = System.currentTimeMillis() + "";
                                String fileName = "renterel" + ts + ".gif";
                                MyMojiLocalDataSource source = new MyMojiLocalDataSource(AppContext.appContext);
                                MyMoji moji = new MyMoji();
                                moji.setFileName(fileName);
                                moji.setModuleId(currentModuleId);
                                moji.setSort(ts);
                                source.saveMoji(moji);
                                result = AlbumSaver.saveToAlbum(gifStream, fileName);
                            } else {
                                result = false;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    if (result) {
                                        ToastUtils.showToast(AppContext.appContext.getString(R.string.alert_save_album_done));
                                        // The count only moves on a successful save, so failed
                                        // saves never trigger the rating prompt.
                                        if (!isCommented()) {
                                            if (incrementSharedCount() % 5 == 0) {
                                                showCommentPopup();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onWechat() {
                MobclickAgent.onEvent(FaceActivity.this, "FACE_share_to_wx");
                if (AppInstallChecker.isInstalled("com.tencent.mm")) {
                    final ProgressDialog dialog = DialogUtils.showWaitDialog(FaceActivity.this);
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            final List<Bitmap> frames = renderFrames();
                            if (frames.size() == 1) {
                                final Bitmap firstFrame = frames.get(0);
                                final Bitmap shareImage = BitmapUtils.flattenOnWhite(firstFrame);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        new ShareManager(FaceActivity.this).shareImageToWeChat(BitmapUtils.flattenOnWhite(shareImage));
                                        incrementSharedCount();
                                    }
                                });
                            } else if (frames.size() > 1) {
                                final ByteArrayOutputStream gifStream;
                                if (face.getTransparency()) {
                                    gifStream = FaceRenderer.encodeBinarizedGif(frames, face.getFrameTime(), face.
                                            getFrameNumList(), 260);
                                } else {
                                    gifStream = FaceRenderer.encodeScaledGif(frames, face.getFrameTime(), face.
                                            getFrameNumList(), 260);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        new ShareManager(FaceActivity.this).shareEmojiToWeChat(gifStream.toByteArray(), frames.get(0));
                                        incrementSharedCount();
                                    }
                                });
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }

            @Override
            public void onQq() {
                MobclickAgent.onEvent(FaceActivity.this, "FACE_share_to_qq");
                if (AppInstallChecker.isInstalled("com.tencent.mobileqq")) {
                    final ProgressDialog dialog = DialogUtils.showWaitDialog(FaceActivity.this);
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            final List<Bitmap> frames = renderFrames();
                            if (frames.size() == 0) {
                                dialog.dismiss();
                            } else if (frames.size() == 1) {
                                final Bitmap firstFrame = frames.get(0);
                                final Bitmap shareImage = BitmapUtils.flattenOnWhite(firstFrame);
                                AlbumSaver.saveBitmapToCache(shareImage, "scn", ".jpg");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        new ShareManager(FaceActivity.this).shareImageToQQ(getExternalCacheDir().getAbsolutePath() + "/scn");
                                        incrementSharedCount();
                                    }
                                });
                            } else {
                                final ByteArrayOutputStream gifStream;
                                if (face.getTransparency()) {
                                    gifStream = FaceRenderer.encodeBinarizedGif(frames, face.getFrameTime(), face.
                                            getFrameNumList(), 260);
                                } else {
                                    gifStream = FaceRenderer.encodeScaledGif(frames, face.getFrameTime(), face.
                                            getFrameNumList(), 260);
                                }
                                AlbumSaver.saveToCache(gifStream, "scn");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        new ShareManager(FaceActivity.this).shareImageToQQ(getExternalCacheDir().getAbsolutePath() + "/scn");
                                        incrementSharedCount();
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onWeibo() {
                MobclickAgent.onEvent(FaceActivity.this, "FACE_share_to_wb");
                if (AppInstallChecker.isInstalled("com.sina.weibo")) {
                    final ProgressDialog dialog = DialogUtils.showWaitDialog(FaceActivity.this);
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            final List<Bitmap> frames = renderFrames();
                            if (frames.size() == 1) {
                                final Bitmap firstFrame = frames.get(0);
                                final Bitmap shareImage = BitmapUtils.flattenOnWhite(firstFrame);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        new ShareManager(FaceActivity.this).shareImageToWeibo(shareImage);
                                        incrementSharedCount();
                                    }
                                });
                            } else if (frames.size() > 1) {
                                final ByteArrayOutputStream gifStream;
                                if (face.getTransparency()) {
                                    gifStream = FaceRenderer.encodeBinarizedGif(frames, face.getFrameTime(), face.
                                            getFrameNumList(), 260);
                                } else {
                                    gifStream = FaceRenderer.encodeScaledGif(frames, face.getFrameTime(), face.
                                            getFrameNumList(), 260);
                                }
                                AlbumSaver.saveToCache(gifStream, "scn");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        ssoHandler.authorizeClientSso(new WeiboShareListener(getExternalCacheDir().getAbsolutePath() + "/scn"));
                                        incrementSharedCount();
                                    }
                                });
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        });
        final FrameLayout bottomLayout = (FrameLayout) findViewById(R.id.bottomContentLayout);
        bottomModuleView = new ModulePopup(this);
        bottomModuleView.setListener(new ModulePopup.ModuleListener() {
            @Override
            public void onRefresh() {
                loadMoreModules();
            }

            @Override
            public void onModuleSelected(final ModuleInfo module) {
                final String title = module.getTitle();
                if (!title.equals(currentModuleId)) {
                    if (module.getStatus() && FaceFileUtil.faceExists(getApplicationContext(),
                            title + ".zip")) {
                        if (!FaceFileUtil.faceExists(getApplicationContext(),
                                title + ".xml")) {
                            ZipUtils.unzip(FaceFileUtil.getFaceDir(getApplicationContext()) +
                                    title + ".zip");
                        }
                        // The template changes but the current faceInfo is kept, so the user's
                        // face geometry carries into the new module.
                        applyFace(moduleRepository.loadModuleFace(module), faceInfo);
                        currentModuleId = title;
                        bottomModuleView.refreshGrid();
                        ThreadUtils.runOnMainThread(new Runnable() {
                            public void run() {
                                refreshPreview();
                            }
                        });
                    } else {
                        if (module.getStatus()) {
                            moduleRepository.setModuleStatus(title, false);
                        }
                        if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                            // The title stays in the selected set while the sign request, download
                            // and unzip run. Each failure path and the success handler remove it
                            // again and refresh the grid. Offline, nothing happens.
                            moduleRepository.addSelectedTitle(module.getTitle());
                            bottomModuleView.refreshGrid();
                            expressionSignSubscription = ServiceFactory.getExpressionSignApi()
                                    .getExpressionSign(ServiceFactory.apiKey)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<ExpressionSign>() {
                                        @Override
                                        public void call(ExpressionSign tempSign) {
                                            handleSign(tempSign);
                                        }

                                        public void handleSign(ExpressionSign tempSign) {
                                            LogReporter.recordEvent("getExpressionSignApi onNext");
                                            DownloadUtils.downloadModule(tempSign.expressionTemplateURLHeader,
                                                    title, tempSign.sign,
                                                    new FileDownloadSampleListener() {
                                                        @Override
                                                        protected void completed(BaseDownloadTask task) {
                                                            super.completed(task);
                                                            // The OnSubscribe never calls onCompleted, so the
                                                            // title is cleared only in handleResult or onError.
                                                            Observable.create(new Observable.OnSubscribe<Boolean>() {
                                                                        @Override
                                                                        public void call(Subscriber<? super Boolean> subscriber) {
                                                                            // Unzipping runs inside the Observable. Only a
                                                                            // successful unzip marks the module ready and emits
                                                                            // a value; a failed one ends in onError.
                                                                            boolean result = ZipUtils.unzip(FaceFileUtil.getFaceDir(getApplicationContext())
                                                                                    + title + ".zip");
                                                                            if (result) {
                                                                                moduleRepository.setModuleStatus(title, true);
                                                                                subscriber.onNext(result);
                                                                            } else {
                                                                                subscriber.onError(new IllegalStateException("unzip failed: " + title));
                                                                            }
                                                                        }
                                                                    })
                                                                    .subscribeOn(Schedulers.io())
                                                                    .observeOn(AndroidSchedulers.mainThread())
                                                                    .subscribe(new Observer<Boolean>() {
                                                                        @Override
                                                                        public void onCompleted() {
                                                                            moduleRepository.removeSelectedTitle(module.getTitle());
                                                                        }

                                                                        @Override
                                                                        public void onError(Throwable t) {
                                                                            moduleRepository.removeSelectedTitle(module.getTitle());
                                                                            bottomModuleView.refreshGrid();
                                                                        }

                                                                        @Override
                                                                        public void onNext(Boolean result) {
                                                                            handleResult(result);
                                                                        }

                                                                        // The module joins the panel only after a successful
                                                                        // unzip, and is then applied.
                                                                        public void handleResult(Boolean result) {
                                                                            moduleRepository.removeSelectedTitle(module.getTitle());
                                                                            module.setStatus(true);
                                                                            bottomModuleView.addModule(module);
                                                                            // Called again with status now true and the zip
                                                                            // present, so this call applies the module as the
                                                                            // current one.
                                                                            onModuleSelected(module);
                                                                        }
                                                                    });
                                                        }

                                                        @Override
                                                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                                            moduleRepository.removeSelectedTitle(module.getTitle());
                                                            bottomModuleView.refreshGrid();
                                                        }

                                                        @Override
                                                        protected void error(BaseDownloadTask task, Throwable e) {
                                                            moduleRepository.removeSelectedTitle(module.getTitle());
                                                            bottomModuleView.refreshGrid();
                                                        }
                                                    });
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable t) {
                                            handleError(t);
                                        }

                                        public void handleError(Throwable t) {
                                            moduleRepository.removeSelectedTitle(module.getTitle());
                                            bottomModuleView.refreshGrid();
                                        }
                                    });
                        }
                    }
                }
            }
        });
        // Delayed 300 ms so the views created by applyFace have been laid out before the material
        // snapshots are taken and the panel view is attached. Offline, the panel is filled from
        // the modules stored locally.
        ThreadUtils.runOnMainThreadDelayed(300, new Runnable() {
            @Override
            public void run() {
                updateMainCoordinates();
                updateSecondCoordinates();
                bottomLayout.addView(bottomModuleView.createView());
                if (!NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                    bottomModuleView.addModules(moduleRepository.reloadModules());
                }
            }
        });
    }

    /**
     * Binds the four top-level buttons. Share, face choice and background tap do nothing until a
     * template has been loaded into face.
     */
    private void bindActionButtons() {
        findViewById(R.id.v_make_moji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(FaceActivity.this, "FACE_makeMoji");
                startActivity(new Intent(FaceActivity.this, MakeMojiActivity.class));
            }
        });
        findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (face != null) {
                    // Both edited face records are stored before the share popup opens, so the
                    // saved geometry matches what will be rendered.
                    faceRepository.saveFace(originalFaceInfo);
                    faceRepository.saveFace(secondOriginalFaceInfo);
                    sharePopup.show();
                    LogReporter.EventUploader.reportWithExtra(currentModuleId);
                }
            }
        });
        findViewById(R.id.faceBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (face != null) {
                    faceSelector.showPopup();
                }
            }
        });
        findViewById(R.id.bgView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (face != null) {
                    // Tapping the background clears the layer selection, which leads into the
                    // layer listener's onLayerCleared path.
                    workLayout.clearSelection();
                }
            }
        });
    }

    /**
     * Closes both popups; used before swapping faces from a new intent and on destroy.
     */
    private void dismissPanels() {
        faceSelector.dismissPopup();
        sharePopup.dismiss();
    }

    /**
     * A single-frame template is rendered synchronously, opaque, and shown as a still image.
     * Longer templates are rendered inside a task on frameRenderer. The preview starts as soon as
     * the first frame exists, and the remaining frames are appended to the same list afterwards.
     */
    private void refreshPreview() {
        if (face != null) {
            // Stops playing and drops the face shown before's frames: a one-frame face would
            // otherwise play them again once the preview is visible.
            previewView.clear();
            if (face.getTjFrames().size() == 1) {
                Bitmap frame = renderFrame(face.getFirstFrame().getTjLayers(), false);
                previewView.setImageBitmap(frame);
                previewView.setVisibility(View.VISIBLE);
                previewState = 1;
            } else {
                frameRenderer.enqueue(new TaskRequest(new Releasable() {
                    @Override
                    public void release() {
                        List<TJFrame> frames = face.getTjFrames();
                        frameBitmaps.clear();
                        Bitmap firstFrame = renderFrame(face.getFirstFrame().
                                getTjLayers(), false);
                        frameBitmaps.add(firstFrame);
                        previewView.setDelay(face.getFrameTime());
                        previewView.setBitmaps(frameBitmaps);
                        // Each frame is shown for its frame count times the template's frame time;
                        // with a frame time of 100 ms, a frame whose count is 3 stays 300 ms.
                        List<Integer> delayTimes = new ArrayList<>();
                        for (TJFrame frame : face.getTjFrames()) {
                            int frameTime = face.getFrameTime();
                            delayTimes.add(frame.getFrameNum() * frameTime);
                        }
                        previewView.setDelays(delayTimes);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                previewView.setVisibility(View.VISIBLE);
                                previewState = 1;
                            }
                        });
                        // the remaining frames are rendered after the preview has started
                        for (int i = 1; i < frames.size(); i++) {
                            TJFrame frame = frames.get(i);
                            final List<TJLayer> layers = frame.getTjLayers();
                            Bitmap newFrame = renderFrame(layers, false);
                            frameBitmaps.add(newFrame);
                        }
                    }
                }));
            }
        }
    }

    /**
     * Output is always 360 pixels wide. For example, a 720 by 540 template gives a render scale of
     * 0.5 and a 360 by 270 bitmap. The local scale shadows the field, so this.scale below is the
     * editor scale. Opaque renders use RGB_565 on the whiteDark fill and transparent ones use
     * ARGB_8888. Layers are drawn in list order, so later layers cover earlier ones.
     */
    private Bitmap renderFrame(List<TJLayer> layers, boolean transparent) {
        float scale = 360f / face.getWidth();
        Bitmap frame;
        if (transparent) {
            frame = Bitmap.createBitmap((int) (face.getWidth() * scale),
                    (int) (face.getHeight() * scale), Bitmap.Config.ARGB_8888);
        } else {
            frame = Bitmap.createBitmap((int) (face.getWidth() * scale),
                    (int) (face.getHeight() * scale), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(frame);
            canvas.drawColor(getResources().getColor(R.color.whiteDark));
        }
        // Transform of the most recent face layer in this frame. Material layers that follow read
        // it so they move with their face, which means they depend on a face layer earlier in the
        // same list having set it.
        float mainRotateDelta = 0f, mainScaleDelta = 0f;
        Point mainTranslateDelta = null;
        for (int i = 0; i < layers.size(); i++) {
            TJLayer layer = layers.get(i);
            Bitmap layerBitmap = null;
            switch (layer.getNodeName()) {
                case "TJBackgroundLayer": {
                    BackgroundLayerInfo bgLayer = new BackgroundLayerInfo((TJBackgroudLayer) layer, scale);
                    layerBitmap = FaceFileUtil.loadFaceBitmap(getApplicationContext(), bgLayer.getTitle(), bgLayer.getImageType());
                    if (layerBitmap != null) {
                        // The background's drawing scale maps its bitmap width onto the width the
                        // layer info computed at render scale.
                        float layerScale = 1f * bgLayer.getScaledWidth() / layerBitmap.getWidth();
                        frame = BitmapUtils.drawStickerWithOptions(frame, layerBitmap, bgLayer.getAngleDegrees(), layerScale, bgLayer.getCenterPoint(), 255, false);
                    }
                }
                break;
                case "TJMaterialLayer": {
                    MaterialLayerInfo mtlLayer = new MaterialLayerInfo((TJMaterialLayer) layer, scale);
                    layerBitmap = FaceFileUtil.loadFaceBitmap(getApplicationContext(), mtlLayer.getTitle(), mtlLayer.getImageType());
                    if (layerBitmap != null) {
                        if (mtlLayer.getFaceNumber() == 2) {
                            MaterialLayerInfo oldLayer = secondMaterialInfos.get(mtlLayer.getReferenceObject());
                            LayerView newLayer = secondMaterialViews.get(mtlLayer.getReferenceObject());
                            float mtlRotation;
                            float mtlScale;
                            PointF dataPoint, screenPoint;
                            // A material the user has a view for combines three things: its angle
                            // in this frame, the user's rotation change of its view against the
                            // base template, and this frame's face rotation relative to the face
                            // view.
                            if (newLayer != null) {
                                mtlRotation = mtlLayer.getAngleDegrees() + (newLayer.getRotation() - oldLayer.getAngleDegrees()) + (mainRotateDelta - secondFaceLayerView.getRotation());
                                // Moves the view's scale from editor scale to render scale. A view
                                // scale of 1.2 with editor scale 2 and render scale 0.5 gives 1.2
                                // / 2 * 0.5 = 0.3, which is then divided by the base template's
                                // material scale.
                                float layerScale = newLayer.getScale() / this.scale * scale;
                                mtlScale = mtlLayer.getScale() * (layerScale / oldLayer.getScale());
                                PointF referencePoint, targetPoint;
                                PointF dataReference, screenReference;
                                dataReference = new PointF(oldLayer.getLocationPoint());
                                screenReference = new PointF(newLayer.getOffsetPoint());
                                // Maps the base material location back through the material view
                                // and face view into face-relative coordinates, then forward
                                // through this frame's face transform to find where the material
                                // sits.
                                referencePoint = PointMath.inverseTransformFull(dataReference, screenReference, newLayer.getScale(), newLayer.getRotation(), new
                                        PointF(secondFaceLayerView.getOffsetPoint()), secondFaceLayerView.getScale(), secondFaceLayerView.getRotation());
                                targetPoint = PointMath.scaleRotateOffset(referencePoint, new PointF(mainTranslateDelta), mainScaleDelta, mainRotateDelta);
                                dataPoint = new PointF(mtlLayer.getLocationPoint());
                                screenPoint = PointMath.transformPoint(dataPoint, mtlScale, mtlRotation, targetPoint);
                                frame = BitmapUtils.drawStickerWithOptions(frame, layerBitmap, mtlRotation, mtlScale, new Point((int) screenPoint.x, (int) screenPoint.y), 255,
                                        false);
                            } else {
                                // With no editor view for this index, the stored reference point
                                // of the second face and the layer's own scaled width place the
                                // material, still turned and moved with this frame's face.
                                mtlRotation = mtlLayer.getAngleDegrees();
                                mtlRotation = mainRotateDelta - secondFaceLayerView.getRotation() + mtlRotation;
                                mtlScale = 1f * mtlLayer.getScaledWidth() / layerBitmap.getWidth();
                                PointF targetPoint;
                                PointF sourcePoint, offsetPoint;
                                sourcePoint = new PointF(secondOriginalFaceInfo.getReferenceByIndex(mtlLayer.getReferenceObject()));
                                offsetPoint = new PointF(mainTranslateDelta);
                                targetPoint = PointMath.scaleRotateOffset(sourcePoint, offsetPoint, mainScaleDelta, mainRotateDelta);
                                dataPoint = new PointF(mtlLayer.getLocationPoint());
                                screenPoint = PointMath.transformPoint(dataPoint, mtlScale, mtlRotation, targetPoint);
                                frame = BitmapUtils.drawStickerWithOptions(frame, layerBitmap, mtlRotation, mtlScale, new Point((int) screenPoint.x, (int) screenPoint.y), 255, false);
                            }
                        } else {
                            // Same placement as above, measured against the main face view and the
                            // main faceInfo.
                            MaterialLayerInfo oldLayer = mainMaterialInfos.get(mtlLayer.getReferenceObject());
                            LayerView newLayer = mainMaterialViews.get(mtlLayer.getReferenceObject());
                            float mtlRotation;
                            float mtlScale;
                            PointF dataPoint, screenPoint;
                            if (newLayer != null) {
                                mtlRotation = mtlLayer.getAngleDegrees() + (newLayer.getRotation() - oldLayer.getAngleDegrees()) + (mainRotateDelta - mainFaceLayerView.getRotation());
                                float layerScale = newLayer.getScale() / this.scale * scale;
                                mtlScale = mtlLayer.getScale() * (layerScale / oldLayer.getScale());
                                PointF referencePoint, targetPoint;
                                PointF dataReference, screenReference;
                                dataReference = new PointF(oldLayer.getLocationPoint());
                                screenReference = new PointF(newLayer.getOffsetPoint());
                                referencePoint = PointMath.inverseTransformFull(dataReference, screenReference, newLayer.getScale(), newLayer.getRotation(), new
                                        PointF(mainFaceLayerView.getOffsetPoint()), mainFaceLayerView.getScale(), mainFaceLayerView.getRotation());
                                targetPoint = PointMath.scaleRotateOffset(referencePoint, new PointF(mainTranslateDelta), mainScaleDelta, mainRotateDelta);
                                dataPoint = new PointF(mtlLayer.getLocationPoint());
                                screenPoint = PointMath.transformPoint(dataPoint, mtlScale, mtlRotation, targetPoint);
                                frame = BitmapUtils.drawStickerWithOptions(frame, layerBitmap, mtlRotation, mtlScale, new Point((int) screenPoint.x, (int) screenPoint.y), 255,
                                        false);
                            } else {
                                mtlRotation = mtlLayer.getAngleDegrees();
                                mtlRotation = mainRotateDelta - mainFaceLayerView.getRotation() + mtlRotation;
                                mtlScale = 1f * mtlLayer.getScaledWidth() / layerBitmap.getWidth();
                                PointF targetPoint;
                                PointF sourcePoint, offsetPoint;
                                sourcePoint = new PointF(faceInfo.getReferenceByIndex(mtlLayer.getReferenceObject()));
                                offsetPoint = new PointF(mainTranslateDelta);
                                targetPoint = PointMath.scaleRotateOffset(sourcePoint, offsetPoint, mainScaleDelta, mainRotateDelta);
                                dataPoint = new PointF(mtlLayer.getLocationPoint());
                                screenPoint = PointMath.transformPoint(dataPoint, mtlScale, mtlRotation, targetPoint);
                                frame = BitmapUtils.drawStickerWithOptions(frame, layerBitmap, mtlRotation, mtlScale, new Point((int) screenPoint.x, (int) screenPoint.y), 255,
                                        false);
                            }
                        }
                    }
                }
                break;
                case "TJFaceLayer": {
                    FaceLayerInfo faceLayer = new FaceLayerInfo((TJFaceLayer) layer, scale);
                    // A face layer sets the frame's face transform and draws the face bitmap with
                    // the alpha and invert flag of its editor view.
                    float faceRotation = faceLayer.getAngleDegrees();
                    if (faceLayer.getFaceNumber() == 2) {
                        float rotationReference = secondFaceLayer.getAngleDegrees();
                        // The face turns by the view's rotation minus the template's change
                        // between base and this frame. With a base angle of 10, a frame angle of
                        // 25 and the view at 5, the result is 5 - (10 - 25) = 20 degrees.
                        mainRotateDelta = secondFaceLayerView.getRotation() - (rotationReference
                                - faceRotation);
                        float layerScale = secondFaceLayerView.getScale() / this.scale * scale;
                        // Relative scale of this frame's face against the base face, times the
                        // view scale moved into render scale.
                        mainScaleDelta = faceLayer.getScale() / secondFaceLayer.getScale() * layerScale;
                        PointF faceReference;
                        faceReference = new PointF(secondFaceLayerView.getOffsetPoint());
                        // Finds the face's base location relative to the view, then carries that
                        // point into this frame's location with the new scale and rotation to get
                        // the drawing centre.
                        PointF targetReference = PointMath.inverseTransform(secondFaceLayerView.getScale(),
                                secondFaceLayerView.getRotation(), faceReference, new PointF(secondFaceLayer.getLocationPoint()));
                        PointF centerReference = PointMath.transformPoint(targetReference, mainScaleDelta, mainRotateDelta, new PointF(faceLayer.getLocationPoint()));
                        mainTranslateDelta = new Point((int) centerReference.x, (int) centerReference.y);
                        frame = BitmapUtils.drawStickerWithOptions(frame, altFaceBitmap, mainRotateDelta, mainScaleDelta, mainTranslateDelta, secondFaceLayerView.getLayerAlpha(),
                                secondFaceLayerView.isInvert());
                    } else {
                        float rotationReference = mainFaceLayer.getAngleDegrees();
                        mainRotateDelta = mainFaceLayerView.getRotation() - (rotationReference
                                - faceRotation);
                        float layerScale = mainFaceLayerView.getScale() / this.scale * scale;
                        mainScaleDelta = faceLayer.getScale() / mainFaceLayer.getScale() * layerScale;
                        PointF faceReference;
                        faceReference = new PointF(mainFaceLayerView.getOffsetPoint());
                        PointF targetReference = PointMath.inverseTransform(mainFaceLayerView.getScale(),
                                mainFaceLayerView.getRotation(), faceReference, new PointF(mainFaceLayer.getLocationPoint()));
                        PointF centerReference = PointMath.transformPoint(targetReference, mainScaleDelta, mainRotateDelta, new PointF(faceLayer.getLocationPoint()));
                        mainTranslateDelta = new Point((int) centerReference.x, (int) centerReference.y);
                        frame = BitmapUtils.drawStickerWithOptions(frame, mainFaceBitmap, mainRotateDelta, mainScaleDelta, mainTranslateDelta, mainFaceLayerView.getLayerAlpha(),
                                mainFaceLayerView.isInvert());
                    }
                }
                break;
                default:
                    break;
            }
        }
        return frame;
    }

    /**
     * Renders every template frame with transparency, in template order, for saving and sharing; a
     * template with no frames gives an empty list.
     */
    public List<Bitmap> renderFrames() {
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < face.getTjFrames().size(); i++) {
            Bitmap frame = renderFrame(face.getTjFrames().get(i).getTjLayers(), true);
            frames.add(frame);
        }
        return frames;
    }

    /**
     * altFaceBitmap is replaced even when the second info is unusable. A zero face width in the
     * second info leaves everything else untouched. Otherwise the second info becomes the
     * reference, and the main face and template are applied again.
     */
    private void applySecondFace(TJFace newFace, FaceInfo mainInfo, FaceInfo secondInfo) {
        altFaceBitmap = secondInfo.getFaceBitmap(this);
        if (secondInfo.getFaceWidth() != 0) {
            secondOriginalFaceInfo = secondInfo;
            applyFace(newFace, mainInfo);
        }
    }

    /**
     * mainFaceBitmap changes even when the template is null or the info unusable. A non-null
     * template becomes face at once, but the canvas is only rebuilt when the info has a non-zero
     * face width. Layers are built from the base frame in order, so a face layer must come before
     * its materials, which read that face's view and info.
     */
    private void applyFace(TJFace newFace, FaceInfo newInfo) {
        mainFaceBitmap = newInfo.getFaceBitmap(this);
        if (newFace != null) {
            hasSecondFace = false;
            face = newFace;
            if (newInfo.getFaceWidth() != 0) {
                faceInfo = newInfo;
                clearLayerMaps();
                TJFrame first = newFace.getBaseFrame();
                canvasWidth = newFace.getWidth();
                canvasHeight = newFace.getHeight();
                baseWidth = canvasWidth;
                baseHeight = canvasHeight;
                layoutCanvas(canvasWidth, canvasHeight);
                for (int l = 0; l < first.getTjLayers().size(); l++) {
                    TJLayer layer = first.getTjLayers().get(l);
                    Bitmap bitmap;
                    switch (layer.getNodeName()) {
                        case "TJFaceLayer": {
                            // Layer infos are built with the editor scale, so their pixel values
                            // already match the canvas layoutCanvas just sized.
                            FaceLayerInfo faceLayer = new FaceLayerInfo((TJFaceLayer) first.getTjLayers().get(l), scale);
                            if (faceLayer.getFaceNumber() == 2) {
                                hasSecondFace = true;
                                secondFaceLayer = faceLayer;
                                int w = secondFaceLayer.getFaceWidthPixels();
                                Point faceCenter = secondFaceLayer.getLocationPoint();
                                float angle = secondFaceLayer.getAngleDegrees();
                                if (secondOriginalFaceInfo == null) {
                                    secondOriginalFaceInfo = newInfo.copy();
                                }
                                angle -= secondOriginalFaceInfo.getRotation();
                                // The ratio between the template's face width in pixels and the
                                // face width stored in the info resizes the whole face bitmap. A
                                // 200-pixel layer and a stored width of 400 give 0.5, so a 600 by
                                // 800 bitmap becomes a 300 by 400 view.
                                float ratio = 1f * w / secondOriginalFaceInfo.getFaceWidth();
                                if (altFaceBitmap == null) {
                                    altFaceBitmap = mainFaceBitmap;
                                }
                                int w2 = (int) (ratio * altFaceBitmap.getWidth());
                                int h2 = (int) (ratio * altFaceBitmap.getHeight());
                                // The view is offset so the stored face location, scaled and
                                // turned by the same ratio and angle, lands on the template's face
                                // centre.
                                Point offset = PointMath.transformPoint(secondOriginalFaceInfo.getLocPoint(), ratio, angle, faceCenter);
                                secondFaceLayerView = createLayerView(altFaceBitmap, w2, h2, offset, angle, false);
                                secondFaceLayerView.setOnLayerChangeListener(new LayerView.LayerChangeListener() {
                                    @Override
                                    public void onTouchDown() {

                                    }

                                    @Override
                                    public void onTouchMove() {
                                        // While dragging, the face's materials follow live from
                                        // the snapshot taken at the last touch-up or layout.
                                        repositionSecondLayers();
                                    }

                                    @Override
                                    public void onTouchUp() {
                                        // The final reposition goes through the main-thread queue,
                                        // and the edited geometry of this face and its materials
                                        // is then written back to the second info.
                                        ThreadUtils.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                repositionSecondLayers();
                                            }
                                        });
                                        syncSecondFaceInfo();
                                    }
                                });
                            } else {
                                mainFaceLayer = faceLayer;
                                int w = mainFaceLayer.getFaceWidthPixels();
                                Point faceCenter = mainFaceLayer.getLocationPoint();
                                // The view's angle is the template angle minus the rotation stored
                                // in the info, so a face that was saved already turned is not
                                // turned twice.
                                float angle = mainFaceLayer.getAngleDegrees() - newInfo.getRotation();
                                float ratio = 1f * w / newInfo.getFaceWidth();
                                int w2 = (int) (ratio * mainFaceBitmap.getWidth());
                                int h2 = (int) (ratio * mainFaceBitmap.getHeight());
                                Point offset = PointMath.transformPoint(newInfo.getLocPoint(), ratio, angle, faceCenter);
                                mainFaceLayerView = createLayerView(mainFaceBitmap, w2, h2, offset, angle, false);
                                mainFaceLayerView.setOnLayerChangeListener(new LayerView.LayerChangeListener() {
                                    @Override
                                    public void onTouchDown() {

                                    }

                                    @Override
                                    public void onTouchMove() {
                                        repositionMainLayers();
                                    }

                                    @Override
                                    public void onTouchUp() {
                                        ThreadUtils.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                repositionMainLayers();
                                            }
                                        });
                                        syncFaceInfo();
                                    }
                                });
                            }
                        }
                        break;
                        case "TJBackgroundLayer":
                            BackgroundLayerInfo bgLayer = new BackgroundLayerInfo((TJBackgroudLayer) first.getTjLayers().get(l), scale);
                            bitmap = FaceFileUtil.loadFaceBitmap(getApplicationContext(), bgLayer.getTitle(), bgLayer.getImageType());
                            if (bitmap != null) {
                                // Background layers are locked views placed by the template's
                                // pixel centre and size.
                                createLayerView(bitmap, bgLayer.getScaledWidth(), bgLayer.getScaledHeight(), new Point(bgLayer.getCenterXPixels(), bgLayer.getCenterYPixels()), bgLayer.getAngleDegrees(), true);
                            }
                            break;
                        case "TJMaterialLayer":
                            // These null checks recreate any map that has been set to null before
                            // materials are stored in it.
                            if (hasSecondFace) {
                                if (secondMaterialViews == null) {
                                    secondMaterialViews = new WeakHashMap<>();
                                }
                                if (secondMaterialInfos == null) {
                                    secondMaterialInfos = new WeakHashMap<>();
                                }
                            }
                            if (mainMaterialViews == null) {
                                mainMaterialViews = new WeakHashMap<>();
                            }
                            if (mainMaterialInfos == null) {
                                mainMaterialInfos = new WeakHashMap<>();
                            }
                            MaterialLayerInfo mtlLayer = new MaterialLayerInfo((TJMaterialLayer) first.getTjLayers().get(l), scale);
                            bitmap = FaceFileUtil.loadFaceBitmap(getApplicationContext(), mtlLayer.getTitle(), mtlLayer.getImageType());
                            if (bitmap != null) {
                                Point screenPoint;
                                if (mtlLayer.getFaceNumber() == 2) {
                                    float factor;
                                    // The factor is the same template-to-info width ratio used for
                                    // the face view. The material is placed from the second info's
                                    // reference point for its index, relative to the second face
                                    // view's current offset and rotation.
                                    factor = 1f * secondFaceLayer.getFaceWidthPixels() / secondOriginalFaceInfo.getFaceWidth();
                                    screenPoint = PointMath.transformPoint(mtlLayer.getLocationPoint(),
                                            scale, mtlLayer.getAngleDegrees(), secondOriginalFaceInfo.getReferenceByIndex(mtlLayer.getReferenceObject()),
                                            secondFaceLayerView.getOffsetPoint(), factor, secondFaceLayerView.getRotation());
                                    LayerView lv = createLayerView(bitmap, mtlLayer.getScaledWidth(), mtlLayer.getScaledHeight(), screenPoint, mtlLayer.getAngleDegrees(), false);
                                    secondMaterialInfos.put(mtlLayer.getReferenceObject(), mtlLayer);
                                    secondMaterialViews.put(mtlLayer.getReferenceObject(), lv);
                                    // Only touch-up matters for a material. A new snapshot keeps
                                    // it where the user left it relative to its face, and the
                                    // geometry is then written back.
                                    lv.setOnLayerChangeListener(new LayerView.LayerChangeListener() {
                                        @Override
                                        public void onTouchDown() {

                                        }

                                        @Override
                                        public void onTouchMove() {

                                        }

                                        @Override
                                        public void onTouchUp() {
                                            updateSecondCoordinates();
                                            syncSecondFaceInfo();
                                        }
                                    });
                                } else {
                                    float factor;
                                    // Main face version of the placement above, measured against
                                    // the main face view and newInfo.
                                    factor = 1f * mainFaceLayer.getFaceWidthPixels() / newInfo.getFaceWidth();
                                    screenPoint = PointMath.transformPoint(mtlLayer.getLocationPoint(),
                                            scale, mtlLayer.getAngleDegrees(), newInfo.getReferenceByIndex(mtlLayer.getReferenceObject()),
                                            mainFaceLayerView.getOffsetPoint(), factor, mainFaceLayerView.getRotation());
                                    LayerView lv = createLayerView(bitmap, mtlLayer.getScaledWidth(), mtlLayer.getScaledHeight(), screenPoint, mtlLayer.getAngleDegrees(), false);
                                    mainMaterialInfos.put(mtlLayer.getReferenceObject(), mtlLayer);
                                    mainMaterialViews.put(mtlLayer.getReferenceObject(), lv);
                                    lv.setOnLayerChangeListener(new LayerView.LayerChangeListener() {
                                        @Override
                                        public void onTouchDown() {

                                        }

                                        @Override
                                        public void onTouchMove() {

                                        }

                                        @Override
                                        public void onTouchUp() {
                                            updateMainCoordinates();
                                            syncFaceInfo();
                                        }
                                    });
                                }
                            }
                            break;
                    }
                }
                // Snapshots are posted so they are taken after the views just added have received
                // their offsets.
                updateMainCoordinates();
                if (hasSecondFace) {
                    updateSecondCoordinates();
                }
            }
        }
    }

    /**
     * Empties only the material maps. layoutCanvas removes the views themselves, and the snapshot
     * maps are rebuilt by the coordinate methods.
     */
    private void clearLayerMaps() {
        if (mainMaterialViews != null) {
            mainMaterialViews.clear();
        }
        if (mainMaterialInfos != null) {
            mainMaterialInfos.clear();
        }
        if (secondMaterialViews != null) {
            secondMaterialViews.clear();
        }
        if (secondMaterialInfos != null) {
            secondMaterialInfos.clear();
        }
    }

    // stores each material's position, scale and rotation relative to the main face layer
    private void updateMainCoordinates() {
        if (mainMaterialInfos != null && mainMaterialInfos.size() != 0) {
            // Posted to the calling thread's queue, so the snapshot reflects offsets set earlier
            // in the same pass. With no main materials nothing is rebuilt.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mainViewChanges == null) {
                        mainViewChanges = new WeakHashMap<>();
                    } else {
                        mainViewChanges.clear();
                    }
                    Set<Map.Entry<Integer, LayerView>> entrySet = mainMaterialViews.entrySet();
                    Point targetPoint;
                    for (Map.Entry<Integer, LayerView> entry : entrySet) {
                        LayerView layerView = entry.getValue();
                        targetPoint = PointMath.inverseTransformFull(new Point(), layerView.getOffsetPoint(), layerView.getScale(), layerView.getRotation(),
                                mainFaceLayerView.getOffsetPoint(), mainFaceLayerView.getScale(), mainFaceLayerView.getRotation());
                        // Stores the material relative to the face. A material at scale 0.6 and 30
                        // degrees on a face at 1.2 and 10 degrees becomes 0.5 and 20 degrees, plus
                        // its offset in face coordinates.
                        CoordinateChange change = new CoordinateChange(layerView.getScale() / mainFaceLayerView.getScale(),
                                layerView.getRotation() - mainFaceLayerView.getRotation(), targetPoint);
                        mainViewChanges.put(layerView, change);
                    }
                }
            });
        }
    }

    private void updateSecondCoordinates() {
        // Runs only when the applied template has a second face with materials.
        if (hasSecondFace && secondMaterialInfos != null && secondMaterialInfos.size() != 0) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (secondViewChanges == null) {
                        secondViewChanges = new WeakHashMap<>();
                    } else {
                        secondViewChanges.clear();
                    }
                    Set<Map.Entry<Integer, LayerView>> entrySet = secondMaterialViews.entrySet();
                    Point targetPoint;
                    for (Map.Entry<Integer, LayerView> entry : entrySet) {
                        LayerView layerView = entry.getValue();
                        targetPoint = PointMath.inverseTransformFull(new Point(), layerView.getOffsetPoint(), layerView.getScale(), layerView.getRotation(),
                                secondFaceLayerView.getOffsetPoint(), secondFaceLayerView.getScale(), secondFaceLayerView.getRotation());
                        CoordinateChange change = new CoordinateChange(layerView.getScale() / secondFaceLayerView.getScale(),
                                layerView.getRotation() - secondFaceLayerView.getRotation(), targetPoint);
                        secondViewChanges.put(layerView, change);
                    }
                }
            });
        }
    }

    // moves the main face's materials along with the main face layer
    private void repositionMainLayers() {
        LogReporter.recordEvent("onFaceLayerViewChange");
        if (mainMaterialViews != null && mainMaterialViews.size() != 0) {
            for (Map.Entry<Integer, LayerView> entry : mainMaterialViews.entrySet()) {
                LayerView layerView = entry.getValue();
                CoordinateChange change = mainViewChanges.get(layerView);
                if (change != null) {
                    // Inverts the snapshot: the ratio times the face's current scale gives the new
                    // material scale, so with a ratio of 0.5 a face scaled to 2.0 puts the
                    // material at 1.0. Rotation and offset are carried the same way. Views without
                    // a snapshot stay where they are.
                    float faceScale = mainFaceLayerView.getScale();
                    float layerScale = change.scale * faceScale;
                    float faceRotation = mainFaceLayerView.getRotation();
                    float layerRotation = change.rotation + faceRotation;
                    layerView.setOffsetPoint(PointMath.transformPoint(new Point(), layerScale, layerRotation, change.translate,
                            mainFaceLayerView.getOffsetPoint(), mainFaceLayerView.getScale(), mainFaceLayerView.getRotation()));
                    layerView.setRotation(layerRotation);
                    layerView.setScale(layerScale);
                }
            }
        }
    }

    private void repositionSecondLayers() {
        LogReporter.recordEvent("onFaceLayerViewChange2");
        if (secondMaterialViews != null && secondMaterialViews.size() != 0) {
            for (Map.Entry<Integer, LayerView> entry : secondMaterialViews.entrySet()) {
                LayerView layerView = entry.getValue();
                CoordinateChange change = secondViewChanges.get(layerView);
                if (change != null) {
                    float faceScale = secondFaceLayerView.getScale();
                    float layerScale = change.scale * faceScale;
                    float faceRotation = secondFaceLayerView.getRotation();
                    float layerRotation = change.rotation + faceRotation;
                    layerView.setOffsetPoint(PointMath.transformPoint(new Point(), layerScale, layerRotation, change.translate,
                            secondFaceLayerView.getOffsetPoint(), secondFaceLayerView.getScale(), secondFaceLayerView.getRotation()));
                    layerView.setRotation(layerRotation);
                    layerView.setScale(layerScale);
                }
            }
        }
    }

    /**
     * Runs on the main thread. Each run starts from a fresh copy of faceInfo and writes the same
     * values into both records. The stored width is the template's face pixels divided by the view
     * scale, so 200 pixels at scale 0.8 store 250. Rotation is the template angle minus the view
     * rotation, and the location is the view transform undone.
     */
    private void syncFaceInfo() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                lastEditTime = System.currentTimeMillis();
                originalFaceInfo = faceInfo.copy();
                int faceWidth = (int) (1f * mainFaceLayer.getFaceWidthPixels() / mainFaceLayerView.getScale());
                float faceRotation = mainFaceLayer.getAngleDegrees() - mainFaceLayerView.getRotation();
                PointF layerOffset = new PointF(mainFaceLayerView.getOffsetPoint());
                PointF faceCenter = new PointF(mainFaceLayer.getLocationPoint());
                PointF result = PointMath.inverseTransform(mainFaceLayerView.getScale(), mainFaceLayerView.getRotation(), layerOffset, faceCenter);
                originalFaceInfo.setFaceWidth(faceWidth);
                originalFaceInfo.setRotation(faceRotation);
                originalFaceInfo.setLocPoint(new Point((int) result.x, (int) result.y));
                faceInfo.setFaceWidth(faceWidth);
                faceInfo.setRotation(faceRotation);
                faceInfo.setLocPoint(new Point((int) result.x, (int) result.y));
                // The face fields above are stored before this early return, so a template without
                // materials still keeps the face edits.
                if (mainMaterialInfos == null || mainMaterialInfos.size() == 0) {
                    return;
                }
                Set<Map.Entry<Integer, MaterialLayerInfo>> infos = mainMaterialInfos.entrySet();
                for (Map.Entry<Integer, MaterialLayerInfo> entry : infos) {
                    MaterialLayerInfo info = entry.getValue();
                    LayerView targetView = mainMaterialViews.get(info.getReferenceObject());
                    PointF position = new PointF(info.getLocationPoint());
                    PointF viewOffset = new PointF(targetView.getOffsetPoint());
                    PointF result2 = PointMath.inverseTransformFull(position, viewOffset, targetView.getScale(), targetView.getRotation(), new PointF(mainFaceLayerView.getOffsetPoint
                            ()), mainFaceLayerView.getScale(), mainFaceLayerView.getRotation());
                    // Each material's position is saved as a reference point in face-relative
                    // coordinates, keyed by its reference-object index, the same form applyFace
                    // reads back.
                    originalFaceInfo.setReferenceByIndex(new Point((int) result2.x, (int) result2.y), info.getReferenceObject());
                    faceInfo.setReferenceByIndex(new Point((int) result2.x, (int) result2.y), info.getReferenceObject());
                }
            }
        });
    }

    /**
     * Like syncFaceInfo but for the second face, and only secondOriginalFaceInfo is written;
     * faceInfo is left unchanged.
     */
    private void syncSecondFaceInfo() {
        if (hasSecondFace) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    lastEditTime = System.currentTimeMillis();
                    if (secondOriginalFaceInfo == null) {
                        secondOriginalFaceInfo = faceInfo.copy();
                    }
                    int faceWidth = (int) (1f * secondFaceLayer.getFaceWidthPixels() / secondFaceLayerView.getScale());
                    float faceRotation = secondFaceLayer.getAngleDegrees() - secondFaceLayerView.getRotation();
                    PointF layerOffset = new PointF(secondFaceLayerView.getOffsetPoint());
                    PointF faceCenter = new PointF(secondFaceLayer.getLocationPoint());
                    PointF result = PointMath.inverseTransform(secondFaceLayerView.getScale(), secondFaceLayerView.getRotation(), layerOffset, faceCenter);
                    secondOriginalFaceInfo.setFaceWidth(faceWidth);
                    secondOriginalFaceInfo.setRotation(faceRotation);
                    secondOriginalFaceInfo.setLocPoint(new Point((int) result.x, (int) result.y));
                    if (secondMaterialInfos == null || secondMaterialInfos.size() == 0) {
                        return;
                    }
                    Set<Map.Entry<Integer, MaterialLayerInfo>> infos = secondMaterialInfos.entrySet();
                    for (Map.Entry<Integer, MaterialLayerInfo> entry : infos) {
                        MaterialLayerInfo info = entry.getValue();
                        LayerView targetView = secondMaterialViews.get(info.getReferenceObject());
                        PointF position = new PointF(info.getLocationPoint());
                        PointF viewOffset = new PointF(targetView.getOffsetPoint());
                        PointF result2 = PointMath.inverseTransformFull(position, viewOffset, targetView.getScale(), targetView.getRotation(), new PointF(secondFaceLayerView
                                .getOffsetPoint()), secondFaceLayerView.getScale(), secondFaceLayerView.getRotation());
                        secondOriginalFaceInfo.setReferenceByIndex(new Point((int) result2.x, (int) result2.y), info.getReferenceObject());
                    }
                }
            });
        }
    }

    /**
     * The space left for the canvas is the screen height minus 44 dp, the bottom panel and the
     * status bar. The template is fitted by aspect ratio. A 720 by 720 template in 1080 by 1500 of
     * space is wider in ratio (1 > 0.72), so it becomes 1080 by 1080 with a scale of 1080 / 720 =
     * 1.5.
     */
    private void layoutCanvas(int w, int h) {
        workLayout.removeAllViews();
        workLayout.setVisibility(View.VISIBLE);
        float screenWidth = DensityUtil.getScreenWidth(this);
        float screenHeight = (DensityUtil.getScreenHeight(this) - DensityUtil.dpToPx
                (this, 44.f) - getResources()
                .getDimension(R.dimen.face_bottom_height) - DensityUtil.getStatusBarHeight(this));
        if (1f * w / h > screenWidth / screenHeight) {
            layoutWidth = (int) screenWidth;
            layoutHeight = (int) (layoutWidth / (1f * w / h));
            scale = 1f * layoutHeight / baseHeight;
        } else {
            layoutHeight = (int) screenHeight;
            layoutWidth = (int) (layoutHeight * (1f * w / h));
            scale = 1f * layoutWidth / baseWidth;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutWidth,
                layoutHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        workLayout.setLayoutParams(params);
        // The preview gets the same size and centring so it covers the editor exactly.
        previewView.setLayoutParams(params);
        center.x = layoutWidth / 2;
        center.y = layoutHeight / 2;
    }

    /**
     * Locked views are used for backgrounds; the others accept touch. The size, offset and
     * rotation are set after the view joins the canvas.
     */
    private LayerView createLayerView(Bitmap b, int w, int h, Point o, float angle, boolean
            locked) {
        LayerView layer = createFaceLayerView(b);
        if (locked) {
            layer.setStatus(LayerView.LayerStatus.LOCK);
        } else {
            layer.setStatus(LayerView.LayerStatus.NONE);
        }
        addLayerView(layer, false);
        layer.setLayerLayoutParams(new FrameLayout.LayoutParams(w, h));
        layer.setOffsetPoint(o);
        layer.setRotation(angle);
        return layer;
    }

    private LayerView createFaceLayerView(Bitmap b) {
        FaceLayerView layerView = new FaceLayerView(this);
        layerView.setImageBitmap(b);
        return layerView;
    }

    private void addLayerView(LayerView layerView, boolean adaptive) {
        attachLayerView(layerView, adaptive);
    }

    /**
     * createLayerView passes adaptive as false, so the fitted size only sets the view's
     * width-to-height ratio. Each view also gets the shared centre point and the current layout
     * size.
     */
    private void attachLayerView(LayerView layerView, boolean adaptive) {
        Point size = fitBitmapSize(layerView.getBitmap());
        if (adaptive) {
            setLayerSize(layerView, size.x, size.y);
        }
        layerView.setWidthRatio(size.x * 1f / size.y);
        layerView.setOriginPoint(center);
        layerView.setLayerLayoutW(layoutWidth);
        layerView.setLayerLayoutH(layoutHeight);
        workLayout.addLayer(layerView);
    }

    private void setLayerSize(LayerView layerView, int width, int height) {
        layerView.setLayerLayoutParams(new RelativeLayout.LayoutParams(width, height));
    }

    /**
     * A bitmap smaller than half the layout in both dimensions keeps its size; a larger one is
     * fitted to half the layout width or height. In a 1080 by 1080 layout, 400 by 300 stays as is,
     * while 800 by 400 has a ratio of 2 and becomes 540 by 270.
     */
    private Point fitBitmapSize(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int newWidth, newHeight;
        if (width < layoutWidth / 2 & height < layoutHeight / 2) {
            newWidth = width;
            newHeight = height;
        } else if (1f * width / height > layoutWidth / layoutHeight) {
            newWidth = layoutWidth / 2;
            newHeight = (int) (newWidth / (width * 1f / height));
        } else {
            newHeight = layoutHeight / 2;
            newWidth = (int) (newHeight * (width * 1f / height));
        }
        return new Point(newWidth, newHeight);
    }

    @Override
    protected void onDestroy() {
        // The preview is stopped before the field is cleared. Pending requests and downloads are
        // cancelled, the static face records are cleared and the pending module titles are
        // dropped.
        previewView.stop();
        previewView = null;
        dismissPanels();
        if (remoteModuleSubscription != null && !remoteModuleSubscription.isUnsubscribed()) {
            remoteModuleSubscription.unsubscribe();
        }
        if (expressionSignSubscription != null && !expressionSignSubscription.isUnsubscribed()) {
            expressionSignSubscription.unsubscribe();
        }
        clearLayerMaps();
        DownloadUtils.cancelAllDownloads();
        originalFaceInfo = null;
        secondOriginalFaceInfo = null;
        moduleRepository.clearSelectedTitles();
        super.onDestroy();
    }

    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 2000 ms exit: presses at 0 and 1500 ms finish the activity,
        // while presses at 0 and 2500 ms show the hint again. The face kits are released before
        // finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                ToastUtils.showToast(getString(R.string.alert_to_exit));
                lastBackPressTime = System.currentTimeMillis();
            } else {
                AppInitializer.releaseFaceKits();
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Frames of the multi-frame preview. A synchronized Vector is used because refreshPreview
     * hands this same instance to the preview and keeps appending frames from the render task.
     */
    Vector<Bitmap> frameBitmaps = new Vector<>();
    /**
     * Runs the multi-frame preview renders queued by refreshPreview.
     */
    TaskQueue frameRenderer = new TaskQueue();

    /**
     * Handles the result of the Weibo client sign-in started from the GIF share. It holds the path
     * of the cached GIF to upload.
     */
    class WeiboShareListener implements WeiboAuthListener {

        private String imagePath;

        public WeiboShareListener(String imagePath) {
            this.imagePath = imagePath;
        }

        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken.isSessionValid()) {
                File file = new File(imagePath);
                RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                MultipartBody.Part part = MultipartBody.Part.createFormData("pic", file.getName(), requestBody);
                RequestBody tokenPart = RequestBody.create(MediaType.parse("multipart/form-data"), accessToken.getToken());
                RequestBody contentPart = RequestBody.create(MediaType.parse("multipart/form-data"), "#表情总动员#");
                RequestBody appKeyPart = RequestBody.create(MediaType.parse("multipart/form-data"), "YOUR_WEIBO_APP_KEY");
                ApiFactory.createRetrofit(ServiceFactory.getWeiboBaseUrl())
                        .create(ApiFactory.WeiboUploadApi.class)
                        .uploadImage(tokenPart, contentPart, part, appKeyPart)
                        .enqueue(new Callback<WeiBoResponse>() {
                            @Override
                            public void onResponse(Call<WeiBoResponse> call, Response<WeiBoResponse> response) {
                                // An HTTP error status (an expired token, say) posted nothing.
                                if (response.isSuccessful()) {
                                    ToastUtils.showToast(getString(R.string.weibo_share_success));
                                } else {
                                    Log.e("weiboresponse", "upload failed: " + response.code());
                                }
                            }

                            @Override
                            public void onFailure(Call<WeiBoResponse> call, Throwable t) {
                                Log.e("weiboresponse", t.getMessage());
                            }
                        });
            } else {
                String code = values.getString("code");
                String message = getString(R.string.weibo_auth_failed);
                if (!TextUtils.isEmpty(code)) {
                    message = message + " code: " + code;
                }
                Toast.makeText(FaceActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            ToastUtils.showToast(getString(R.string.weibo_auth_canceled));
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Log.e("weiboresponse", "Auth exception : " + e.getMessage());
        }
    }
}
