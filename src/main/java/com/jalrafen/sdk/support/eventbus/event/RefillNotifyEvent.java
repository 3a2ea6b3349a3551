/*
 * Empty class used as an event; it carries no payload.
 */
package com.jalrafen.sdk.support.eventbus.event;

public class RefillNotifyEvent {
}
