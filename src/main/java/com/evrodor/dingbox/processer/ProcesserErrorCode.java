/*
 * Maps a box command error number to the sub code placed in a DingException; for example 7 becomes
 * 13, and any number outside 5 to 10 gives 0.
 */
package com.evrodor.dingbox.processer;

public class ProcesserErrorCode {

    // 指令错误码转换为 DingException 的子错误码
    public static int convertErrorCode(int command) {
        int errorCode = 0;
        switch (command) {
            case 5:
                errorCode = 15;
                break;
            case 6:
                errorCode = 11;
                break;
            case 7:
                errorCode = 13;
                break;
            case 8:
                errorCode = 14;
                break;
            case 9:
                errorCode = 12;
                break;
            case 10:
                errorCode = 16;
                break;
        }
        return errorCode;
    }
}
