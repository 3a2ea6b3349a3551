/*
 * A value-less field marker, kept at runtime so reflection can read it.
 */
package com.jalrafen.sdk.support.data.db.basedata;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface unique {
}
