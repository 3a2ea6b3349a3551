/*
 * Turns integer return codes into localized user messages and into an error level, and turns a
 * level into a handling style. getErrorMessage wraps getRetString and falls back to a generic
 * message with the code appended. getErrorLevel and getErrorHandling chain, so a caller can go
 * from a code to a level to a handling choice. The message lookups read strings through
 * BaseApplication.getContext(), so that context must already exist when they are called.
 */
package com.jalrafen.sdk.core.constants;

import android.content.Context;
import android.text.TextUtils;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;

/**
 * @Title: RetCodes.java
 * @Package com.jalrafen.sdk.core.constants
 * @Description: 返回的错误码
 */
public class RetCodes {

    /**
     * 错误等级描述
     */
    public enum emErrorLevel {
        EROR_LEVEL_1(1), //错误 需要关闭应用重新登陆
        EROR_LEVEL_2(2), //错误 需要显示错误框 并附带相应的信息    eg: 底层错误码为XXX时，错误为,显示的message为XXX..
        EROR_LEVEL_3(3), //错误 不显示错误框，只额外给出用户提示
        EROR_LEVEL_4(4), //错误 不显示错误框，不额外给出用户提示，只是简单错误描述，给用户一个problem acurre
        EROR_LEVEL_5(5), //未知错误，根据 底层， 本地 ，tcp，http等返回状态统一的message显示
        ;

        /**
         * Each level keeps its own number, 1 to 5, returned by getNumber; ordinal() would give 0
         * to 4 instead.
         */
        private final int value;

        private emErrorLevel(int value) {
            this.value = value;
        }

        public final int getNumber() {
            return value;
        }

    }

    /**
     * 错误级别处理方式
     */
    public enum emErrorHandling {
        EROR_HANDLING__EXEC_DIALOG(1), //错误 需要关闭应用重新登陆
        EROR_HANDLING__ONLY_DIALOG(2), //错误 需要显示错误框 并附带相应的信息    eg: 底层错误码为XXX时，错误为,显示的message为XXX..
        EROR_HANDLING__ONLY_UISHOW(3), //错误 不显示错误框，只额外给出用户提示   eg: toast
        EROR_HANDLING__DEBUG_TOAST(4), //错误 不显示错误框，不额外给出用户提示，只是简单错误描述，给用户一个problem acurre
        ;

        /**
         * Each handling style keeps its own number, 1 to 4, returned by getNumber rather than
         * ordinal().
         */
        private final int value;

        private emErrorHandling(int value) {
            this.value = value;
        }

        public final int getNumber() {
            return value;
        }
    }


    /**
     * 服务器返回的错误码
     * @param retcode 错误码
     * @return String
     */
    public static String getRetString(int retcode) {
        // Stays empty for any code without a case below, such as 8, 26 or 29. getErrorMessage
        // checks for exactly this to choose its fallback text.
        String retString = "";
        // Every branch reads its text through this context, so the lookup depends on
        // BaseApplication having set it up first.
        Context context = BaseApplication.getContext();
        switch (retcode) {
            // Codes 1, 2, -1 and -2 all resolve to the same common_timeout text.
            case 1: {
                retString = context.getString(R.string.common_timeout);
                break;
            }
            case 2: {
                retString = context.getString(R.string.common_timeout);
                break;
            }
            case 3: {
                // IS_CHINA_VERSION is fixed when SDKSetting loads, from the package name, so code
                // 3 always gets the phone-conflict text in the China package and the
                // email-conflict text everywhere else.
                if (SDKSetting.IS_CHINA_VERSION) {
                    retString = context.getString(R.string.tn_rt__phone_conflict);
                } else {
                    retString = context.getString(R.string.tn_rt_email_conflict);
                }
                break;
            }
            case 4: {
                retString = context.getString(R.string.tn_rt_invalid_email);
                break;
            }
            case 5: {
                retString = context.getString(R.string.tn_rt_psw_err);
                break;
            }
            case 6: {
                retString = context.getString(R.string.tn_rt_user_not_found);
                break;
            }
            case 7: {
                retString = context.getString(R.string.tn_rt_verify_sig_err);
                break;
            }
            case 10: {
                retString = context.getString(R.string.tn_rt_can_not_add_yourself);
                break;
            }
            case 14: {
                retString = context.getString(R.string.tn_rt_alarm_num_limit);
                break;
            }
            case 22: {
                retString = context.getString(R.string.tn_rt_invalid_argument);
                break;
            }
            case 23: {
                retString = context.getString(R.string.tn_rt_freq_limit);
                break;
            }
            case 24: {
                retString = context.getString(R.string.tn_rt_invalid_code);
                break;
            }
            case 25: {
                retString = context.getString(R.string.tn_rt_op_not_permitted);
                break;
            }
            case 27: {
                retString = context.getString(R.string.tn_rt_login_at_another_place);
                break;
            }
            case 28: {
                retString = context.getString(R.string.tn_rt_psw_has_been_changed);
                break;
            }
            case -1: {
                retString = context.getString(R.string.common_timeout);
                break;
            }
            case -2: {
                retString = context.getString(R.string.common_timeout);
                break;
            }
        }
        return retString;
    }

