/*
 * Database row pairing a drug name with a long code. The code is marked unique, and the class adds
 * nothing beyond returning its creator.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.unique;

public class DrugEntity extends Entity {

    public static ParcelableObject.CreatorImpl<DrugEntity> CREATOR =
            new ParcelableObject.CreatorImpl<>(DrugEntity.class);

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    @unique
    public long code;
    public String name;
}
