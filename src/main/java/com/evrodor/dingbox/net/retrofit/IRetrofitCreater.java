/*
 * Marker interface for Retrofit factories; it declares no methods of its own.
 */
package com.evrodor.dingbox.net.retrofit;

public interface IRetrofitCreater {
}
