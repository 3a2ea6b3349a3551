package com.jalrafen.sdk.utils.tools;

import android.content.Context;

import com.jalrafen.sdk.core.constants.AppConstants;

public class GoogleUtils {
    /**
     * 判断'google play connect service' 是否已经安装？
     *
     * @param packageContext
     * @return true-'google play connect service'已安装，false-未安装
     */
    public static boolean existsGooglePlayServices(Context packageContext) {
        // True only when the package is installed. Whether it is enabled or up to date is not
        // checked.
        String packageName = AppConstants.PackageName.GOOGLE_PLAY_SERVICES;
        return GooglePackageInfoUtils.isInstalled(packageContext, packageName);
    }

}
