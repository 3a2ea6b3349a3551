/*
 * Stores one row per user with that user's sync markers, meaning the highest message sequence, the
 * newest alarm record time and the local alarm data version. The unique uid with REPLACE means
 * each save overwrites that user's row.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.unique;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;

@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = {"uid"})
public class MemoBoxLocalConfig extends Entity {
    // 最大消息sequence号
    public long max_message_seq;

    // 最大告警记录的毫秒刻度
    public long max_record_millis;

    // 本地告警数据的版本号
    public int local_alarm_version;

    @unique
    public long uid;

    // Shared creator used to rebuild instances from a parcel.
    public static ParcelableObject.CreatorImpl<MemoBoxLocalConfig> CREATOR = new ParcelableObject.CreatorImpl(MemoBoxLocalConfig.class);

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    // Unlike the device entity, this saves unconditionally.
    public void saveToDB() {
        BaseApplication.mQQCore.mDBDataController.addEntity(this);
    }
}
