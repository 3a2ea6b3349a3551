/*
 * Marker interface parameterised by the built product type; it declares no methods.
 */
package com.evrodor.dingbox.net.client;

public interface IClientBuilder<T> {
}
