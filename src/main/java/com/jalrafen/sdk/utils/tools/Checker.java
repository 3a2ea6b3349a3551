/*
 * Throws IllegalStateException with the given message when the expression is false.
 */
package com.jalrafen.sdk.utils.tools;

public class Checker {

    public static void checkState(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalStateException(errorMessage);
        }
    }
}
