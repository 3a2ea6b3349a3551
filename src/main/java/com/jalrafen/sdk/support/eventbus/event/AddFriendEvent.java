/*
 * Marker event with no fields; subscribers react to its type alone.
 */
package com.jalrafen.sdk.support.eventbus.event;

public class AddFriendEvent {
}
