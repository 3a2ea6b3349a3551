/*
 * Throws AssertionError with the given message, or a default one, when the condition is false,
 * whether or not JVM assertions are enabled.
 */
package com.jalrafen.sdk.utils.tools;

public class Assertion {

    public static void Assert(boolean condition) {
        Assert(condition, "assertion failed");
    }

    public static void Assert(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
