/*
 * Signals a failed write, holding the int code it was created with.
 */
package com.jalrafen.lib.ble.throwable.exception;

public class WriteException extends Exception {
    private int code;

    public WriteException(int code) {
        this.code = code;
    }
}
