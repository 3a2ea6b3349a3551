/*
 * Holds shared constants: device return codes, command ids for the outer message head, and a
 * second set of command ids. Each group is an interface of implicit static final values.
 */
package com.jalrafen.protocol.ble;

public class JalrafenBleMessageCommon {

    public final static int BLE_WRITEVALUE_NEXT = 1;

    /**
     * Return codes run from 0 for success up to 4; callers compare raw numbers against them.
     */
    public interface DeviceRetCode {
        int BLE_RT_SUCCESS = 0;
        int BLE_RT_DEVICE_INIT = 1;
        int BLE_RT_NOT_PAIRED = 2;
        int BLE_RT_BIND_BY_OTHER = 3;
        int BLE_RT_OP_NOT_PERMITTED = 4;
    }

    /**
     * The two int ids are cast to short when put in a head; both stay under 32767, so they keep
     * their values.
     */
    public interface SmartPkgCmd {
        int ECI_SENDDATA = 10002;
        int ECI_PUSH_RECVDATA = 30001;
        /**
         * The short ids form a block of five consecutive values starting at 0x6788.
         */
        short ECI_CMD_START = (short) 0x6788;
        short ECI_NATIVE_REQ = (short) 0x6789;
        short ECI_ENTER_TEST_MODE1 = (short) 0x678a;
        short ECI_ENTER_TEST_MODE2 = (short) 0x678b;
        short ECI_EXIT_TEST_MODE = (short) 0x678c;

    }

    /**
     * Sixteen consecutive ids, 0x6b70 through 0x6b7f, all positive as shorts.
     */
    public interface SmartMsgCmd {
        short BLE_CMD_SHORT_PRESS_KEY = (short) 0x6b70;
        short BLE_CMD_LONG_PRESS_KEY = (short) 0x6b71;
        short BLE_CMD_UPLOAD_RECORD = (short) 0x6b72;
        short BLE_CMD_BIND = (short) 0x6b73;
        short BLE_CMD_UPDATE_NAME = (short) 0x6b74;
        short BLE_CMD_UPDATE_ALARM = (short) 0x6b75;
        short BLE_CMD_UPDATE_DEV_SETTING = (short) 0x6b76;
        short BLE_CMD_ENTER_POWER_SAVING = (short) 0x6b77;
        short BLE_CMD_PING = (short) 0x6b78;
        short BLE_CMD_UPLOAD_DEVICE_INFO = (short) 0x6b79;
        short BLE_CMD_CHALLENGE = (short) 0x6b7a;
        short BLE_CMD_DEVICE_INIT = (short) 0x6b7b;
        short BLE_CMD_CHANGE_VOLUME = (short) 0x6b7c;
        short BLE_CMD_READ_ALARM = (short) 0x6b7d;
        short BLE_CMD_GSM_UPGRADE_CTRL = (short) 0x6b7e;
        short BLE_CMD_GSM_UPGRADE_DATA = (short) 0x6b7f;
    }


}
