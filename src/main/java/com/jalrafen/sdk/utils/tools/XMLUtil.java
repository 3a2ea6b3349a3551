/*
 * Declares XMLUtil, a class with no fields or methods.
 */
package com.jalrafen.sdk.utils.tools;

public class XMLUtil {

}
