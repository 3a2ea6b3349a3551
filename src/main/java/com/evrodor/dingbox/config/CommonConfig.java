/*
 * Keeps one process-wide AbstractConfigProvider: config sets it and the getter returns it, or null
 * until config has run.
 */
package com.evrodor.dingbox.config;

public class CommonConfig {

    private static AbstractConfigProvider abstractConfigProvider = null;

    public static AbstractConfigProvider getAbstractConfigProvider() {
        return abstractConfigProvider;
    }

    /**
     * Each call replaces the previous provider, and passing null clears it.
     */
    public static void config(
            AbstractConfigProvider abstractConfigProvider) {
        CommonConfig.abstractConfigProvider = abstractConfigProvider;
    }
}
