/*
 * Stand-in for the RongCloud push message (io.rong.push.notification.PushNotificationMessage).
 * Only the members the app calls.
 */
package io.rong.push.notification;

public class PushNotificationMessage {

	private String objectName;
	private String pushContent;

	public PushNotificationMessage(String objectName, String pushContent) {
		this.objectName = objectName;
		this.pushContent = pushContent;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getPushContent() {
		return pushContent;
	}
}
