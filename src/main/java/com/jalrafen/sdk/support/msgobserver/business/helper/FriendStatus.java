/*
 * Holds one permission flag about a peer, true by default; the setter returns this so calls can be
 * chained.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

/**
 * 对方的状态
 */
public class FriendStatus {

    /**
     * 是否允许对方查看我的开合记录
     */
    private boolean mIsAllowedReadRecord = true;

    public boolean isAllowedReadRecord() {
        return mIsAllowedReadRecord;
    }

    public FriendStatus setIsAllowedReadRecord(boolean isAllowedReadRecord) {
        mIsAllowedReadRecord = isAllowedReadRecord;
        return this;
    }
}
