/*
 * Represents one timed sub-event of a box record, holding a type, an action time and an extra
 * value, and converts it to and from the protobuf RecordDetail, a database entity and a Parcel.
 * Its natural order is ascending action time, which BoxRecord relies on when it sorts its detail
 * list to find the latest entry.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.support.data.db.struct.BoxRecordDetailEntity;

public class BoxRecordDetail implements Comparable<BoxRecordDetail>, Parcelable {
    /**
     * Carried only through the Parcel; the protobuf and entity conversions neither read nor set
     * it.
     */
    private int mAlarmId;
    private int mDetailType;
    private int mActionTime;
    private long mExtraData;

    /**
     * Copies the three wire fields; mAlarmId keeps its previous value.
     */
    public void parseFrom(MemoBox.RecordDetail pbDetail) {
        mDetailType = pbDetail.getDetailType().getNumber();
        mActionTime = pbDetail.getActionTime();
        mExtraData = pbDetail.getExtraData();
    }

    public MemoBox.RecordDetail.Builder toPbRecordDetail() {
        MemoBox.RecordDetail.Builder builder = MemoBox.RecordDetail.newBuilder();

        // mDetailType must be a number the emRecordDetailType enum defines, since protobuf's
        // valueOf(int) returns null otherwise.
        builder.setDetailType(MemoBox.emRecordDetailType.valueOf(mDetailType));
        builder.setActionTime(mActionTime);
        builder.setExtraData(mExtraData);
        return builder;
    }

    public BoxRecordDetailEntity toEntity() {
        BoxRecordDetailEntity entity = new BoxRecordDetailEntity();
        entity.action_time = mActionTime;
        entity.detail_type = mDetailType;
        entity.extra_data = mExtraData;
        return entity;
    }

    /**
     * Overwrites this object's fields and returns it, so a new detail can be filled in one
     * expression.
     */
    public BoxRecordDetail fromEntity(BoxRecordDetailEntity entity) {
        mActionTime = entity.action_time;
        mDetailType = entity.detail_type;
        mExtraData = entity.extra_data;
        return this;
    }

    public int getActionTime() {
        return mActionTime;
    }

    public BoxRecordDetail setActionTime(int actionTime) {
        mActionTime = actionTime;
        return this;
    }

    public long getExtraData() {
        return mExtraData;
    }

    public BoxRecordDetail setExtraData(long extraData) {
        mExtraData = extraData;
        return this;
    }

    public int getDetailType() {
        return mDetailType;
    }

    public BoxRecordDetail setDetailType(int detailType) {
        mDetailType = detailType;
        return this;
    }

    /**
     * Ascending by action time; equal times compare as 0, and Collections.sort keeps their
     * existing order.
     */
    @Override
    public int compareTo(BoxRecordDetail another) {
        return getActionTime() == another.getActionTime() ? 0 : (getActionTime() < another.getActionTime() ? -1 : 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the private Parcel constructor, or later fields are read from the
     * wrong position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mAlarmId);
        dest.writeInt(this.mDetailType);
        dest.writeInt(this.mActionTime);
        dest.writeLong(this.mExtraData);
    }

    public BoxRecordDetail() {
    }

    private BoxRecordDetail(Parcel in) {
        this.mAlarmId = in.readInt();
        this.mDetailType = in.readInt();
        this.mActionTime = in.readInt();
        this.mExtraData = in.readLong();
    }

    public static final Parcelable.Creator<BoxRecordDetail> CREATOR = new Parcelable.Creator<BoxRecordDetail>() {
        @Override
        public BoxRecordDetail createFromParcel(Parcel source) {
            return new BoxRecordDetail(source);
        }

        @Override
        public BoxRecordDetail[] newArray(int size) {
            return new BoxRecordDetail[size];
        }
    };
}
