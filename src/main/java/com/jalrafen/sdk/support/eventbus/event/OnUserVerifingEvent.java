package com.jalrafen.sdk.support.eventbus.event;

/**
 * 帐号验证中
 */

public class OnUserVerifingEvent {
}
