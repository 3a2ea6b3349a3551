/*
 * Stores a person record whose code field carries the @unique constraint, with a shared creator
 * for parcelling; the remaining fields are plain stored values.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.unique;

public class Person extends Entity {
	public static ParcelableObject.CreatorImpl<Person> CREATOR = new ParcelableObject.CreatorImpl<>(Person.class);

	@Override
	public ParcelableObject.CreatorImpl getCreator() {
		return CREATOR;
	}

	@unique
	public long code;
	public boolean marry;
	public byte sex;
	public int age;
	public String name;
	public long updatetime;
}
