package net.zalneria.app.stub;

/** Stand-in for the app server's remind calls (part of AppServer). */
public class RemindCalls {

	private final AppServer server;

	RemindCalls(AppServer server) {
		this.server = server;
	}
}
