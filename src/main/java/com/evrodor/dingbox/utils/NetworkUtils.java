/*
 * Empty class with no fields, methods or behavior.
 */
package com.evrodor.dingbox.utils;

public class NetworkUtils {
}
