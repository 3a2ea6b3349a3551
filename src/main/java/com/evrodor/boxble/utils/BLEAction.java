/*
 * Declares a public class that has no fields or methods.
 */
package com.evrodor.boxble.utils;

public class BLEAction {
}
