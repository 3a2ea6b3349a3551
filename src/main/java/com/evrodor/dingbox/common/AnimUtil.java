/*
 * Declares an empty public class with no fields or methods.
 */
package com.evrodor.dingbox.common;

public class AnimUtil {
}
