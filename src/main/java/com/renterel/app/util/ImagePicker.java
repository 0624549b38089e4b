/*
 * Asks for storage permissions and opens the system image picker, then decodes the chosen image
 * from its Uri at a reduced size. requestPickImage only starts the picker; the result arrives in
 * the caller's onActivityResult under requestCode. The Uri can then be passed to one of the load
 * methods. These resolve it to a file path, read the image bounds and get a target size from
 * BitmapUtils.computeFitSize. They then decode with the sample size chosen by
 * calculateInSampleSize.
 */
package com.renterel.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.renterel.app.common.AppContext;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

public class ImagePicker {

    public static void requestPickImage(final Activity activity, final int requestCode) {
        RxPermissions rxPermissions = new RxPermissions(activity);

        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        onPermissionResult(granted);
                    }

                    public void onPermissionResult(Boolean granted) {
                        // granted is true only when both permissions were granted; otherwise a
                        // toast is shown and no picker opens.
                        if (granted){
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            activity.startActivityForResult(intent, requestCode);
                        } else {
                            ToastUtils.showToast("no permission");
                        }
                    }
                });
    }

    @Deprecated
    public static void handlePickedUri(Intent data, UriCallback callback) {
        // A cancelled pick, or an intent without data, calls nothing, so the callback never hears
        // about it.
        if (data == null) {
            return;
        }

        Uri uri = data.getData();

        if (uri != null) {
            callback.onUriPicked(uri);
        }
    }

    public static Bitmap loadScaledBitmap(Uri uri) {
        Bitmap bm = null;
        if (uri != null) {
            // The bounds read here only feed the fit-size calculation; decodeSampledBitmap reads
            // them again for its own sample size.
            String path = UriPathResolver.resolvePath(AppContext.appContext, uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            Point point = BitmapUtils.computeFitSize(options.outWidth, options.outHeight, 2);
            bm = decodeSampledBitmap(path, point.x, point.y);
        }

        return bm;
    }

    /**
     * Same steps and same result as loadScaledBitmap.
     */
    public static Bitmap loadScaledBitmapFromUri(Uri uri) {
        Bitmap bm = null;
        if (uri != null) {
            String path = UriPathResolver.resolvePath(AppContext.appContext, uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            Point point = BitmapUtils.computeFitSize(options.outWidth, options.outHeight, 2);
            bm = decodeSampledBitmap(path, point.x, point.y);
        }

        return bm;
    }

    private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);

    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The sample size is the smaller of the two rounded ratios, so neither side drops far
        // below its target. For example, 4000x3000 into 1000x1000 gives round(3.0) = 3 and
        // round(4.0) = 4, so the size is 3.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float)height / (float)reqHeight);
            final int halfWidth = Math.round((float)width / (float)reqWidth);
            inSampleSize = halfHeight<halfWidth?halfHeight:halfWidth;
        }

        return inSampleSize;
    }

    /**
     * Callers subclass this and override onUriPicked; the base method does nothing.
     */
    public static class UriCallback {
        public void onUriPicked(Uri uri) {}
    }
}
