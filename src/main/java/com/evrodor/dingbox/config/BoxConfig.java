/*
 * Holds a static BoxConfigProvider and returns it; the field starts as null.
 */
package com.evrodor.dingbox.config;

public class BoxConfig {

    private static BoxConfigProvider provider = null;

    public static BoxConfigProvider getProvider() {
        return provider;
    }
}
