/*
 * A bitmap from either source is scaled by fitTo720, wrapped in a TJBitmap and sent as "info" to
 * MatteOptimizationActivity. That screen's REQUEST_MATTE result brings back an Info, whose RGB and
 * mask bitmaps go to addFace(). addFace() detects the face, saves the set under a timestamp name,
 * registers it with FaceManager, then opens FaceActivity and closes this screen.
 */
package com.renterel.app.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.renterel.app.R;
import com.renterel.app.common.AbsBaseActivity;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.util.BitmapUtils;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.util.FaceLandmarks;
import com.renterel.app.util.ImagePicker;
import com.renterel.app.util.ToastUtils;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.welrodor.xcommon.tjbitmap.Info;
import com.welrodor.xcommon.tjbitmap.TJBitmap;

import java.io.File;

import rx.functions.Action1;

/**
 * Adds a face: a photo from the album or the camera goes through the cut-out screen, the face
 * found in the cut-out is saved as a face set, and the editor opens with it.
 */
public class AddFaceActivity extends AbsBaseActivity {
    /**
     * These request codes tell onActivityResult which screen answered.
     */
    private static final int REQUEST_ALBUM = 100;
    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_MATTE = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_face);
    }

    @Override
    protected void initViews() {
        findViewById(R.id.btn_add_face_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePicker.requestPickImage(AddFaceActivity.this, REQUEST_ALBUM);
            }
        });
        findViewById(R.id.btn_add_face_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo is written to external storage, so both permissions are asked for, and
                // the callback receives one Boolean for the whole request.
                new RxPermissions(AddFaceActivity.this)
                        .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                if (granted) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera saves the full image to this file instead of
                                    // returning it, so REQUEST_CAMERA decodes the file.
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile()));
                                    startActivityForResult(intent, REQUEST_CAMERA);
                                } else {
                                    ToastUtils.showToast(getString(R.string.add_face_no_permission));
                                }
                            }
                        });
            }
        });
    }

    @Override
    protected void initData() {
    }

    private File getCameraFile() {
        // The path is fixed, so each capture overwrites the one before it.
        return new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM, "temp_face");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result from any of the three screens stops here.
        if (resultCode != RESULT_OK) return;
        Bitmap bitmap = null;
        switch (requestCode) {
            case REQUEST_ALBUM:
                if (data != null) {
                    bitmap = ImagePicker.loadScaledBitmapFromUri(data.getData());
                }
                break;
            case REQUEST_CAMERA:
                bitmap = BitmapFactory.decodeFile(getCameraFile().getPath());
                break;
            case REQUEST_MATTE:
                TJBitmap cut = new TJBitmap(getApplicationContext(), (Info) data.getParcelableExtra("info"));
                addFace(cut.getRGBBitmap(), cut.getMaskBitmap());
                break;
        }
        // Only the album and camera branches set bitmap, so a matte result never loops back into
        // the matte screen.
        if (bitmap != null) {
            Intent intent = new Intent(this, MatteOptimizationActivity.class);
            intent.putExtra("info", new TJBitmap(getApplicationContext(), BitmapUtils.fitTo720(bitmap), 0).getInfo());
            startActivityForResult(intent, REQUEST_MATTE);
        }
    }

    /**
     * Saves the face found in the cut-out and opens the editor with it; without a face nothing is
     * saved.
     */
    private void addFace(Bitmap rgba, Bitmap mask) {
        FaceInfo faceInfo = new FaceInfo();
        Bitmap show = FaceLandmarks.detectFace(rgba, mask, faceInfo);
        if (show == null) {
            ToastUtils.showToast(getString(R.string.add_face_no_face));
            return;
        }
        // For a name N, the shown file is "show" + N + "c0m0" + PNG_SUFFIX, the form
        // MatteOptimizationActivity strips back to N.
        String name = System.currentTimeMillis() + "";
        if (!FaceFileUtil.saveFaceSet(name, show, FaceLandmarks.getRgbaBitmap(), FaceLandmarks.getAlphaBitmap())) {
            // If saving fails, nothing is registered and this screen stays open.
            return;
        }
        String fileName = "show" + name + "c0m0" + FaceFileUtil.PNG_SUFFIX;
        faceInfo.setFileName(fileName);
        faceInfo.setStatus(true);
        FaceManager.getInstance().addFace(faceInfo);
        Intent intent = new Intent(this, FaceActivity.class);
        intent.putExtra("fileName", fileName);
        startActivity(intent);
        finish();
    }
}
