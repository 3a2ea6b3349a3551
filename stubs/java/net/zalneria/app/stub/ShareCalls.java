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
 * the handler registered before), the user's money records (profile field "amounts"), and the
 * shares feed: publishing, a user's shares with likes and comments, liking, commenting, deleting;
 * withdrawals to a WeChat account (openid from the unionid; the amount leaves the balance).
 */
public class ShareCalls {

	private final AppServer server;
	private long nextId = 1;
	/** Inbox by user id, newest first: msgId, status (0 unread, 1 read), title, content, time, url. */
	public final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();

	/** All shares, newest first. */
	public final List<JSONObject> shares = new ArrayList<JSONObject>();

	ShareCalls(AppServer server) {
		this.server = server;
		server.register("100601", this::publishShare);
		server.register("100908", this::openId);
		server.register("100907", this::withdraw);
		server.register("100608", this::shareList);
		server.register("100803", this::favor);
		server.register("100802", this::comment);
		server.register("100605", this::delete);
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

	private static String nick(JSONObject u) throws Exception {
		return u.optString("nickName", u.getString("account"));
	}

	private synchronized Object publishShare(AppServer.Call c) throws Exception {
		JSONObject me = AccountCalls.me(c);
		String content = c.data.optString("content").trim();
		JSONArray urls = c.data.optJSONArray("images");
		if (content.isEmpty() && (urls == null || urls.length() == 0))
			throw new AppServer.Refusal("1301", "Nothing to share");
		JSONArray images = new JSONArray();
		for (int i = 0; urls != null && i < urls.length(); i++)
			images.put(new JSONObject().put("thumbUrl", urls.getString(i)).put("originalUrl", urls.getString(i)));
		shares.add(0, new JSONObject().put("shareId", nextId++).put("content", content).put("time", AccountCalls.now())
				.put("userId", me.getString("uid")).put("userNickName", nick(me)).put("userAvatar", me.optString("avatar"))
				.put("location", c.data.optString("location")).put("longitude", c.data.optString("longitude"))
				.put("latitude", c.data.optString("latitude")).put("images", images)
				.put("likeUsers", new JSONArray()).put("comments", new JSONArray()));
		return null;
	}

	private JSONObject user(String uid) throws Exception {
		for (JSONObject u : server.users.values())
			if (u.getString("uid").equals(uid))
				return u;
		throw new AppServer.Refusal("3001", "No such user");
	}

	/** A user's page: the user's details and shares (paged by shareId). */
	private synchronized Object shareList(AppServer.Call c) throws Exception {
		AccountCalls.me(c);
		JSONObject u = user(c.data.optString("userId"));
		JSONArray mine = new JSONArray();
		for (JSONObject sh : shares)
			if (sh.getString("userId").equals(u.getString("uid")))
				mine.put(sh);
		JSONObject detail = new JSONObject().put("userName", nick(u)).put("avatar", u.optString("avatar"))
				.put("feedBgImgUrl", u.optString("feedBgImgUrl")).put("follower", 0).put("fans", 0)
				.put("tip", u.optString("motto")).put("follow", 0);
		return new JSONObject().put("targetDetail", detail).put("shareList", AccountCalls.page(mine, "shareId", c.data));
	}

	private JSONObject share(long id) throws Exception {
		for (JSONObject sh : shares)
			if (sh.getLong("shareId") == id)
				return sh;
		throw new AppServer.Refusal("3001", "This share has been deleted");
	}

	/** Liking a share (targetType SHARE): action 1 likes, 0 takes it back. */
	private synchronized Object favor(AppServer.Call c) throws Exception {
		JSONObject me = AccountCalls.me(c);
		if (!"SHARE".equals(c.data.optString("targetType")))
			return null;
		JSONArray likes = share(c.data.optLong("targetId")).getJSONArray("likeUsers");
		for (int i = likes.length() - 1; i >= 0; i--)
			if (likes.getJSONObject(i).getString("userId").equals(me.getString("uid")))
				likes.remove(i);
		if ("1".equals(c.data.optString("action")))
			likes.put(new JSONObject().put("userId", me.getString("uid")).put("userNickName", nick(me)));
		return null;
	}

	private synchronized Object comment(AppServer.Call c) throws Exception {
		JSONObject me = AccountCalls.me(c);
		String text = c.data.optString("reContent").trim();
		if (text.isEmpty())
			throw new AppServer.Refusal("1302", "Empty comment");
		JSONArray comments = share(c.data.optLong("targetId")).getJSONArray("comments");
		long id = nextId++;
		JSONObject cm = new JSONObject().put("commentId", id).put("userId", me.getString("uid"))
				.put("userNickName", nick(me)).put("content", text);
		String reId = c.data.optString("targetReId");
		for (int i = 0; !reId.isEmpty() && i < comments.length(); i++)
			if (String.valueOf(comments.getJSONObject(i).getLong("commentId")).equals(reId))
				cm.put("replyUser", new JSONObject().put("userId", comments.getJSONObject(i).getString("userId"))
						.put("userNickName", comments.getJSONObject(i).getString("userNickName")));
		comments.put(cm);
		return new JSONObject().put("reId", id);
	}

	/** type "C" deletes one's comment, otherwise one's share. */
	private synchronized Object delete(AppServer.Call c) throws Exception {
		String uid = AccountCalls.me(c).getString("uid");
		long id = c.data.optLong("id");
		if ("C".equals(c.data.optString("type"))) {
			for (JSONObject sh : shares) {
				JSONArray cs = sh.getJSONArray("comments");
				for (int i = 0; i < cs.length(); i++)
					if (cs.getJSONObject(i).getLong("commentId") == id && cs.getJSONObject(i).getString("userId").equals(uid)) {
						cs.remove(i);
						return null;
					}
			}
		} else {
			JSONObject sh = share(id);
			if (sh.getString("userId").equals(uid)) {
				shares.remove(sh);
				return null;
			}
		}
		throw new AppServer.Refusal("3001", "Nothing to delete");
	}

	/** The app's WeChat openid of a WeChat user (one per unionid). */
	private Object openId(AppServer.Call c) throws Exception {
		AccountCalls.me(c);
		String unionid = c.data.optString("unionid");
		if (unionid.isEmpty())
			throw new AppServer.Refusal("1401", "No WeChat account");
		return new JSONObject().put("openid", "o" + AppServer.md5("wechat:" + unionid).substring(0, 20));
	}

	private synchronized Object withdraw(AppServer.Call c) throws Exception {
		JSONObject me = AccountCalls.me(c);
		// the app sends fen (1/100 yuan); the balance is in yuan
		double amount = c.data.optInt("amount") / 100.0;
		double balance = me.optDouble("amount", 0);
		if (c.data.optString("openid").isEmpty())
			throw new AppServer.Refusal("1402", "No WeChat account bound");
		if (amount < 1 || amount > balance)
			throw new AppServer.Refusal("1403", "The amount exceeds the balance");
		me.put("amount", balance - amount);
		if (!me.has("amounts"))
			me.put("amounts", new JSONArray());
		JSONArray records = me.getJSONArray("amounts");
		JSONArray newest = new JSONArray().put(new JSONObject().put("amountId", records.length() + 1)
				.put("title", "提现到微信").put("time", AccountCalls.now()).put("amount", String.valueOf(-amount)));
		for (int i = 0; i < records.length(); i++)
			newest.put(records.get(i));
		me.put("amounts", newest);
		return null;
	}
}
