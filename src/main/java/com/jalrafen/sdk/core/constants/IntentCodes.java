package com.jalrafen.sdk.core.constants;

/**
 * @Title: IntentCodes.java
 * @Package com.jalrafen.sdk.core.constants
 * @Description: Interface definition for get the result of invoke other program
 */
public interface IntentCodes {
    /**
     * Each request code must stay distinct from the others so a returned result can be matched to
     * its request.
     */
    int ADD_FAMILY = 1001;
    int EDIT_NICKNAME = 1002;
    int EDIT_DEVICE_NAME = 1003;
    int MISS_RECORD = 1004;
    int ADD_ALARM = 1005;
    int CAMERA = 1006;
    int SUPERVISE_ADD_ALRAM = 1007;

    int ENABLE_BLUETOOTH = 2001;
}
