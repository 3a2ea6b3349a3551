/*
 * Serializable class with no fields or methods.
 */
package com.evrodor.dingbox.data.response;

import java.io.Serializable;

public class ResPlanDetailDate implements Serializable {
}
