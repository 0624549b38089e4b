/*
 * The source image comes either from a stored face set or from the inherited orRgba and orMask,
 * and it is shown through its mask. An Info of type 0 also asks the matte service for a first
 * mask. Strokes on LineView change the mask only in done(), which rasterizes them over the image
 * area. done() then re-saves the face set, returns PNG bytes, or saves rgba and mask files and
 * passes a type 2 TJBitmap to commonDone().
 */
package com.renterel.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvenor.imageprocessingkit.kits.ImageBasicOperation;
import com.renterel.app.R;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.data.source.remote.ServiceFactory;
import com.renterel.app.data.source.remote.model.MatteResponse;
import com.renterel.app.util.ApiFactory;
import com.renterel.app.util.BitmapStorage;
import com.renterel.app.util.BitmapUtils;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.util.FaceLandmarks;
import com.renterel.app.util.ImageCacheUtils;
import com.renterel.app.util.ToastUtils;
import com.renterel.app.view.LineView;
import com.welrodor.xcommon.activity.TJActivity;
import com.welrodor.xcommon.tjbitmap.Info;
import com.welrodor.xcommon.tjbitmap.TJBitmap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Refines a cut-out with foreground, background and eraser strokes. The image comes from "info"
 * (AddFaceActivity; a type 2 info with its mask back), from "key_info" (make-moji; "head_data"
 * back) or from the face set named by "face_title" (re-saved, then the editor shows it). A picture
 * without a mask gets its first cut-out from the matte service.
 */
public class MatteOptimizationActivity extends TJActivity {
    private LineView lineView;
    private ImageView imageView;
    private TextView statusView;

    private String faceTitle;
    private Bitmap rgba;
    private Bitmap mask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // make-moji hands its picture over as "key_info"; TJActivity reads "info"
        Info keyInfo = getIntent().getParcelableExtra("key_info");
        if (keyInfo != null) {
            getIntent().putExtra("info", keyInfo);
        }
        // orRgba and orMask, read below, are inherited fields used only after this call.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matte_optimization);
        initViews();

