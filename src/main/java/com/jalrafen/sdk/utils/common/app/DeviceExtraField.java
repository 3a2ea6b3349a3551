/*
 * JSON key names under which device-extra strings store the two comma-joined lists.
 */
package com.jalrafen.sdk.utils.common.app;

public class DeviceExtraField {

    public static final String SEVENSET_DEVICE_ID = "sevenset_device_id";
    public static final String SEVENSET_VERSION = "sevenset_version";

}
