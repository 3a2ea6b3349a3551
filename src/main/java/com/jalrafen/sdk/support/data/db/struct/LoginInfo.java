/*
 * Database row for a login, with mUid marked unique alongside mAccount, mSig, mTel and mNickName;
 * every field starts as 0 or null until other code sets it.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.unique;

public class LoginInfo extends Entity {

    public static ParcelableObject.CreatorImpl<LoginInfo> CREATOR =
            new ParcelableObject.CreatorImpl<>(LoginInfo.class);

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    @unique
    public long mUid = 0;
    public String mAccount = null;
    public String mSig = null;
    public String mTel = null;
    public String mNickName = null;
}
