/*
 * No fields; an instance signals by its type and nothing more.
 */
package com.jalrafen.sdk.support.eventbus.event;

public class UserPrivateDataUpdateEvent {
}
