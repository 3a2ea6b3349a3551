/*
 * Builds Universal Image Loader display options that show one placeholder resource while loading,
 * for empty URIs and on failure. Caching in memory and on disk is enabled.
 */
package com.jalrafen.sdk.utils.tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageLoaderUtils {

    /**
     * 内存和磁盘缓存的显示选项，加载中/失败时显示 defaultImageRes
     */
    public static DisplayImageOptions getDisplayImageOptions(int defaultImageRes) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImageRes)
                .showImageForEmptyUri(defaultImageRes)
                .showImageOnFail(defaultImageRes)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}
