/*
 * traceBegin and traceEnd have empty bodies, so a call costs only the call itself; USE_TRACE is
 * false.
 */
package com.jalrafen.sdk.utils.tools;

import java.lang.reflect.Method;

public class TraceUtils {

    public static final boolean USE_TRACE = false;

    private static Method sMethodBegin;
    private static Method sMethodEnd;

    public static void traceBegin(String methodName) {
    }

    public static void traceEnd() {
    }
}
