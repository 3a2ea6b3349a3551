/*
 * Answers whether a package is installed by listing every installed package from PackageManager
 * and checking the name against that list. The private lister can drop system apps by testing
 * FLAG_SYSTEM, but isInstalled always asks for the full list, system apps included.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class GooglePackageInfoUtils {

    /**
     * 通过包管理器，获取已安装应用包名的列表。
     *
     * @param isContainsSystemApps 是否包含系统应用
     * @return 已安装应用包名的列表
     */
    private static List<String> getAppPackageNameList(Context packageContext, boolean isContainsSystemApps) {
        // 一般PackageManager是单例的，getPackageManager方法返回值永远是一样的。
        PackageManager pm = packageContext.getPackageManager();

        int flag = 0;
        List<PackageInfo> lstPackageInfo = pm.getInstalledPackages(flag);
        int size = lstPackageInfo.size();

        List<String> lstPackageName = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            PackageInfo packageInfo = lstPackageInfo.get(i);
            if (isContainsSystemApps) {
                lstPackageName.add(packageInfo.packageName);
            } else {
                // A package counts as a system app when the FLAG_SYSTEM bit is set in its
                // application flags.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    lstPackageName.add(packageInfo.packageName);
                }
            }
        }
        return lstPackageName;
    }

    /**
     * 指定packageName的应用是否已安装.
     *
     * @param packageContext 本应用所对应的Context。
     * @param packageName    packageName
     * @return true or false
     */
    public static boolean isInstalled(Context packageContext, String packageName) {
        // The whole list is rebuilt on each call, so the cost grows with the number of installed
        // packages.
        List<String> lstPackageName = getAppPackageNameList(packageContext, true);
        return lstPackageName.contains(packageName);
    }

}