        faceTitle = getIntent().getStringExtra("face_title");
        if (faceTitle != null) {
            // For example, "showNc0m0" + PNG_SUFFIX leaves "Nc0m0", and the files read are
            // RGBA_PREFIX or MASK_PREFIX + "Nc0m0" + JPG_SUFFIX.
            String name = faceTitle.replace("show", "").replace(FaceFileUtil.PNG_SUFFIX, "");
            rgba = FaceFileUtil.loadBitmap(this, FaceFileUtil.RGBA_PREFIX + name + FaceFileUtil.JPG_SUFFIX);
            mask = FaceFileUtil.loadBitmap(this, FaceFileUtil.MASK_PREFIX + name + FaceFileUtil.JPG_SUFFIX);
        } else {
            rgba = orRgba;
            mask = orMask;
        }
        // Returning here sets the inherited miss flag, shows no cut-out and skips the matte
        // request.
        if (rgba == null || mask == null) {
            miss = true;
            return;
        }
        showCutout();
        // Only an Info of type 0 asks the service; other types keep the mask they arrived with.
        if (tjBitmap != null && tjBitmap.getInfo().getType() == 0) {
            requestMatte();
        }
    }

    private void initViews() {
        imageView = (ImageView) findViewById(R.id.iv_matte);
        statusView = (TextView) findViewById(R.id.tv_matte_status);
        lineView = (LineView) findViewById(R.id.lv_matte);
        lineView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // the stroke is finished by LineView's own handling, after this listener
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Posting delays refreshStatus() to a later message, after the stroke is
                    // finished.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshStatus();
                        }
                    });
                }
                // Returning false lets LineView's own touch handling still receive every event.
                return false;
            }
        });
        ((RadioGroup) findViewById(R.id.rg_matte_mode)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the two stroke buttons selects the eraser.
                if (checkedId == R.id.rb_matte_foreground) {
                    lineView.setForegroundMode();
                } else if (checkedId == R.id.rb_matte_background) {
                    lineView.setBackgroundMode();
                } else {
                    lineView.setEraserMode();
                }
            }
        });
        findViewById(R.id.btn_matte_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineView.undo();
                refreshStatus();
            }
        });
        findViewById(R.id.btn_matte_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    private void refreshStatus() {
        statusView.setText(lineView.getStatusTextId());
    }

    private void showCutout() {
        imageView.setImageBitmap(ImageBasicOperation.getImageWithMask(rgba, mask));
    }

    /**
     * The first cut-out of a picture: the matte service answers it as an image whose alpha is the
     * mask. On failure the whole picture stays kept.
     */
    private void requestMatte() {
        // The whole rgba picture is sent PNG-encoded as one Base64 string without line breaks,
        // under a file name made from the time.
        String data = Base64.encodeToString(BitmapUtils.toPngBytes(rgba), Base64.NO_WRAP);
        ApiFactory.createRetrofit(ServiceFactory.getBaseUrl()).create(ApiFactory.MatteApi.class)
                .matteImage(ServiceFactory.apiKey, System.currentTimeMillis() + ".png", data)
                .enqueue(new Callback<MatteResponse>() {
                    @Override
                    public void onResponse(Call<MatteResponse> call, Response<MatteResponse> response) {
                        Bitmap result = null;
                        // A missing body or missing image data counts as failure, just like a
                        // network error.
                        if (response.body() != null && response.body().rgbaImageData != null) {
                            result = BitmapUtils.decodeBitmap(Base64.decode(response.body().rgbaImageData, Base64.DEFAULT));
                        }
                        onMatted(result);
                    }

                    @Override
                    public void onFailure(Call<MatteResponse> call, Throwable t) {
                        onMatted(null);
                    }
                });
    }

    private void onMatted(Bitmap result) {
        if (result == null) {
            ToastUtils.showToast(getString(R.string.matte_failed));
            return;
        }
        // The result's alpha becomes the grey mask, scaled to the rgba size so that it lines up
        // pixel for pixel even if the service answered at another size.
        mask = Bitmap.createScaledBitmap(ImageBasicOperation.getMaskImageWithSource(result),
                rgba.getWidth(), rgba.getHeight(), true);
        showCutout();
    }

    /**
     * The mask with the strokes applied: foreground strokes keep, background strokes remove.
     */
    private Bitmap applyStrokes() {
        // With no finished stroke, the current mask is returned as is and nothing is exported.
        if (lineView.getFinishedPaths() == 0) {
            return mask;
        }
        // where the fitCenter image lies in the view
        float scale = Math.min((float) lineView.getWidth() / rgba.getWidth(), (float) lineView.getHeight() / rgba.getHeight());
        float left = (lineView.getWidth() - rgba.getWidth() * scale) / 2;
        float top = (lineView.getHeight() - rgba.getHeight() * scale) / 2;
        RectF rect = new RectF(left, top, left + rgba.getWidth() * scale, top + rgba.getHeight() * scale);
        PointF size = new PointF(rgba.getWidth(), rgba.getHeight());
        // rect and size map the strokes from view coordinates onto image pixels, and both exports
        // are read below at w by h.
        Bitmap foreground = lineView.exportForeground(rect, size);
        Bitmap background = lineView.exportBackground(rect, size);

        int w = rgba.getWidth(), h = rgba.getHeight();
        int[] m = new int[w * h], f = new int[w * h], b = new int[w * h];
        Bitmap.createScaledBitmap(mask, w, h, true).getPixels(m, 0, w, 0, 0, w, h);
        foreground.getPixels(f, 0, w, 0, 0, w, h);
        background.getPixels(b, 0, w, 0, 0, w, h);
        for (int i = 0; i < m.length; i++) {
            // The mask's grey level is taken from its red channel.
            int v = Color.red(m[i]);
            if (Color.alpha(f[i]) > 127 && Color.red(f[i]) > 127) {
                v = 255;
            }
            // A stroke pixel counts when both its alpha and red are above 127. Background is
            // tested last, so a pixel under both strokes becomes 0. Example: mask 128, a
            // foreground stroke sets 255, and a background stroke on top gives 0.
            if (Color.alpha(b[i]) > 127 && Color.red(b[i]) > 127) {
                v = 0;
            }
            m[i] = Color.rgb(v, v, v);
        }
        return Bitmap.createBitmap(m, w, h, Bitmap.Config.ARGB_8888);
    }

    private void done() {
        // The strokes are applied once here, and the result serves all three branches below.
        mask = applyStrokes();
        if (faceTitle != null) {
            FaceInfo faceInfo = FaceManager.getInstance().findFace(faceTitle);
            // Landmarks are detected again into the stored FaceInfo, which is then saved back.
            Bitmap show = FaceLandmarks.detectFace(rgba, mask, faceInfo);
            if (show == null) {
                ToastUtils.showToast(getString(R.string.add_face_no_face));
                return;
            }
            // "show<name>c0m0.png": saveFaceSet adds "c0m0" itself
            String name = faceTitle.substring(4, faceTitle.length() - "c0m0.png".length());
            FaceFileUtil.saveFaceSet(name, show, FaceLandmarks.getRgbaBitmap(), FaceLandmarks.getAlphaBitmap());
            FaceManager.getInstance().saveFace(faceInfo);
            // The file name stays the same, so the cached image is evicted before FaceActivity
            // shows it.
            ImageCacheUtils.evictCachedImage(faceTitle);
            Intent intent = new Intent(this, FaceActivity.class);
            intent.putExtra("fileName", faceTitle);
            startActivity(intent);
            finish();
        } else if (getIntent().getBooleanExtra("is_make_moji", false)) {
            Intent intent = new Intent();
            // The cut-out goes back as one PNG, with the mask folded in as alpha.
            intent.putExtra("head_data", BitmapUtils.toPngBytes(ImageBasicOperation.getImageWithMask(rgba, mask)));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // an rgba image with its mask beside it, as TJBitmap reads type 2
            String name = System.currentTimeMillis() + "";
            String path = BitmapStorage.saveBitmap(getApplicationContext(), rgba, "rgba", name);
            BitmapStorage.saveBitmap(getApplicationContext(), mask, "mask", name);
            // The rgba path plus type 2 is what lets TJBitmap find the mask saved beside it.
            tjBitmap = new TJBitmap(getApplicationContext(), new Info(path, 2));
            commonDone();
        }
    }
}
