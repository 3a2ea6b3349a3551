/*
 * Signals a failed read, holding the int code it was created with.
 */
package com.jalrafen.lib.ble.throwable.exception;

public class ReadException extends Exception {
    private int code;

    public ReadException(int code) {
        this.code = code;
    }
}
