/*
 * Empty event type; receiving it is the whole message, nothing else.
 */
package com.jalrafen.sdk.support.eventbus.event;

public class AlarmNotifyEvent {
}
