/*
 * Battery state of a control box, built from a hex response string by parse. The two response
 * layouts are told apart by string length. The 18-character layout carries the level directly. The
 * 20-character layout carries a voltage, which is turned into a level by one of two lookup curves
 * chosen by the charge status. The last-charge time arrives in seconds and is stored in
 * milliseconds, alongside a text copy formatted once to the minute.
 */
package com.evrodor.boxble.order.bean;

import com.evrodor.boxble.utils.BLETools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 控制盒电量模型
 */

public class BoxBatteryInfo {
    /**
     * One static formatter is shared by all instances and formats in the device's default time
     * zone.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Holds 0 to 100 when taken from a curve or the full state. In the 18-character layout it is
     * the decoded field value as sent.
     */
    private int batteryLevel;
    private long lastChargeTime;
    /**
     * Raw status as received. In the voltage layout 1 means charging, 2 not charging and 3 full.
     */
    private int chargeStatus;
    /**
     * Computed once in the constructor from lastChargeTime, so setBatteryLevel and later changes
     * do not refresh it.
     */
    private String lastChargeFormatTime;


    /**
     * lastChargeTime must already be in milliseconds. A value of 0 formats as the epoch in the
     * local zone.
     */
    public BoxBatteryInfo(int batteryLevel, long lastChargeTime, int chargeStatus) {
        this.batteryLevel = batteryLevel;
        this.lastChargeTime = lastChargeTime;
        this.chargeStatus = chargeStatus;
        this.lastChargeFormatTime = dateFormat.format(new Date(lastChargeTime));
    }

