package net.zalneria.app.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app server's message and money calls (part of AppServer): each user's inbox of
 * notices, newest first, its detail, marking a notice read (100006 type 2; other types go on to
 * the handler registered before), and the user's money records (profile field "amounts").
 */
public class ShareCalls {

	private final AppServer server;
	private long nextId = 1;
	/** Inbox by user id, newest first: msgId, status (0 unread, 1 read), title, content, time, url. */
	public final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();

	ShareCalls(AppServer server) {
		this.server = server;
		server.register("100901", c -> AccountCalls.page(new JSONArray(inbox(uid(c))), "msgId", c.data));
		server.register("100904", c -> AccountCalls.page(AccountCalls.me(c).optJSONArray("amounts"), "amountId", c.data));
		server.register("100902", c -> find(uid(c), c.data.optLong("id")));
		final AppServer.Handler before = server.handler("100006");
		server.register("100006", c -> {
			if (!"2".equals(c.data.optString("type")))
				return before == null ? null : before.handle(c);
			find(uid(c), c.data.optLong("id")).put("status", 1);
			return null;
		});
	}

	private static String uid(AppServer.Call c) throws Exception {
		return AccountCalls.me(c).getString("uid");
	}

	private List<JSONObject> inbox(String uid) {
		synchronized (messages) {
			List<JSONObject> l = messages.get(uid);
			if (l == null)
				messages.put(uid, l = new ArrayList<JSONObject>());
			return l;
		}
	}

	private JSONObject find(String uid, long msgId) throws Exception {
		for (JSONObject m : inbox(uid))
			if (m.getLong("msgId") == msgId)
				return m;
		throw new AppServer.Refusal("3001", "This message has been deleted");
	}

	/** Sends a notice to a user (what the service's staff or its events do). */
	public synchronized JSONObject post(String uid, String title, String content) throws Exception {
		JSONObject m = new JSONObject().put("msgId", nextId++).put("status", 0).put("title", title)
				.put("content", content).put("time", AccountCalls.now()).put("url", "");
		inbox(uid).add(0, m);
		return m;
	}
}
