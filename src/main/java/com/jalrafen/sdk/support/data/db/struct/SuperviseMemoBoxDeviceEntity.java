/*
 * Records a supervised memo box device, filled by parseFrom from a protocol settings message. The
 * address is the unique key, and uid is left for the caller because parseFrom never sets it.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.unique;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;

/**
 * 功能描述：监督设备
 */
public class SuperviseMemoBoxDeviceEntity extends Entity {

    public static ParcelableObject.CreatorImpl<SuperviseMemoBoxDeviceEntity> CREATOR = new ParcelableObject.CreatorImpl<>(SuperviseMemoBoxDeviceEntity.class);



    public @unique String ble_address;
    public String name;
    public long uid;  //设备所属用户的uid
    public int battery;
    public int option;
    public GSMInfoEntity gsmInfo;


    public void parseFrom(MemoBox.MemoBoxSetting settings) {

        // The box id is copied into a zeroed six-byte buffer, so a shorter id is padded with zeros
        // at the end; an id longer than six bytes makes arraycopy throw IndexOutOfBoundsException.
        byte[] bs = new byte[6];
        byte[] origin_bs = settings.getMemoBoxId().toByteArray();
        System.arraycopy(origin_bs, 0, bs, 0, origin_bs.length);

        this.ble_address = MemoDeviceUtils.convertToDiviceId(bs);
        this.name = settings.getName();
        // Battery is reset to 0 on each parse rather than taken from the settings.
        this.battery = 0;
        this.option = settings.getOption();
        this.gsmInfo = new GSMInfoEntity();
        this.gsmInfo.parseFrom(settings.getGsmInfo());
    }

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    @Override
    public String toString() {
        return " ble_address=" + ble_address
                + " ,name=" + name
                + " ,uid" + uid
                + " ,battery" + battery;
    }
}
