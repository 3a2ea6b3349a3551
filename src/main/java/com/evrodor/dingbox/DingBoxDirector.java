/*
 * Declares a public class that has no fields or methods.
 */
package com.evrodor.dingbox;

public class DingBoxDirector {
}
