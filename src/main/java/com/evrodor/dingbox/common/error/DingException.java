/*
 * Checked exception carrying an integer error code, an optional sub-code that stays 0 unless
 * given, and an optional cause.
 */
package com.evrodor.dingbox.common.error;

public class DingException extends Exception {

    private int errorCode;
    private int subCode;
    private Throwable cause;

    public DingException(int code) {
        super();
        errorCode = code;
    }

    public DingException(int code, int subCode) {
        super();
        errorCode = code;
        this.subCode = subCode;
    }

    public DingException(Throwable cause, int code) {
        super(cause);
        this.cause = cause;
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubCode() {
        return subCode;
    }

    /**
     * 打印异常堆栈
     */
    public void printStackTrace() {
        super.printStackTrace();

        // The cause is printed a second time, as its own trace, after the chained trace from
        // super.
        if (cause != null) {
            cause.printStackTrace();
        }
    }

}
