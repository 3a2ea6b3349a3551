/*
 * Database row for GSM service details, unique by iccid with REPLACE as the conflict clause.
 * parseFrom copies iccid, gsm_service and expired_time from the MemoBox.GsmInfo message and logs
 * them. isEmpty reports whether all three are still unset.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.unique;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;
import com.jalrafen.sdk.utils.tools.StringUtils;

@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = "iccid")
public class GSMInfoEntity extends Entity {

    public static ParcelableObject.CreatorImpl<GSMInfoEntity> CREATOR =
            new ParcelableObject.CreatorImpl<>(GSMInfoEntity.class);

    @unique
    public String iccid;
    public int gsm_service;
    public int expired_time;

    /**
     * Overwrites all three fields with whatever the message returns and logs the values at error
     * level.
     */
    public void parseFrom(MemoBox.GsmInfo description) {
        gsm_service = description.getGsmService();
        expired_time = description.getExpiredTime();

        iccid = description.getIccid();
        LogUtils.e("GSMInfoEntity", "GSMInfoEntity.iccid=" + iccid + ",expired_time=" + expired_time + ",gsm_service=" + gsm_service);
    }

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    /**
     * True only when iccid is null or empty and both numbers are 0, as on a freshly created
     * instance.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(iccid) && gsm_service == 0 && expired_time == 0;
    }
}
