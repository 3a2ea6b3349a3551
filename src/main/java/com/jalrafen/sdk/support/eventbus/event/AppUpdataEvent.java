/*
 * Carries one MemoBox.AppVersionInfo for subscribers. The constructor and setter store the
 * reference as given, with no null check, so readers may see null.
 */
package com.jalrafen.sdk.support.eventbus.event;

import com.jalrafen.protocol.memobox.MemoBox;

/**
 * APP升级信息事件
 */

public class AppUpdataEvent {

    private MemoBox.AppVersionInfo appVersionInfo;

    public AppUpdataEvent(MemoBox.AppVersionInfo appVersionInfo) {
        this.appVersionInfo = appVersionInfo;
    }

    public MemoBox.AppVersionInfo getAppVersionInfo() {
        return appVersionInfo;
    }

    public void setAppVersionInfo(MemoBox.AppVersionInfo appVersionInfo) {
        this.appVersionInfo = appVersionInfo;
    }
}
