/*
 * An unchecked exception that only passes its message to RuntimeException.
 */
package com.jalrafen.sdk.ui.widget;

public class ZeroChildException extends RuntimeException {
    public ZeroChildException(String message) {
        super(message);
    }
}
