package com.renterel.app.util;

import com.renterel.app.common.AppContext;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class ImageCacheUtils {

    /**
     * The key must match the file URI the face was loaded with, or nothing is evicted.
     */
    public static void evictCachedImage(String filename) {
        MemoryCacheUtils.removeFromCache("file://" + FaceFileUtil.getFaceDir(AppContext.appContext) + filename, ImageLoader.getInstance().getMemoryCache());
    }

}
