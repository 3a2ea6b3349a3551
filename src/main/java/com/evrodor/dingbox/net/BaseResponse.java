/*
 * Generic response wrapper with no fields or methods; NetSubscriber uses it as its item type.
 */
package com.evrodor.dingbox.net;

public class BaseResponse<T> {
}
