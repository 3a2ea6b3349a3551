package net.zalneria.app.stub;

/** Stand-in for the app server's question calls (part of AppServer). */
public class QuestionCalls {

	private final AppServer server;

	QuestionCalls(AppServer server) {
		this.server = server;
	}
}
