/*
 * Single-method contract exposing a protocol's version as an integer.
 */
package com.jalrafen.lib.ble.protocol;

public interface IProtocol {
    int getProtocolVersion();
}
