/*
 * An empty public class with no fields, constructors or methods.
 */
package com.evrodor.boxble.error;

public class DingError {
}
