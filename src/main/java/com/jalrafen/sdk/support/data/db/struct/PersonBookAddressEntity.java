/*
 * Persistent record of one address-book contact, holding its contact id, name and phone number;
 * getCreator hands back the one static CREATOR built for this class.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.unique;

/**
 * 功能描述：通联地址本
 */
public class PersonBookAddressEntity extends Entity {

    public static ParcelableObject.CreatorImpl<PersonBookAddressEntity> CREATOR = new ParcelableObject.CreatorImpl<>(PersonBookAddressEntity.class);


    public long mContactId = -1;            //address book id


    public  @unique
    long mId = -1;                         //row id alone

    public String mName = null;             //name

    public String mPhoneNum = null;        //phone number


    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

}
