/*
 * Renders preview bitmaps for modules on a background thread with RxJava and sets them on image
 * views on the main thread. Results are kept in two LruCaches. Rendered bitmaps are keyed by the
 * edit time concatenated with the module name, so a changed edit time misses the cache and renders
 * again. Parsed module descriptions are keyed by XML path. If the XML is missing, the module
 * archive is unzipped first. If parsing fails, the module is deleted through ModuleManager and
 * nothing is shown.
 */
package com.renterel.app.view.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.renterel.app.activity.FaceActivity;
import com.renterel.app.data.ModuleManager;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.util.FaceRenderer;
import com.renterel.app.util.LogReporter;
import com.renterel.app.util.ZipUtils;
import com.renterel.app.xml.FaceXmlReader;
import com.renterel.app.xml.model.TJFace;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FacePreviewLoader {
    LruCache<String, Bitmap> bitmapCache;
    LruCache<String, TJFace> faceCache;

    public FacePreviewLoader() {
        initCaches();
    }

    private void initCaches() {
        // The cast applies to maxMemory() before the division, so the budget is one eighth of the
        // maximum heap in bytes. For example, a 256 MB heap gives 32 MB.
        int memoryCapacity = (int) Runtime.getRuntime().maxMemory() / 8;
        bitmapCache = new LruCache<String, Bitmap>(memoryCapacity) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measuring entries by byte count makes the capacity a byte budget rather than an
                // entry count.
                return sizeOfBitmap(key, bitmap);
            }

            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };

        // This cache counts entries, so it holds at most 100 parsed descriptions.
        faceCache = new LruCache<>(100);
    }

    private void cacheBitmap(String name, Bitmap bit) {
        // The first bitmap stored under a key is kept, and later renders for the same key are not
        // stored.
        if (getCachedBitmap(name) == null) {
            bitmapCache.put(name, bit);
        }
    }

    private Bitmap getCachedBitmap(String name) {
        return bitmapCache.get(name);
    }

    private TJFace loadFace(String path) {
        TJFace face = faceCache.get(path);
        if (face == null) {
            face = FaceXmlReader.parseFace(path);
            // A failed parse is not cached, so the next request for the same path parses again.
            if (face != null)
                faceCache.put(path, face);
        }
        return face;
    }

    public void loadFaceImage(String name, ImageView imageView, long last) {

        // Example key: last = 42 and name "7" give "427".
        if (getCachedBitmap(last + name) == null) {
            // The render runs on Schedulers.io(), and the bitmap is delivered on the Android main
            // thread.
            Observable.create(new Observable.OnSubscribe<Bitmap>() {
                @Override
                public void call(Subscriber<? super Bitmap> o) {
                    subscribeBitmap(o);
                }

                public void subscribeBitmap(Subscriber<? super Bitmap> subscriber) {
                    Context context = imageView.getContext();
                    String path = FaceFileUtil.getFaceDir(context);

                    // unpack the module archive when its description is missing
                    if (!FaceFileUtil.faceExists(context, "show" + name + ".xml")) {
                        ZipUtils.unzip(path + "show" + name + ".zip");
                    }

                    TJFace tjFace = loadFace(path + "show" + name + ".xml");

                    if (tjFace == null) {
                        // No bitmap is emitted in this case, so the image view keeps whatever it
                        // showed before.
                        ModuleManager.getInstance().deleteModule(name);
                        LogReporter.recordScreen("tjFace == null");
                    } else {
                        Bitmap bitmap;
                        if (tjFace.isDoubleFace()) {
                            // Double-face modules fill a missing second bitmap or second face info
                            // from the main ones by writing to the static FaceActivity fields, so
                            // these defaults persist for later renders.
                            if (FaceActivity.altFaceBitmap == null) {
                                FaceActivity.altFaceBitmap = FaceActivity.mainFaceBitmap;
                            }
                            if (FaceActivity.secondOriginalFaceInfo == null) {
                                FaceActivity.secondOriginalFaceInfo = FaceActivity.originalFaceInfo.copy();
                            }
                            bitmap = FaceRenderer.renderFaceWithTwoFaces(context, tjFace, FaceActivity.mainFaceBitmap, FaceActivity.altFaceBitmap, FaceActivity.originalFaceInfo, FaceActivity.secondOriginalFaceInfo, 200);
                        } else {
                            bitmap = FaceRenderer.renderFace(context, tjFace, FaceActivity.mainFaceBitmap, FaceActivity.originalFaceInfo, 200);
                        }

                        // A null render is neither cached nor emitted.
                        if (bitmap != null) {
                            cacheBitmap(last + name, bitmap);
                            subscriber.onNext(bitmap);
                        }
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Bitmap>() {
                        @Override
                        public void call(Bitmap o) {
                            showBitmap(o);
                        }

                        public void showBitmap(Bitmap bitmap) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable o) {
                            showError(o);
                        }

                        public void showError(Throwable e) {
                            e.printStackTrace();
                        }
                    });
        } else {
            // A cache hit is set synchronously, without any thread switch.
            imageView.setImageBitmap(getCachedBitmap(last + name));
        }
    }

}
