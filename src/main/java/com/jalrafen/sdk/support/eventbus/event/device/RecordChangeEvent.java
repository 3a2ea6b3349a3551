/*
 * Plain marker event with no fields or device entity.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

public class RecordChangeEvent {
}
