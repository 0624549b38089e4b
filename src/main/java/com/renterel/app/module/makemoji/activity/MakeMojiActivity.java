/*
 * Hosts an editor where the user stacks text and image layers on a LayerLayout, then shares the
 * result or saves it to the album. Bottom panels built with PopupHelper set the background, add
 * text, or add a face, and a text style panel opens while a layer is selected. Picked images
 * return through onActivityResult along two chains. An album image meant for the background goes
 * through CropActivity and comes back as a TJBitmap info. A gallery or camera face is resized,
 * saved as an Info and sent to MatteOptimizationActivity, whose returned head bytes become a new
 * image layer. Both the back key and the back button ask for confirmation before finishing.
 */
package com.renterel.app.module.makemoji.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.renterel.app.R;
import com.renterel.app.activity.MatteOptimizationActivity;
import com.renterel.app.common.AbsBaseActivity;
import com.renterel.app.module.makemoji.popup.BackgroundPopup;
import com.renterel.app.module.makemoji.popup.FacePopup;
import com.renterel.app.module.makemoji.popup.TextEditPopup;
import com.renterel.app.module.makemoji.popup.TextPopup;
import com.renterel.app.util.AlbumSaver;
import com.renterel.app.util.AppInstallChecker;
import com.renterel.app.util.BitmapStorage;
import com.renterel.app.util.BitmapUtils;
import com.renterel.app.util.DialogUtils;
import com.renterel.app.util.ImagePicker;
import com.renterel.app.util.ToastUtils;
import com.renterel.app.view.common.popup.PopupHelper;
import com.renterel.app.view.layer.LayerLayout;
import com.renterel.app.view.layer.LayerView;
import com.renterel.app.view.layer.TextLayerView;
import com.welrodor.share.ShareManager;
import com.welrodor.xcommon.tjbitmap.Info;
import com.welrodor.xcommon.tjbitmap.TJBitmap;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

import rx.functions.Action1;

public class MakeMojiActivity extends AbsBaseActivity {
    /**
     * Workspace holding all layers and the background; the panels and result handlers read or
     * change it.
     */
    private LayerLayout layerLayout;

    /**
     * Bottom panel that shows textStylePanel while a layer is selected; textInputPanel is the
     * full-height text entry panel, reused for new and edited text by swapping its content each
     * time.
     */
    private PopupHelper toolPanel;
    private PopupHelper textInputPanel;

    private TextPopup textStylePanel;

    /**
     * Request codes for onActivityResult: 100 then 101 is the background crop chain, while 200 and
     * 201 are face sources that lead on to 300.
     */
    private final int REQUEST_PICK_IMAGE = 100;
    private final int REQUEST_CROP = 101;
    private final int REQUEST_GALLERY = 200;
    private final int REQUEST_CAMERA = 201;
    public final int REQUEST_MATTE = 300;