    public static String getErrorMessage(int retcode){
        String message = getRetString(retcode);
        // TextUtils.isEmpty is true for null or empty. An unmapped code such as 26 yields the
        // error_netreq__999_others text followed by ",errCode:26".
        if(TextUtils.isEmpty(message)){
            //默认取第五类错误类型范围
            return BaseApplication.getContext().getString(R.string.error_netreq__999_others) + ",errCode:"+retcode;
        }
        else{
            return message;
        }
    }

    /**
     * 错误等级划分
     *
     * @param errCode 错误码
     * @return emErrorLevel
     */
    public static emErrorLevel getErrorLevel(int errCode) {
        // Starting at LEVEL_5 means any code not listed, for example 30 or -3, stays level 5.
        // getErrorHandling then sends it to DEBUG_TOAST through its default.
        emErrorLevel errorLevel = emErrorLevel.EROR_LEVEL_5;
        // Every listed case yields LEVEL_2; the groups only split the codes up and all give the
        // same result. Codes such as 8, 26 and 29 reach LEVEL_2 even though getRetString has no
        // text for them, so their dialog shows getErrorMessage's generic fallback.
        switch (errCode) {
            case 6:
            case 26:
                errorLevel = emErrorLevel.EROR_LEVEL_2;
                break;
            case 4:
            case 5:
            case 27:
            case 28:
                errorLevel = emErrorLevel.EROR_LEVEL_2;
                break;
            case -2:
            case 2:
                errorLevel = emErrorLevel.EROR_LEVEL_2;
                break;
            case -1:
            case 1:
                errorLevel = emErrorLevel.EROR_LEVEL_2;
                break;
            case 3:
                errorLevel = emErrorLevel.EROR_LEVEL_2;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 29:
                errorLevel = emErrorLevel.EROR_LEVEL_2;
                break;
        }
        return errorLevel;
    }

    /**
     * 根据错误等级划分给出处理方式
     * @param errorLevel 错误等级
     * @return emErrorHandling
     */
    public static emErrorHandling getErrorHandling(emErrorLevel errorLevel) {
        // The DEBUG_TOAST default covers LEVEL_5, which has no case. Switching on a null level
        // throws NullPointerException, so callers must pass a non-null level.
        emErrorHandling errorHandling = emErrorHandling.EROR_HANDLING__DEBUG_TOAST;
        switch (errorLevel) {
            case EROR_LEVEL_1:
                errorHandling = emErrorHandling.EROR_HANDLING__EXEC_DIALOG;
                break;
            case EROR_LEVEL_2:
                errorHandling = emErrorHandling.EROR_HANDLING__ONLY_DIALOG;
                break;
            // LEVEL_3 maps to ONLY_UISHOW; LEVEL_4 maps to DEBUG_TOAST, the same as the
            // default.
            case EROR_LEVEL_3:
                errorHandling = emErrorHandling.EROR_HANDLING__ONLY_UISHOW;
                break;
            case EROR_LEVEL_4:
                errorHandling = emErrorHandling.EROR_HANDLING__DEBUG_TOAST;
                break;
        }
        return errorHandling;
    }

}
