/*
 * Declares DingSearchActivity as an empty class with no fields or methods.
 */
package com.evrodor.dingbox;

public class DingSearchActivity {
}