    /**
     * Records whether the image now being matted came from REQUEST_GALLERY or REQUEST_CAMERA, and
     * is passed on as image_source; it stays -1 until the first face image arrives.
     */
    private int pendingRequestCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_moji);
    }

    /**
     * Uses layerLayout and toolPanel, so initViews must have created them before this runs.
     */
    @Override
    protected void initData() {
        layerLayout.setOnDoubleTapLayerListener(new LayerLayout.OnDoubleTapLayerListener() {
            @Override
            public void onDoubleTap(LayerView layerView) {
                editSelectedText();
            }
        });

        // One TextPopup serves every selection; onLayerSelect points it at the current text layer
        // before the panel opens.
        textStylePanel = new TextPopup();

        layerLayout.setLayerListener(new LayerLayout.LayerListener() {
            @Override
            public void onLayerDrag() {

            }

            @Override
            public void onLayerDeselect() {
                // Deselecting a layer closes the style panel.
                toolPanel.dismiss();
            }

            @Override
            public void onLayerSelect() {
                // An image layer leaves the panel without a text layer.
                textStylePanel.setTextLayer(layerLayout.isTextLayerSelected() ? (TextLayerView) layerLayout.getCurLayer() : null);
                toolPanel.show();
            }
        });


        toolPanel.setContentFactory(textStylePanel);
        textStylePanel.setListener(new TextPopup.TextListener() {
            @Override
            public void onInputClick() {
                editSelectedText();
            }

            @Override
            public void onTextColorPicked(int color) {
                // The panel can be open for an image layer, so each colour change applies only
                // when the current layer is a text layer.
                if (layerLayout.isTextLayerSelected()) {
                    TextLayerView layer = (TextLayerView) layerLayout.getCurLayer();
                    layer.setTextColor(color);
                }
            }

            @Override
            public void onBackgroundColorPicked(int color) {
                if (layerLayout.isTextLayerSelected()) {
                    TextLayerView layer = (TextLayerView) layerLayout.getCurLayer();
                    layer.setBackgroundColor(color);
                }
            }

            @Override
            public void onOutlineColorPicked(int color) {
                if (layerLayout.isTextLayerSelected()) {
                    TextLayerView layer = (TextLayerView) layerLayout.getCurLayer();
                    layer.setOutlineColor(color);
                }
            }
        });
    }

    @Override
    protected void initViews() {
        layerLayout = (LayerLayout) findViewById(R.id.ll_workspace);
        // White is the background until the user picks a colour or an image.
        layerLayout.setWorkLayoutBackgroudColor(Color.WHITE);

        // The tool panel has a fixed height taken from the make_moji_bottom_height dimension.
        toolPanel = new PopupHelper(this, findViewById(R.id.activity_make_moji));
        toolPanel.setHeight((int) getResources().getDimension(R.dimen.make_moji_bottom_height));

        textInputPanel = new PopupHelper(getHostContext(), findViewById(R.id.activity_make_moji));
        textInputPanel.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        bindClickListeners();
    }

    private void bindClickListeners() {
        findViewById(R.id.v_make_moji_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh panel and BackgroundPopup are built on each click, with the current
                // background colour marked as selected.
                final PopupHelper panel = new PopupHelper(getHostContext(), findViewById(R.id.activity_make_moji));
                panel.setHeight((int) getResources().getDimension(R.dimen.make_moji_bottom_height));
                final BackgroundPopup layout = new BackgroundPopup();
                layout.setSelectedBg(layerLayout.getBgColor());
                layout.setListener(new BackgroundPopup.BackgroundListener() {
                    @Override
                    public void onAlbumClick() {
                        // Starts the background-image chain: the pick result goes through
                        // CropActivity before it becomes the background.
                        ImagePicker.requestPickImage(getHostActivity(), REQUEST_PICK_IMAGE);
                        panel.dismiss();
                    }

                    @Override
                    public void onBackgroundPicked(int color) {
                        layerLayout.setWorkLayoutBackgroudColor(color);
                        panel.dismiss();
                    }
                });
                panel.setContentFactory(layout);
                panel.showPopup(true);
            }
        });

        findViewById(R.id.v_make_moji_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TextEditPopup layout = new TextEditPopup();
                textInputPanel.setContentFactory(layout);
                // The panel opens before its listener is attached in the next statement.
                textInputPanel.showWithKeyboard();

                layout.setListener(new TextEditPopup.TextEditListener() {
                    @Override
                    public void onDone(String text) {
                        // Rejects null and empty input; a string of spaces still passes.
                        if (!"".equals(text) && text != null) {
                            layerLayout.addTextLayer(text);
                            textInputPanel.dismiss();
                            // The cast expects the text layer just added to be the current layer;
                            // the style panel is pointed at it and opened.
                            textStylePanel.setTextLayer((TextLayerView) layerLayout.getCurLayer());
                            toolPanel.show();
                        }
                    }

                    @Override
                    public void onDismiss() {
                        textInputPanel.dismiss();
                    }
                });
            }
        });

        findViewById(R.id.v_make_moji_face).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupHelper panel = new PopupHelper(getHostContext(), findViewById(R.id.activity_make_moji));
                panel.setHeight((int) getResources().getDimension(R.dimen.make_moji_bottom_height));
                final FacePopup layout = new FacePopup();
                panel.setContentFactory(layout);
                panel.showPopup(true);

                layout.setListener(new FacePopup.FaceListener() {
                    @Override
                    public void onFacePicked(Bitmap bitmap) {
                        layerLayout.addImageLayer(bitmap);
                        panel.dismiss();
                    }

                    @Override
                    public void onAlbumClick() {
                        // Gallery faces return as REQUEST_GALLERY and go to matting without
                        // cropping.
                        ImagePicker.requestPickImage(getHostActivity(), REQUEST_GALLERY);
                        panel.dismiss();
                    }

                    @Override
                    public void onCameraClick() {
                        //判断是否有sd卡
                        String sdState = Environment.getExternalStorageState();
                        // Without mounted external storage the camera is not offered, and the
                        // panel just closes.
                        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
                            new RxPermissions(MakeMojiActivity.this)
                                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                                    .subscribe(new Action1<Boolean>() {
                                        @Override
                                        public void call(Boolean o) {
                                            handlePermission(o);
                                        }

                                        public void handlePermission(Boolean granted) {
                                            if (granted) {
                                                //跳转系统相机拍照
                                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                // The camera writes its photo to DCIM/temp_original,
                                                // and the REQUEST_CAMERA branch of onActivityResult
                                                // decodes that same path, so the two must stay in
                                                // step.
                                                String sdCardPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM;
                                                Uri uri = Uri.fromFile(new File(sdCardPath, "temp_original"));
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                                startActivityForResult(intent, REQUEST_CAMERA);
                                            } else {
                                                ToastUtils.showToast(getString(R.string.permission_denied));
                                            }
                                        }
                                    });
                        }
                        // Runs right away, before the permission answer arrives.
                        panel.dismiss();
                    }
                });
            }
        });

        //分享页
        findViewById(R.id.rl_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single 360-pixel export, made when the share page opens, serves every share
                // target; saving to the album exports again at 720.
                final Bitmap bitmap = layerLayout.exportBitmap(360);
                final View shareView = findViewById(R.id.v_share);
                shareView.setVisibility(View.VISIBLE);
                // Tapping the overlay hides it again.
                shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareView.setVisibility(View.GONE);
                    }
                });

                final View shareWechat = shareView.findViewById(R.id.btn_share_wx);
                final View shareWeibo = shareView.findViewById(R.id.btn_share_wb);
                final View shareQQ = shareView.findViewById(R.id.btn_share_qq);
                final View shareAlbum = shareView.findViewById(R.id.btn_share_save);
                View shareFinish = shareView.findViewById(R.id.btn_finish);

                final ShareManager shareManager = new ShareManager(getHostActivity());
                shareWechat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each share target logs its analytics event first and shares only if its
                        // app package is installed; otherwise nothing happens.
                        MobclickAgent.onEvent(getHostContext(), "FACE_makeMoji_shareWx");
                        if (AppInstallChecker.isInstalled("com.tencent.mm")) {
                            // WeChat receives PNG bytes together with the bitmap, while QQ and
                            // Weibo get a copy flattened on white.
                            byte[] bytes = BitmapUtils.toPngBytes(bitmap);
                            shareManager.shareEmojiToWeChat(bytes, bitmap);
                        }
                    }
                });
                shareQQ.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(getHostContext(), "FACE_makeMoji_shareQQ");
                        if (AppInstallChecker.isInstalled("com.tencent.mobileqq")) {
                            // QQ shares by file path, so the flattened image is first written to
                            // the app cache as scn.
                            AlbumSaver.saveBitmapToCache(BitmapUtils.flattenOnWhite(bitmap), "scn", ".png");
                            shareManager.shareImageToQQ(getExternalCacheDir().getAbsolutePath() + "/scn");
                        }
                    }
                });
                shareWeibo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(getHostContext(), "FACE_makeMoji_shareWb");
                        if (AppInstallChecker.isInstalled("com.sina.weibo")) {
                            shareManager.shareImageToWeibo(BitmapUtils.flattenOnWhite(bitmap));
                        }
                    }
                });
                shareAlbum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(getHostContext(), "FACE_makeMoji_save");
                        if (AlbumSaver.checkStoragePermission(getHostActivity())) {
                            // The saved copy is 720 pixels with the mark image drawn in a corner,
                            // and the toast appears only when saving reports success.
                            Bitmap b = layerLayout.exportBitmap(720);
                            Bitmap mark = BitmapFactory.decodeResource(getResources(), R.mipmap.mark);
                            BitmapUtils.drawCornerBadge(b, mark);
                            if (AlbumSaver.saveBitmapToAlbum(b)) {
                                ToastUtils.showToast(getString(R.string.alert_save_album_done));
                            }
                        }
                    }
                });
                shareFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finishes directly, without the confirmation that onBackPressed asks for.
                        finish();
                    }
                });
            }
        });

        //返回
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Opens textInputPanel prefilled with the current text layer's text; it does nothing unless a
     * text layer is selected.
     */
    private void editSelectedText() {
        if (!layerLayout.isTextLayerSelected()) {
            return;
        }
        final TextLayerView layerView = (TextLayerView) layerLayout.getCurLayer();
        final TextEditPopup editPanel = new TextEditPopup();
        String text = layerView.getTextView().getText().toString();
        editPanel.setInitialText(text);
        textInputPanel.setContentFactory(editPanel);
        textInputPanel.showWithKeyboard();

        editPanel.setListener(new TextEditPopup.TextEditListener() {
            @Override
            public void onDone(String text) {
                // Null or empty edits are ignored and leave the panel open, the same rule as for
                // new text.
                if (!"".equals(text) && text != null) {
                    layerView.setText(text);
                    layerLayout.refreshCurLayer();
                    textInputPanel.dismiss();
                }
            }

            @Override
            public void onDismiss() {
                textInputPanel.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped for every request code, including the crop and
        // matte steps.
        if (resultCode != RESULT_OK) return;
        // bitmap ends non-null only through the gallery or camera cases, and then the shared tail
        // below sends it to matting.
        Info info = null;
        Bitmap bitmap;
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                // The picked URI is not loaded here; CropActivity loads it from EXTRA_URI.
                ImagePicker.handlePickedUri(data, new ImagePicker.UriCallback() {
                    @Override
                    public void onUriPicked(Uri uri) {
                        Intent intent = new Intent(getHostContext(), CropActivity.class);
                        intent.putExtra(CropActivity.EXTRA_URI, uri);
                        startActivityForResult(intent, REQUEST_CROP);
                    }
                });
                bitmap = null;
                break;
            case REQUEST_CROP:
                // CropActivity returns only the TJBitmap info, and rebuilding a TJBitmap from it
                // yields the image shown as the background.
                Info resultInfo = data.getParcelableExtra(CropActivity.EXTRA_RESULT_INFO);
                TJBitmap tjBitmap = new TJBitmap(getApplicationContext(), resultInfo);
                Bitmap showBitmap = tjBitmap.getShowBitmap();
                layerLayout.setWorkLayoutBackgroud(showBitmap);
                bitmap = null;
                break;
            case REQUEST_GALLERY:
                if (data == null) return;
                Uri uri = data.getData();
                if (uri != null) {
                    try {
                        // A failed read leaves bitmap null, so nothing is sent to matting.
                        Bitmap b = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        bitmap = b;
                    } catch (IOException e) {
                        e.printStackTrace();
                        bitmap = null;
                    }
                } else {
                    bitmap = null;
                }
                break;
            case REQUEST_CAMERA:
                String file = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "temp_original";
                // If the photo file cannot be decoded, bitmap is null here and matting is skipped.
                Bitmap cameraBitmap = BitmapFactory.decodeFile(file);

                bitmap = cameraBitmap;
                break;
            case REQUEST_MATTE:
                // MatteOptimizationActivity returns the cut-out as encoded bytes under head_data,
                // which are added as a new image layer.
                byte[] headData = data.getByteArrayExtra("head_data");
                Bitmap head = BitmapUtils.decodeBitmap(headData);
                layerLayout.addImageLayer(head);
                bitmap = null;
                break;
            default:
                bitmap = null;
                break;
        }
        if (bitmap != null) {
            // Shrinks the image to the 720 limit, stores it under key rgba (type 0) and frees the
            // full-size source; pendingRequestCode keeps the source for the matte screen.
            Bitmap fixedBitmap = BitmapUtils.fitTo720(bitmap);
            info = saveBitmapAsInfo(fixedBitmap, "rgba");
            BitmapStorage.releaseBitmap(bitmap);
            pendingRequestCode = requestCode;
            startMatteOptimization(info);
        }
    }

    private void startMatteOptimization(Info info) {
        Intent intent = new Intent(this, MatteOptimizationActivity.class);
        // Without an info, only the is_make_moji flag is sent.
        if (info != null) {
            intent.putExtra("key_info", info);
            intent.putExtra("image_source", pendingRequestCode);
        }
        intent.putExtra("is_make_moji", true);
        startActivityForResult(intent, REQUEST_MATTE);
    }

    /**
     * @param key rgba mask
     */
    private Info saveBitmapAsInfo(Bitmap bitmap, String key) {
        // The stored file is named after the current time in milliseconds.
        String path = BitmapStorage.saveBitmap(getApplicationContext(), bitmap, key, System.currentTimeMillis() + "");
        // Key mask maps to type 2 and any other key to 0, so the rgba key used here gives 0.
        int type = key.equals("mask") ? 2 : 0;
        Info info = new Info(path, type);
        return info;
    }

    @Override
    public void onBackPressed() {
        // Finishes only when the user confirms the exit-editing prompt; otherwise the editor stays
        // open.
        DialogUtils.showConfirmDialog(getHostContext(), "退出编辑？", new DialogUtils.Action() {
            @Override
            public void run() {
                MakeMojiActivity.this.finish();
            }
        });
    }
}
