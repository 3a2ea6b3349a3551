/*
 * Empty event; the type itself is the only information it carries.
 */
package com.jalrafen.sdk.support.eventbus.event;

public class FeedbackNewReplyEvent {
}
