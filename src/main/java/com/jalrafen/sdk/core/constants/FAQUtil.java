/*
 * Supplies help identifiers, choosing one of two values per topic by SDKSetting.IS_CHINA_VERSION,
 * which is read on every call, so a change to that flag takes effect on the next lookup. The help
 * category comes back as a String and each FAQ topic as an int. In every method the empty or -1
 * starting value is overwritten on both branches, so it is never returned.
 */
package com.jalrafen.sdk.core.constants;

/**
 * FAQ Utils.
 */

public class FAQUtil {

    /**
     * The only getter here that returns its id as a String.
     */
    public static String getHelpCategoryId() {
        String result = "";
        if (SDKSetting.IS_CHINA_VERSION) {
            result = "29393";
        } else {
            result = "29808";
        }

        return result;
    }

    /**
     * 不确定的警报记录FAQ
     * @return
     */
    public static int getUnsureRecordFAQ() {
        // This getter and the four after it return different ids per region.
        int unsureRecordFAQ = -1;
        if (SDKSetting.IS_CHINA_VERSION) {
            unsureRecordFAQ = 221286;
        } else {
            unsureRecordFAQ = 1007961;
        }

        return unsureRecordFAQ;
    }

    /**
     * 自己未及时吃药FAQ
     * @return
     */
    public static int getMyMissRecordFAQ() {
        int myMissRecordFAQ = -1;
        if (SDKSetting.IS_CHINA_VERSION) {
            myMissRecordFAQ = 221291;
        } else {
            myMissRecordFAQ = 1007960;
        }

        return myMissRecordFAQ;
    }

    /**
     * 家人未及时吃药FAQ
     * @return
     */
    public static int getFamilyMissRecordFAQ() {

        int familyMissRecordFAQ = -1;

        if (SDKSetting.IS_CHINA_VERSION) {
            familyMissRecordFAQ = 1000763;
        } else {
            familyMissRecordFAQ = 1007937;
        }

        return familyMissRecordFAQ;
    }

    /**
     * SmartFAQ
     * @return
     */
    public static int getSmartmodeFAQ() {

        int smartmodeFAQ = -1;

        if (SDKSetting.IS_CHINA_VERSION) {
            smartmodeFAQ = 221275;
        } else {
            smartmodeFAQ = 1007965;
        }

        return smartmodeFAQ;
    }

    /**
     * 遗忘药盒的帮助FAQ
     * @return
     */
    public static int getForgetBoxFAQ() {

        int forgetBoxFAQ = -1;

        if (SDKSetting.IS_CHINA_VERSION) {
            forgetBoxFAQ = 221285;
        } else {
            forgetBoxFAQ = 1007964;
        }

        return forgetBoxFAQ;
    }

    /**
     * 获取是否有SIM帮助提示
     * @return
     */
    public static int getSimInfoFAQ() {

        // From here to the end of the class both branches assign the same id, so the flag does not
        // change the result; giving a region its own id means changing one branch only.
        int smartmodeFAQ = -1;

        if (SDKSetting.IS_CHINA_VERSION) {
            smartmodeFAQ = 1000764;
        } else {
            smartmodeFAQ = 1000764;
        }

        return smartmodeFAQ;
    }

    /**
     * 关注家人帮助提示
     * @return
     */
    public static int getWaitSuperviseFAQ() {

        int waitSuperviseFAQ = -1;

        if (SDKSetting.IS_CHINA_VERSION) {
            waitSuperviseFAQ = 1000765;
        } else {
            waitSuperviseFAQ = 1000765;
        }

        return waitSuperviseFAQ;
    }

    /**
     * 同步Alarm帮助提示
     * @return
     */
    public static int getSyncAlarmFAQ() {

        int syncAlarmFAQ = -1;

        if (SDKSetting.IS_CHINA_VERSION) {
            syncAlarmFAQ = 224507;
        } else {
            syncAlarmFAQ = 224507;
        }

        return syncAlarmFAQ;
    }

    /**
     * 关注家人帮助提示
     * @return
     */
    public static int getSuperviseNoRecordFAQ() {

        int superviseNoRecordFAQ = -1;

        if (SDKSetting.IS_CHINA_VERSION) {
            superviseNoRecordFAQ = 224508;
        } else {
            superviseNoRecordFAQ = 224508;
        }

        return superviseNoRecordFAQ;
    }

    /**
     * 优惠劵FAQ
     * @return
     */
    public static int getCouponFAQ() {

        int couponFAQ = -1;

        if (SDKSetting.IS_CHINA_VERSION) {
            couponFAQ = 1008560;
        } else {
            couponFAQ = 1008560;
        }

        return couponFAQ;
    }

    /**
     * 优惠劵明细FAQ
     * @return
     */
    public static int getHistroyCouponListFAQ() {

        int histroyCouponListFAQ = -1;

        if (SDKSetting.IS_CHINA_VERSION) {
            histroyCouponListFAQ = 1008561;
        } else {
            histroyCouponListFAQ = 1008561;
        }

        return histroyCouponListFAQ;
    }
}
