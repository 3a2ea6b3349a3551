// Stand-in for Frodo's @RxLogSubscriber (a Gradle-plugin annotation that adds Rx logging at build time; not on Maven Central).
package com.fernandocejas.frodo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface RxLogSubscriber {
}
