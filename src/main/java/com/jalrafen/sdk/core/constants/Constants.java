/*
 * Holds shared string tags and a minimum image size as mutable public static fields, and maps a
 * user id to one of six default avatar colors or drawables. Both mappers take uid % 6, so one uid
 * gets matching slots, e.g. uid 14 gives index 2, color #fbaa29 and color_head_bg_3.
 */
package com.jalrafen.sdk.core.constants;

import android.graphics.Color;

import com.jalrafen.sdk.R;

public class Constants {

    public static int IMAGE_MIN_SIZE = 100;

    /**
     * 定制共用前缀
     */
    public static String FAMILY_ACTIVITY="famimly_activity";
    /** 服药记录界面*/
    public static String RECORD_FRAGMENT="record_fragment";

    /** 密码修改成功*/
    public static String CHANGE_PASSWORD_SUCCESS="chenge_password_success";
    /** 密码修改失败*/
    public static String CHANGE_PASSWORD_FAIL="chenge_password_fail";

    /** 反馈成功*/
    public static String FEEDBACK_SUCCESS="feedback_success";
    /** 反馈失败*/
    public static String FEEDBACK_FAIL="feedback_fail";

    /** 找回密码成功*/
    public static String FIND_PASSWORD_SUCCESS="find_password_success";
    /** 找回密码失败*/
    public  static String FIND_PASSWORD_FAIL="find_password_fail";

    /**
     * Color.parseColor on a #RRGGBB string returns an opaque ARGB int. A negative uid gives a
     * negative remainder in Java (-7 % 6 is -1), so it reaches the else branch and gets #ed4650,
     * the same color as index 4.
     */
    public static int getDefaultAvatarColor(long uid) {
        int color;
        long index = uid % 6;

        if (index == 0) {
            //58, 193, 227
            color = Color.parseColor("#3ac1e3");
        } else if (index == 1) {
            //155, 52, 148
            color = Color.parseColor("#9b3494");
        } else if (index == 2) {
            //251, 170, 41
            color = Color.parseColor("#fbaa29");
        } else if (index == 3) {
            //245, 114, 92
            color = Color.parseColor("#f5725c");
        } else if (index == 4) {
            //237, 70, 80
            color = Color.parseColor("#ed4650");
        } else if (index == 5) {
            //160, 216, 200
            color = Color.parseColor("#a0d8c8");
        } else {
            //237, 70, 80
            color = Color.parseColor("#ed4650");
        }
        return color;
    }

    /**
     * Uses the same index as getDefaultAvatarColor; negative uids fall to color_head_bg_7, which
     * no non-negative uid reaches.
     */
    public static int getDefaultAvatarDrawable(long uid) {
        int res;
        long index = uid % 6;

        if (index == 0) {
            res = R.drawable.color_head_bg_1;
        } else if (index == 1) {
            res = R.drawable.color_head_bg_2;
        } else if (index == 2) {
            res = R.drawable.color_head_bg_3;
        } else if (index == 3) {
            res = R.drawable.color_head_bg_4;
        } else if (index == 4) {
            res = R.drawable.color_head_bg_5;
        } else if (index == 5) {
            res = R.drawable.color_head_bg_6;
        } else {
            res = R.drawable.color_head_bg_7;
        }
        return res;
    }
}
