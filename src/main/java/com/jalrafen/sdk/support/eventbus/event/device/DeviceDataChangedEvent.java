/*
 * Unlike the DEvent subclasses nearby, it carries no device or other field.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

public class DeviceDataChangedEvent {
}
