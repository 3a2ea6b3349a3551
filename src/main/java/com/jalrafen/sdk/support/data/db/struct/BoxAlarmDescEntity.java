/*
 * Stores one pill description attached to a box alarm as a database row, and converts it to and
 * from the MemoBox.AlarmDesc protobuf message. parseFrom copies the message fields in and derives
 * pillId. toPbAlarmDesc builds a message back out. saveToDB rederives pillId before handing the
 * row to the shared database controller. Because pillId depends on desc and image_md5, any change
 * to either must be followed by buildPillId, or by saveToDB, before the row is used as a key.
 */
package com.jalrafen.sdk.support.data.db.struct;

import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.MurmurHash;
import com.jalrafen.sdk.utils.tools.StringUtils;

/**
 * Rows are unique per alarm_id and pillId pair, with REPLACE as the conflict clause.
 */
@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = "alarm_id,pillId")
public class BoxAlarmDescEntity extends Entity {

    public static ParcelableObject.CreatorImpl<BoxAlarmDescEntity> CREATOR =
            new ParcelableObject.CreatorImpl<>(BoxAlarmDescEntity.class);

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }


    public int alarm_id;
    public int pillId;
    public String desc;
    public float pills_num;
    public String image_format;
    public byte[] image_md5;
    public byte[] thumbnail_md5;
    public String image_url;
    public String thumbnail_url;
    public String thumbnail_format;
    public String pillName;
    /**
     * Held as a byte of 0 or 1 rather than a boolean; read and write it through isCameraPhoto()
     * and setIsCameraPhoto.
     */
    public byte isCameraPhoto;



    public boolean isCameraPhoto() {
        return isCameraPhoto != 0;
    }

    public void setIsCameraPhoto(boolean isCameraPhoto) {
        this.isCameraPhoto = (byte) (isCameraPhoto ? 1 : 0);
    }

    /**
     * Always returns true. The code here reads no image_url, thumbnail_url or pillName from the
     * message, so those fields keep their current values.
     */
    public boolean parseFrom(String deviceId, int alarm_id, MemoBox.AlarmDesc pb_alarm_desc) {
        this.alarm_id = alarm_id;
        if (pb_alarm_desc.hasPillDose()) {
            this.pills_num = pb_alarm_desc.getPillDose();
        }
        else{
            this.pills_num=1;
        }
        this.desc = pb_alarm_desc.getDesc();
        if (pb_alarm_desc.hasImageFormat()) {
            this.image_format = pb_alarm_desc.getImageFormat();
        }
        // An empty md5 is skipped so image_md5 stays null, which keeps it out of the pillId hash.
        if (pb_alarm_desc.hasImageMd5() && !pb_alarm_desc.getImageMd5().isEmpty()) {
            this.image_md5 = pb_alarm_desc.getImageMd5().toByteArray();
        }
        if (pb_alarm_desc.hasThumbnailFormat()) {
            this.thumbnail_format = pb_alarm_desc.getThumbnailFormat();
        }
        if (pb_alarm_desc.hasThumbnailMd5() && !pb_alarm_desc.getThumbnailMd5().isEmpty()) {
            this.thumbnail_md5 = pb_alarm_desc.getThumbnailMd5().toByteArray();
        }
        // Must run after desc and image_md5 are set, because the id is hashed from them.
        buildPillId();
        return true;
    }

    // The pill id is a hash of the description plus the image md5, if any
    public void buildPillId() {
        String pillDesc = desc;
        if (!StringUtils.isEmpty(image_md5)) {
            pillDesc += MD5Generator.byteToHexString(image_md5);
        }

        // Example: desc "Aspirin" with no image md5 hashes just "Aspirin", so two alarms with the
        // same text and no image get the same pillId.
        pillId = MurmurHash.hash32(pillDesc);
    }


    /**
     * The md5 arrays are assigned by reference, so the copy and this object share the same arrays.
     */
    @Override
    public BoxAlarmDescEntity clone() {
        BoxAlarmDescEntity result = new BoxAlarmDescEntity();
        result.alarm_id = alarm_id;
        result.pillId = pillId;
        result.desc = desc;
        result.pills_num = pills_num;
        result.image_format = image_format;
        result.image_md5 = image_md5;
        result.image_url = image_url;
        result.thumbnail_format = thumbnail_format;
        result.thumbnail_md5 = thumbnail_md5;
        result.thumbnail_url = thumbnail_url;
        result.pillName = pillName;

        return result;
    }

    public MemoBox.AlarmDesc.Builder toPbAlarmDesc() {
        // The pill dose is always set. Null strings and empty md5 arrays are left unset, since
        // protobuf builder setters reject null.
        MemoBox.AlarmDesc.Builder builder = MemoBox.AlarmDesc.newBuilder();
        builder.setPillDose(pills_num);
        if (desc != null) {
            builder.setDesc(desc);
        }
        if (image_format != null) {
            builder.setImageFormat(image_format);
        }
        if (!StringUtils.isEmpty(image_md5)) {
            builder.setImageMd5(ByteString.copyFrom(image_md5));
        }
        if (thumbnail_format != null) {
            builder.setThumbnailFormat(thumbnail_format);
        }
        if (!StringUtils.isEmpty(thumbnail_md5)) {
            builder.setThumbnailMd5(ByteString.copyFrom(thumbnail_md5));
        }
        return builder;
    }

    public void saveToDB() {
        // Recomputed here so the stored pillId always matches the current desc and image_md5.
        buildPillId();

        BaseApplication.mQQCore.mDBDataController.addEntity(this);
    }

    /**
     * True only when the dose is exactly 1 and pillName, desc, image_url and thumbnail_url are all
     * null or empty; image_format and the md5 fields are not checked.
     */
    public boolean isUnEdit(){
        if(pills_num != 1){
            return false;
        }

        if(!TextUtils.isEmpty(pillName)){
            return false;
        }

        if(!TextUtils.isEmpty(desc)){
            return false;
        }

        if(!TextUtils.isEmpty(image_url)){
            return false;
        }

        if(!TextUtils.isEmpty(thumbnail_url)){
            return false;

        }
        return true;
    }

}
