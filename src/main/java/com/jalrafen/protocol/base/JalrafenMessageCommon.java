package com.jalrafen.protocol.base;

/**
 * Protocol constants shared by the frame and head codecs.
 */
public class JalrafenMessageCommon {

    /**
     * Every frame begins with TN_STX and ends with TN_ETX. JalrafenMessage.parseFrom rejects
     * data whose first or last byte differs.
     */
    public static final byte TN_STX = (byte)0x03;
    public static final byte TN_ETX = (byte)0x07;

    public interface PushMsgType {
        int   PMT_MIN_ERR     = 0;
        int   PMT_NEW_MSG     = 1;
        int   PMT_NEED_UPDATE = 2;
        int   PMT_LOGOUT      = 3;
    }

    public interface ClientType {
        int CT_UNKNOWN     = 0;
        int CT_IPHONE_APP  = 1;
        int CT_IPAD_APP    = 2;
        int CT_ANDROID_APP = 3;
    }

    /**
     * Command codes go into the head's 16-bit usCommand, so values above 0x7FFF would read back
     * negative and could not match the switch in JalrafenMessage.parseFrom.
     */
    public interface Command {
        int   TL_CMD_ALARM_UPDATE_EVT         = 0x7d64;
        int   TL_CMD_DOWNLOAD_RESOURCE_COMPLETE = 0x7d65;
        int   TN_CMD_VOIP_CALL_REQUEST      = 0xB4;
        int   TN_CMD_VOIP_CALL_MSG          = 0xB5;
        int   TN_CMD_GET_REDEEM_AND_COUPON  = 0xA5;
        int   TN_CMD_VERIFY_INVITE_CODE     = 0xA6;
        int   TN_CMD_REDEEM_COUPON_CODE     = 0xA7;
        int   TN_CMD_ALARM_NOTIFY_REPORT    = 0x73;
        int   TN_CMD_LOGIN                  = 0x02;
        int   TN_CMD_VERIFY                 = 0x03;
        int   TN_CMD_CHG_PSW                = 0x04;
        int   TN_CMD_GET_FRIEND_LIST        = 0x64;
        int   TN_CMD_GET_MSG                = 0x6e;
        int   TN_CMD_GET_CAPTCHA            = 0x11;
        int   TN_CMD_VERIFY_CAPTCHA         = 0x12;
        int   TN_CMD_PAIR_MEMOBOX           = 0x78;
        int   TN_CMD_QUERY_MEMOBOX          = 0x7F;
        int   TN_CMD_MSG_PUSH               = 0x71;
        int   TN_CMD_MSG_PUSH_REPORT        = 0x72;
        int   TN_CMD_SET_USERINFO           = 0x05;
        int   TN_CMD_QRY_USERINFO           = 0x06;
        int   TN_CMD_USER_FEEDBACK          = 0x70;
        /**
         * Decimal 111 is 0x6F, right after TN_CMD_GET_MSG at 0x6e; all codes must stay unique.
         */
        int   TN_CMD_SEND_MSG               = 111;
        //重置用户密码(免密码登录时)
        int   TN_CMD_RESET_PSW              = 0x08;

        //忘记密码
        int   TN_CMD_FIND_PSW               = 0x07;
        int   TN_CMD_VERIFY_EMAIL_CODE      = 0x0F;
        //请求认证账户
        int   TN_CMD_VERIFY_ACC_REQ         = 0x0E;
        int   TN_CMD_GET_USER_PRIVATE_DATA  = 0x0B;

        //获取新版本
        int   TN_CMD_GET_NEW_APP_VERSION      = 0x0D;
        //验证用户密码
        int TN_CMD_VERIFY_PSW                 = 0x0C;
        //设置用户上报给服务器的信息
        int TN_CMD_SET_USER_PRIVATE_DATA      = 0x0A;

        int TN_CMD_ADD_FRIEND                 = 0x65;
        int TN_CMD_DEL_FRIEND                 = 0x66;
        int TN_CMD_SET_FRIEND_INFO            = 0x67;

        //用户登出
        int TN_CMD_LOGOUT                     = 0x09;

        int TN_CMD_REPORT_MEMOBOX_STATUS      = 0x80;
        int   TN_CMD_UNPAIR_MEMOBOX         = 0x79;
        int TN_CMD_UPLOAD_MEMOBOX_SETTING     = 0x7a;
        //download memobox settings
        int TN_CMD_DOWNLOAD_MEMOBOX_SETTING   = 0x7b;
        //skip alarm events
        int TN_CMD_SKIP_ALARM                 = 0x7c;
        int   TN_CMD_SET_CLIENT_STATUS      = 0x7d;

        int   TN_CMD_UPDATE_MEMOBOX_ROM     = 0x7e;

        //资源
        int   TN_CMD_CHECK_EXISTS_RESOURCE  = 0xA2;
        int   TN_CMD_DOWNLOAD_RESOURCE      = 0xA1;
        int   TN_CMD_UPLOAD_RESOURCE        = 0xA0;

        //web下载资源
        int   TN_CMD_WEB_DOWNLOAD_RESOURCE  = 0xA4;
        int   TN_CMD_WEB_UPLOAD_RESOURCE    = 0xA3;

        /**
         * 0x4e20 is decimal 20000, still within the signed 16-bit range.
         */
        int   TN_CMD_SDK_REGISTER           = 0x4e20;
        int   TN_CMD_REG_V2                 = 0x10;

