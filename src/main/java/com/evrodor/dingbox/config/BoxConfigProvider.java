/*
 * Base type whose subclasses answer a single yes-or-no query, isEnabled.
 */
package com.evrodor.dingbox.config;

public abstract class BoxConfigProvider {
    public abstract boolean isEnabled();
}
