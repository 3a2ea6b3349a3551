/*
 * Holds settings worked out once, when the class loads: whether the app is the MEMO app, the China
 * version or a debug build, plus the APPID and the server addresses, along with fixed timings and
 * two alarm-interval helpers. Most flags read the package name and resources through
 * BaseApplication, so that context must exist before this class is first touched. The two
 * package-name constants are compile-time constants, so the initializers above them can already
 * use them.
 */
package com.jalrafen.sdk.core.constants;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.utils.tools.AppInfoUtils;

/**
 * @Title: SDKSetting.java
 * @Package com.jalrafen.sdk.core.constants
 * @Description: apk状态的定义+常用常量的定义
 */
public class SDKSetting {

    /**
     * Builds a one-digit app type, a one-digit release flag, the version code zero-padded to three
     * digits, and a trailing 0. For example, 9, 2 and 15 give "920150". A version code above 999
     * prints in full and makes the string longer.
     */
    private static final String APP_ID_FORMAT = "%1$1d%2$1d%3$03d0"; //应用类型, 是否release, 三位版本号

    public static final boolean IS_TEST = true;

    public static final String URL = "http://203.0.113.102:8080/Test/story";

    /**
     * IS_MEMO_APP代表当前项目使用的是MEMO公版 (中国版或国际版包名)
     */
    public static final boolean IS_MEMO_APP = BaseApplication.getContext().getPackageName().startsWith(SDKSetting.CHIAN_VERSION_PACKAGE_NAME) || BaseApplication.getContext().getPackageName().startsWith(SDKSetting.PACKAGE_MEMO_APP);

    /**
     * Null configs count as true, which means the device module is included.
     */
    public static final boolean SDK_WITH_DEVICE_MODULE = (null == BaseApplication.app.getMemoSDKConfigs() ? true : BaseApplication.app.getMemoSDKConfigs().isWithDeviceModule());

    /**
     * 是否是中国MEMO版本
     */
    public static final boolean IS_CHINA_VERSION = BaseApplication.getContext().getPackageName().startsWith(SDKSetting.CHIAN_VERSION_PACKAGE_NAME);

    /**
     * The && skips the lookup for non-MEMO apps, so they are always treated as not debug. Both
     * MEMO packages ask AppInfoUtils for "DEBUG" under CHIAN_VERSION_PACKAGE_NAME.
     */
    public static final boolean IS_DEBUG_VERSION
            = IS_MEMO_APP && (Boolean) AppInfoUtils.getBuildConfigValue(SDKSetting.CHIAN_VERSION_PACKAGE_NAME, "DEBUG");//是否是DEBUG版本

    /**
     * APP的ID号
     *
     * *券商in   7
     * *memo       8
     * *memo国内   9
     */
    public static final int APPID;

