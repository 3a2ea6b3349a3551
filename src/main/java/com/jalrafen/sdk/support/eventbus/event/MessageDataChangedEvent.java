/*
 * Marker event without any fields; its class is the whole signal.
 */
package com.jalrafen.sdk.support.eventbus.event;

public class MessageDataChangedEvent {
}
