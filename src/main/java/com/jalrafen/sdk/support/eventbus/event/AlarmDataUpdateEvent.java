/*
 * Carries no data; any instance means the same to a subscriber.
 */
package com.jalrafen.sdk.support.eventbus.event;

public class AlarmDataUpdateEvent {
}