    /**
     * Any length other than 18 or 20 returns null, so callers must check the result. Both layouts
     * skip the first four characters and leave the last two unread.
     */
    public static BoxBatteryInfo parse(String result) {
        BoxBatteryInfo batteryInfo = null;
        // Lengths count hex characters, so 18 means a nine-byte response and 20 a ten-byte one.
        if (result.length() == 18) {
            //基本电量 + 最后充电时间(秒) + 充电状态
            String batteryV0 = result.substring(4,6) ;
            // Eight hex characters form a four-byte seconds value. Multiplying by the long 1000L
            // makes the product a long, so large second counts do not overflow int.
            String lastChangeV0 = result.substring(6,14);
            String chargeStatusV0 = result.substring(14,16);
            batteryInfo = new BoxBatteryInfo(
                    BLETools.hexToInt(batteryV0), BLETools.hexToInt(lastChangeV0) * 1000L, BLETools.hexToInt(chargeStatusV0));
        } else if (result.length() == 20) {
            //电压 + 最后充电时间(秒) + 充电状态，电量由电压换算
            String batteryV1 = result.substring(4,8);
            // The voltage takes two bytes at characters 4 to 8, which shifts the time to
            // characters 8 to 16 and the status to 16 to 18.
            String lastChangeV1 = result.substring(8,16);
            String chargeStatusV1 = result.substring(16,18);
            // The status is decoded first because it decides which curve reads the voltage.
            int chargeStatus = BLETools.hexToInt(chargeStatusV1);
            // Stays 0 for any status other than 1, 2 or 3, while the raw status is still stored.
            int batteryLevel = 0;
            // The same voltage gives a lower level while charging. For example, 3900 gives 23 on
            // the charging curve but 75 on the discharge curve.
            if(chargeStatus == 1){
                // 1为充电
                batteryLevel = batteryLevelFromChargingVoltage(BLETools.hexToInt(batteryV1));
            }else if(chargeStatus == 2){
                //2为没有充电
                batteryLevel = batteryLevelFromLowVoltage(BLETools.hexToInt(batteryV1));
            }else if(chargeStatus == 3){
                //3为满电
                batteryLevel = 100;
            }
            // The status field is decoded again here from the same substring, so it equals
            // chargeStatus.
            batteryInfo = new BoxBatteryInfo(
                    batteryLevel, BLETools.hexToInt(lastChangeV1) * 1000L, BLETools.hexToInt(chargeStatusV1));
        }
        return batteryInfo;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Lets a caller replace the derived level. The formatted time and the status are not affected.
     */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
    public String getLastChargeFormatTime() {
        return lastChargeFormatTime;
    }

    public int getChargeStatus() {
        return chargeStatus;
    }

    /**
     * Discharge curve with descending thresholds and strict greater-than, so the first threshold
     * exceeded wins. Above 4136 gives 100, and 3532 or below gives 0. For 3800 the checks fail
     * down to 3803 and pass at 3797, giving 60. A value exactly on a threshold falls one level
     * lower, so 3797 gives 59.
     */
    public static int batteryLevelFromLowVoltage(int voltage) {
        return  voltage > 4136 ? 100 : voltage > 4121 ? 99 : voltage > 4109 ? 98 : voltage > 4099 ? 97 :
                voltage > 4088 ? 96 : voltage > 4078 ? 95 : voltage > 4068 ? 94 : voltage > 4058 ? 93 :
                        voltage > 4049 ? 92 : voltage > 4039 ? 91 : voltage > 4030 ? 90 : voltage > 4020 ? 89 :
                                voltage > 4012 ? 88 : voltage > 4002 ? 87 : voltage > 3993 ? 86 : voltage > 3984 ? 85 :
                                        voltage > 3976 ? 84 : voltage > 3967 ? 83 : voltage > 3959 ? 82 : voltage > 3950 ? 81 :
                                                voltage > 3941 ? 80 : voltage > 3931 ? 79 : voltage > 3922 ? 78 : voltage > 3913 ? 77 :
                                                        voltage > 3904 ? 76 : voltage > 3895 ? 75 : voltage > 3887 ? 74 : voltage > 3879 ? 73 :
                                                                voltage > 3872 ? 72 : voltage > 3865 ? 71 : voltage > 3858 ? 70 : voltage > 3852 ? 69 :
                                                                        voltage > 3845 ? 68 : voltage > 3839 ? 67 : voltage > 3833 ? 66 : voltage > 3826 ? 65 :
                                                                                voltage > 3820 ? 64 : voltage > 3814 ? 63 : voltage > 3808 ? 62 : voltage > 3803 ? 61 :
                                                                                        voltage > 3797 ? 60 : voltage > 3792 ? 59 : voltage > 3786 ? 58 : voltage > 3781 ? 57 :
                                                                                                voltage > 3775 ? 56 : voltage > 3770 ? 55 : voltage > 3766 ? 54 : voltage > 3761 ? 53 :
                                                                                                        voltage > 3756 ? 52 : voltage > 3751 ? 51 : voltage > 3747 ? 50 : voltage > 3743 ? 49 :
                                                                                                                voltage > 3738 ? 48 : voltage > 3734 ? 47 : voltage > 3730 ? 46 : voltage > 3726 ? 45 :
                                                                                                                        voltage > 3722 ? 44 : voltage > 3718 ? 43 : voltage > 3714 ? 42 : voltage > 3711 ? 41 :
                                                                                                                                voltage > 3708 ? 40 : voltage > 3704 ? 39 : voltage > 3700 ? 38 : voltage > 3697 ? 37 :
                                                                                                                                        voltage > 3694 ? 36 : voltage > 3691 ? 35 : voltage > 3688 ? 34 : voltage > 3686 ? 33 :
                                                                                                                                                voltage > 3683 ? 32 : voltage > 3680 ? 31 : voltage > 3678 ? 30 : voltage > 3676 ? 29 :
                                                                                                                                                        voltage > 3673 ? 28 : voltage > 3670 ? 27 : voltage > 3668 ? 26 : voltage > 3665 ? 25 :
                                                                                                                                                                voltage > 3663 ? 24 : voltage > 3660 ? 23 : voltage > 3657 ? 22 : voltage > 3654 ? 21 :
                                                                                                                                                                        voltage > 3650 ? 20 : voltage > 3647 ? 19 : voltage > 3643 ? 18 : voltage > 3639 ? 17 :
                                                                                                                                                                                voltage > 3634 ? 16 : voltage > 3630 ? 15 : voltage > 3625 ? 14 : voltage > 3620 ? 13 :
                                                                                                                                                                                        voltage > 3615 ? 12 : voltage > 3610 ? 11 : voltage > 3604 ? 10 : voltage > 3599 ? 9 :
                                                                                                                                                                                                voltage > 3593 ? 8 : voltage > 3586 ? 7 : voltage > 3579 ? 6 : voltage > 3570 ? 5 :
                                                                                                                                                                                                        voltage > 3560 ? 4 : voltage > 3547 ? 3 : voltage > 3539 ? 2 : voltage > 3532 ? 1 : 0;
    }

    /**
     * Charging curve with ascending thresholds and strict less-than, so the first threshold not
     * yet reached wins. Below 3500 gives 0, and 4149 or above gives 100. For 3900 the check fails
     * at 3900 and passes at 3903, giving 23. A value exactly on a threshold moves up one level, so
     * 3500 gives 1. Step widths vary widely: level 1 spans 3500 to 3627, while level 42 covers
     * only 3952.
     */
    public static int batteryLevelFromChargingVoltage(int voltage) {
        return voltage < 3500 ? 0 : voltage < 3628 ? 1 : voltage < 3690 ? 2 : voltage < 3731 ? 3 :
        voltage < 3765 ? 4 : voltage < 3796 ? 5 : voltage < 3813 ? 6 : voltage < 3824 ? 7 :
                voltage < 3832 ? 8 : voltage < 3839 ? 9 : voltage < 3844 ? 10 : voltage < 3850 ? 11 :
                        voltage < 3855 ? 12 : voltage < 3860 ? 13 : voltage < 3865 ? 14 : voltage < 3869 ? 15 :
                                voltage < 3875 ? 16 : voltage < 3879 ? 17 : voltage < 3884 ? 18 : voltage < 3888 ? 19 :
                                        voltage < 3892 ? 20 : voltage < 3896 ? 21 : voltage < 3900 ? 22 : voltage < 3903 ? 23 :
                                                voltage < 3907 ? 24 : voltage < 3910 ? 25 : voltage < 3913 ? 26 : voltage < 3916 ? 27 :
                                                        voltage < 3919 ? 28 : voltage < 3922 ? 29 : voltage < 3925 ? 30 : voltage < 3927 ? 31 :
                                                                voltage < 3930 ? 32 : voltage < 3932 ? 33 : voltage < 3935 ? 34 : voltage < 3937 ? 35 :
                                                                        voltage < 3940 ? 36 : voltage < 3942 ? 37 : voltage < 3944 ? 38 : voltage < 3947 ? 39 :
                                                                                voltage < 3949 ? 40 : voltage < 3952 ? 41 : voltage < 3953 ? 42 : voltage < 3956 ? 43 :
                                                                                        voltage < 3959 ? 44 : voltage < 3961 ? 45 : voltage < 3963 ? 46 : voltage < 3965 ? 47 :
                                                                                                voltage < 3968 ? 48 : voltage < 3969 ? 49 : voltage < 3972 ? 50 : voltage < 3974 ? 51 :
                                                                                                        voltage < 3977 ? 52 : voltage < 3979 ? 53 : voltage < 3982 ? 54 : voltage < 3984 ? 55 :
                                                                                                                voltage < 3986 ? 56 : voltage < 3989 ? 57 : voltage < 3992 ? 58 : voltage < 3994 ? 59 :
                                                                                                                        voltage < 3997 ? 60 : voltage < 3999 ? 61 : voltage < 4002 ? 62 : voltage < 4005 ? 63 :
                                                                                                                                voltage < 4008 ? 64 : voltage < 4010 ? 65 : voltage < 4013 ? 66 : voltage < 4016 ? 67 :
                                                                                                                                        voltage < 4018 ? 68 : voltage < 4022 ? 69 : voltage < 4025 ? 70 : voltage < 4028 ? 71 :
                                                                                                                                                voltage < 4031 ? 72 : voltage < 4034 ? 73 : voltage < 4038 ? 74 : voltage < 4041 ? 75 :
                                                                                                                                                        voltage < 4044 ? 76 : voltage < 4048 ? 77 : voltage < 4052 ? 78 : voltage < 4055 ? 79 :
                                                                                                                                                                voltage < 4059 ? 80 : voltage < 4063 ? 81 : voltage < 4067 ? 82 : voltage < 4071 ? 83 :
                                                                                                                                                                        voltage < 4076 ? 84 : voltage < 4080 ? 85 : voltage < 4084 ? 86 : voltage < 4088 ? 87 :
                                                                                                                                                                                voltage < 4093 ? 88 : voltage < 4098 ? 89 : voltage < 4102 ? 90 : voltage < 4107 ? 91 :
                                                                                                                                                                                        voltage < 4112 ? 92 : voltage < 4117 ? 93 : voltage < 4122 ? 94 : voltage < 4128 ? 95 :
                                                                                                                                                                                                voltage < 4133 ? 96 : voltage < 4138 ? 97 : voltage < 4143 ? 98 : voltage < 4149 ? 99 : 100;
    }

    @Override
    public String toString() {
        return "BoxBatteryInfo{" +
                "batteryLevel=" + batteryLevel +
                ", lastChargeTime=" + lastChargeTime +
                ", chargeStatus=" + chargeStatus +
                ", lastChargeFormatTime='" + lastChargeFormatTime + '\'' +
                '}';
    }

}
