package net.zalneria.app.stub;

/** Stand-in for the app server's share calls (part of AppServer). */
public class ShareCalls {

	private final AppServer server;

	ShareCalls(AppServer server) {
		this.server = server;
	}
}
