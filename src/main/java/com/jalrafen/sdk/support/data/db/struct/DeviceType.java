/*
 * Integer constants for four box device types, numbered 0 to 3; nothing here checks a value
 * against them.
 */
package com.jalrafen.sdk.support.data.db.struct;

public class DeviceType {

    public static final int NORMALBOX = 0;
    public static final int GSMBOX = 1;
    public static final int MINIBOX = 2;
    public static final int SEVENDAYBOX = 3;

}