        //监护用户
        int   TN_CMD_SUPERVISE_USER         = 0xC8;
        int   TN_CMD_SUPERVISE_MEMOBOX      = 0xC9;


        int   TN_CMD_QUERY_SIM_INFO         = 0xCA;

        int   TN_CMD_UPLOAD_RECORD_LOG      = 0x8C;
        int   TN_CMD_DOWNLOAD_RECORD_LOG    = 0x8D;

        int   TN_CMD_UPLOAD_REFILL_REMINDER = 0x8E;
        int   TN_CMD_DOWNLOAD_REFILL_REMINDER = 0x8F;

        //提交订单
        int   TN_CMD_CREATE_ORDER           = 0xDC;
        //支付订单查询
        int   TN_CMD_QUERY_ORDER            = 0xDD;
        //预支付
        int   TN_CMD_PREPAY_ORDER           = 0xDE;
    }

    /**
     * Result codes travel in the head's single ucResult byte. Value 18 is declared at the end, so
     * check the whole list before adding a code.
     */
    public interface RetCode {
        byte   TN_RT_SUCCESS                = 0;
        byte   TN_RT_NETWORK_FAIL           = 1;
        byte   TN_RT_SYS_ERR                = 2;
        byte   TN_RT_EMAIL_CONFLICT         = 3;
        byte   TN_RT_INVALID_EMAIL          = 4;
        byte   TN_RT_PSW_ERR                = 5;
        byte   TN_RT_USER_NOT_FOUND         = 6;
        byte   TN_RT_VERIFY_SIG_ERR         = 7;
        byte   TN_RT_IS_ALREADY_FRIEND      = 8;
        byte   TN_RT_IS_NOT_FRIEND          = 9;
        byte   TN_RT_CAN_NOT_ADD_YOURSELF   = 10;
        //memobox id is invalid
        byte   TN_RT_MEMOBOX_UNVALID_ID     = 11;
        //memobox already paired
        byte   TN_RT_MEMOBOX_ALREADY_PAIR   = 12;
        //memobox not paired
        byte   TN_RT_MEMOBOX_NOT_PAIR       = 13;
        //alarm num has reach the limit
        byte   TN_RT_ALARM_NUM_LIMIT        = 14;
        //alarm has duplicated
        byte   TN_RT_ALARM_TIME_DUPLICATED  = 15;
        //alarm invalid
        byte   TN_RT_INVALID_ALARM_SETTING  = 16;

        byte   TN_RT_RECORD_TIME_DUPLICATED  = 17;
        //resource not exists
        byte   TN_RT_RESOURCE_NOT_EXISTS  = 19;

        byte   TN_RT_INVALID_MD5_LENGTH        = 20;
        byte   TN_RT_INFO_NOT_CHANGED        = 21;
        byte   TN_RT_INVALID_ARGUMENT        = 22;

        byte   TN_RT_FREQ_LIMIT        = 23;
        //invalid validation code;
        byte   TN_RT_INVALID_CODE        = 24;
        //operation not permitted.
        byte   TN_RT_OP_NOT_PERMITTED        = 25;

        //the account has been disabled.
        byte   TN_RT_ACCOUNT_DISABLED        = 26;
        //the account logged in at another place.
        byte   TN_RT_LOGIN_AT_ANOTHER_PLACE        = 27;

        //the password has been changed.
        byte   TN_RT_PSW_HAS_BEEN_CHANGED        = 28;
        //not need to update the app version
        byte   TN_RT_NEED_NOT_UPDATE             = 29;

        //app version not allowed
        byte   TN_RT_APP_VER_NOT_ALLOWED         = 30;

        //redeem record not exists or finished already
        byte   TN_RT_REDEEM_FINISHED         = 31;
        //resource exhausted
        byte   TN_RT_RESOURCE_EXHAUSTED        = 32;
        //login failed
        byte   TN_RT_LOGIN_FAIL            = 33;
        byte   TN_RT_RESOURCE_CHECK_MD5_ERR         = 18;
    }

    /**
     * Takes an int so a byte from getResult widens without a cast. Only 26, 27 and 28 match, and
     * negative byte values never do.
     */
    public static boolean isLogoutCode(int retcode) {
        if ( retcode == RetCode.TN_RT_LOGIN_AT_ANOTHER_PLACE
                || retcode == RetCode.TN_RT_PSW_HAS_BEEN_CHANGED
                || retcode == RetCode.TN_RT_ACCOUNT_DISABLED ){
            return true;
        }
        return false;
    }

    /**
     * True for exactly these six commands. Every other code returns false, including ones that
     * have decoders in JalrafenMessage.parseFrom.
     */
    public static boolean isSpecialCmd(int cmdCode) {
        if ( cmdCode == Command.TN_CMD_LOGIN
                ||  cmdCode == Command.TN_CMD_USER_FEEDBACK
                ||  cmdCode == Command.TN_CMD_DOWNLOAD_RECORD_LOG
                ||  cmdCode == Command.TN_CMD_WEB_DOWNLOAD_RESOURCE
                ||  cmdCode == Command.TN_CMD_FIND_PSW
                ||  cmdCode == Command.TN_CMD_RESET_PSW ){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether the command is login, verify or download memobox setting.
     */
    public static boolean isCmdAccepted(int cmd) {
        return cmd == JalrafenMessageCommon.Command.TN_CMD_LOGIN
                || cmd == JalrafenMessageCommon.Command.TN_CMD_VERIFY
                || cmd == JalrafenMessageCommon.Command.TN_CMD_DOWNLOAD_MEMOBOX_SETTING;
    }
}
