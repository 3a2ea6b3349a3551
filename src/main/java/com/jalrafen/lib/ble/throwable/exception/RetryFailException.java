/*
 * Signals that retries reached their maximum without success.
 */
package com.jalrafen.lib.ble.throwable.exception;

public class RetryFailException extends Exception {
    public RetryFailException() {
        super("retry max time...");
    }
}