    static {
        // If the package lookup below fails, the error is only printed and this 0 is kept, so
        // APPID ends in "0000".
        int versionCode = 0;
        /** 如果是MEMO客户端不能拿 TinyonicSDK包里面VersionCode来作为版本号,因为mobile有自己的VersionCode **/
        if (IS_MEMO_APP) {
            // The MEMO app uses its own installed versionCode; other hosts take the SDK's
            // sdkVersionCode resource instead.
            PackageManager packageManager = BaseApplication.getContext().getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(BaseApplication.getContext().getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            versionCode = BaseApplication.getContext().getResources().getInteger(R.integer.sdkVersionCode);
        }
        // Worked example: a non-MEMO app that is not debug, with sdkVersionCode 7, formats 7, 2
        // and 7 into "720070" and parses to 720070. A debug MEMO China build with versionCode 123
        // gives 901230.
        APPID = Integer.parseInt(String.format(
                APP_ID_FORMAT,
                IS_MEMO_APP ? (IS_CHINA_VERSION ? 9 : 8) : 7,//券商是7 memo是8
                IS_DEBUG_VERSION ? 0 : 2,
                versionCode));
    }

    //标识临时账号
    public static final String SPECIAL_ACC = "06c733x10ng2";

    //临时账号需要重试的次数
    public static final int SPECIAL_RETRY = 28;

    //反馈重试次数
    public static final int FEEDBACK_MAX_RETRY = 4;
    //消息主动获取的时间间隔.10min
    public static final int GETMSG_INTERVAL_MILLIS = 10*60*1000;

    //日志文件的规则///日志前缀
    public static final String LOGFILE_PREFIX = "memobox_android_debug";
    //日志后缀
    public static final String LOGFILE_SUFFIX = ".log";

    /**
     * These are matched with startsWith, so any package name beginning with either prefix also
     * counts as MEMO.
     */
    public static final String CHIAN_VERSION_PACKAGE_NAME = "com.jalrafen.project";
    public static final String PACKAGE_MEMO_APP = "com.jalrafen.memohealth";

    /**
     * 服务器地址
     */
    public static final String SERVER_HOST_NAME = BaseApplication.getContext().getResources().getString(IS_MEMO_APP ?
            (IS_CHINA_VERSION ? R.string.app_cfg_svr__tcp_server_china : R.string.app_cfg_svr__tcp_server_intl) : R.string.app_cfg_svr__tcp_server_sdk);
    /**
     * Only the China package gets the China crash URL; the international MEMO package and non-MEMO
     * SDK hosts both get the international one.
     */
    public static final String SERVER_URL_CRASHREPORT = BaseApplication.getContext().getResources().getString(IS_CHINA_VERSION ?
            R.string.app_cfg_svr__crashreport_url_china : R.string.app_cfg_svr__crashreport_url_intl);

    public static  final String NOTI_MESSAGE = "you have new messages";

    public static final class Identity{
        //正式的用户
        public static final int NORMAL_USER = 1;
        //临时账号
        public static final int REMOTE_MANAGER = 0;
    }

    /**
     * All intervals here are in seconds. The two custom values are non-final and can be reassigned
     * at runtime.
     */
    public static class Alarm{
        //两次漏服通知之间的时间间隔
        public static final int ALARM_APP_SEG_SECONDS_MISS_AGAIN = 2 * 60 * 60;
        //本套设置的通知间隔    20分钟
        public static final int ALARM_MODE_APP__APP_GAP_SECONDS = 20 * 60;
        //自定义闹钟区间0-24
        public static int ALARM_CUSTOM_TIMESPAN = 3 * 60 * 60;
        //自定义闹钟间隔
        public static int ALARM_CUSTOM_INTERVAL = 30 * 60;
        /**
         * 闹钟提前感应的时间间隔(秒)
         *
         * @return APP模式为0, 盒子模式按档位返回, 异常返回-88
         */
        public static int getAlarmPreSenseIntervalSeconds(boolean isAlarmModeApp,int option){
            int preSenseIntervalSeconds = 0;
            // The option is converted even in app mode, where the result goes unused.
            MemoBoxCommon.emAlarmModeBox alarmModeBox = MemoBoxCommon.emAlarmModeBox.valueOf(option);

            if (isAlarmModeApp) {//app
                //app模式脱离预感机制
            } else {//按盒子的档位处理
                // In box mode, levels 0 and 2 give 0 and level 1 gives 3600 seconds (one hour).
                // Any other level logs and returns -88, so callers must treat negative values as
                // invalid.
                switch (alarmModeBox.getNumber()) {
                    case 0:
                    case 2:
                        //---无预感---//
                        preSenseIntervalSeconds = 0;
                        break;
                    case 1:
                        preSenseIntervalSeconds = 1 * 60 * 60;
                        break;
                    default:
                        //---异常---//
                        preSenseIntervalSeconds = -88;
                        LogUtils.e("SDKSetting", "getAlarmPreSenseIntervalSeconds(" + "isAlarmModeApp:" + isAlarmModeApp + ","
                                + "alarmModeBox:" + alarmModeBox);
                }
            }
            return preSenseIntervalSeconds;
        }

        /**
         * 闹钟延后感应的时间间隔(秒)
         *
         * @return APP模式为30分钟, 盒子模式按档位返回, 异常返回-99
         */
        public static int getAlarmSubSenseIntervalSeconds(boolean isAlarmModeApp,MemoBoxCommon.emAlarmModeBox alarmModeBox){
            // In app mode this 1800-second (30-minute) default is returned unchanged, and
            // alarmModeBox is never read.
            int subSenseIntervalSeconds = 30 * 60;
            if(isAlarmModeApp){//app
                //app模式脱离预感机制
            }
            else{//按盒子的档位处理
                // In box mode alarmModeBox must be non-null. Levels 0 and 1 give 1800 seconds,
                // level 2 gives 5400 seconds (90 minutes), and any other level logs and returns
                // -99.
                switch (alarmModeBox.getNumber()){
                    case 0:
                    case 1:
                        subSenseIntervalSeconds = 30 * 60;//返回30MIN
                        break;
                    case 2:
                        subSenseIntervalSeconds= 30 * 60 + 1 * 60 * 60;//返回90MIN
                        break;
                    default:
                        subSenseIntervalSeconds = -99;//异常
                        LogUtils.e("SDKSetting", "getLatencyRangeTime(" + "isAlarmModeApp:" + isAlarmModeApp+","
                                +"alarmModeBox:"+ alarmModeBox);
                }
            }
            return subSenseIntervalSeconds;
        }
    }

    /**
     * 网关设备预加密密钥
     */
    public interface SecretKey {
        /**
         * 校正信息 1~0
         */
        String BOX_WRITE_VALID = "BOX_WRITE_KEY_PLACEHOLDER";
    }
}
