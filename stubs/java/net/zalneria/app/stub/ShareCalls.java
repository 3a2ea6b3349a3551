/*
 * Stand-in for the app server's message and money calls (part of AppServer): each user's inbox of
 * notices, newest first, its detail, marking a notice read (100006 type 2; other types go on to
 * the handler registered before), the user's money records (profile field "amounts"), and the
 * shares feed: publishing, a user's shares with likes and comments, liking, commenting, deleting;
 * withdrawals to a WeChat account (openid from the unionid; the amount leaves the balance);
 * following users (action "0" follows, "1" stops following, as UserDiscoveryListView sends it),
 * their following and fans lists, one share's detail, and each user's feed messages (what others
 * did to the user's shares: operation 1 a comment, 2 a reply, 3 a like, 4 following the user).
 */
package net.zalneria.app.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareCalls {

	private final AppServer server;
	private long nextId = 1;
	/** Inbox by user id, newest first: msgId, status (0 unread, 1 read), title, content, time, url. */
	public final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();

	/** The news calls (comments and likes on news come through the share calls' codes). */
	public final NewsCalls news;

	/** All shares, newest first. */
	public final List<JSONObject> shares = new ArrayList<JSONObject>();
	/** Who follows whom, newest first: sortId, from, to (user ids). */
	public final List<JSONObject> follows = new ArrayList<JSONObject>();
	/** Feed messages by user id, newest first (StateMessageList's fields). */
	public final Map<String, List<JSONObject>> feedMessages = new HashMap<String, List<JSONObject>>();

	ShareCalls(AppServer server) throws Exception {
		this.server = server;
		news = new NewsCalls(server);
		server.register("100601", this::publishShare);
		server.register("100908", this::openId);
		server.register("100907", this::withdraw);
		server.register("100608", this::shareList);
		server.register("100803", this::favor);
		server.register("100802", this::comment);
		server.register("100605", this::delete);
		server.register("100606", c -> {
			AccountCalls.me(c);
			synchronized (this) {
				return share(c.data.optLong("shareId"));
			}
		});
		server.register("300602", this::follow);
		server.register("300601", this::friends);
		server.register("100607", c -> {
			List<JSONObject> l = feed(uid(c));
			synchronized (this) {
				return AccountCalls.page(new JSONArray(l), "sortId", c.data);
			}
		});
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
		throw new AppServer.Refusal("3001", "该消息已删除");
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
		publish(AccountCalls.me(c), c.data);
		return null;
	}

	/** A user shares (content, images, location, longitude, latitude, as the app sends them). */
	public synchronized JSONObject publish(JSONObject me, JSONObject data) throws Exception {
		String content = data.optString("content").trim();
		JSONArray urls = data.optJSONArray("images");
		if (content.isEmpty() && (urls == null || urls.length() == 0))
			throw new AppServer.Refusal("1301", "分享内容为空");
		JSONArray images = new JSONArray();
		for (int i = 0; urls != null && i < urls.length(); i++)
			images.put(new JSONObject().put("thumbUrl", urls.getString(i)).put("originalUrl", urls.getString(i)));
		JSONObject sh = new JSONObject().put("shareId", nextId++).put("content", content).put("time", AccountCalls.now())
				.put("userId", me.getString("uid")).put("userNickName", nick(me)).put("userAvatar", me.optString("avatar"))
				.put("location", data.optString("location")).put("longitude", data.optString("longitude"))
				.put("latitude", data.optString("latitude")).put("images", images)
				.put("likeUsers", new JSONArray()).put("comments", new JSONArray());
		shares.add(0, sh);
		return sh;
	}

	private List<JSONObject> feed(String uid) {
		synchronized (feedMessages) {
			List<JSONObject> l = feedMessages.get(uid);
			if (l == null)
				feedMessages.put(uid, l = new ArrayList<JSONObject>());
			return l;
		}
	}

	/** Tells a user what another did (not what one did oneself); sh is the share it concerns, or null. */
	private void notifyFeed(String toUid, JSONObject from, String operation, JSONObject sh, String message) throws Exception {
		if (toUid.equals(from.getString("uid")))
			return;
		String pic = "";
		if (sh != null && sh.getJSONArray("images").length() > 0)
			pic = sh.getJSONArray("images").getJSONObject(0).getString("thumbUrl");
		feed(toUid).add(0, new JSONObject().put("sortId", nextId++).put("operation", operation)
				.put("feedId", sh == null ? 0 : sh.getLong("shareId")).put("feedContent", sh == null ? "" : sh.getString("content"))
				.put("feedPicUrl", pic).put("uid", from.getString("uid")).put("userName", nick(from))
				.put("avatarUrl", from.optString("avatar")).put("gender", from.optString("gender"))
				.put("sendTime", AccountCalls.now()).put("message", message));
	}

	private boolean follows(String from, String to) throws Exception {
		for (JSONObject f : follows)
			if (f.getString("from").equals(from) && f.getString("to").equals(to))
				return true;
		return false;
	}

	private int count(String key, String uid) throws Exception {
		int n = 0;
		for (JSONObject f : follows)
			if (f.getString(key).equals(uid))
				n++;
		return n;
	}

	private Object follow(AppServer.Call c) throws Exception {
		follow(AccountCalls.me(c), c.data.optString("userId"), "0".equals(c.data.optString("action")));
		return null;
	}

	/** A user follows another (or stops following). */
	public synchronized void follow(JSONObject me, String userId, boolean follow) throws Exception {
		String uid = me.getString("uid");
		String to = user(userId).getString("uid");
		if (to.equals(uid))
			throw new AppServer.Refusal("1303", "不能关注自己");
		for (int i = follows.size() - 1; i >= 0; i--)
			if (follows.get(i).getString("from").equals(uid) && follows.get(i).getString("to").equals(to))
				follows.remove(i);
		if (follow) {
			follows.add(0, new JSONObject().put("sortId", nextId++).put("from", uid).put("to", to));
			notifyFeed(to, me, "4", null, "关注了你");
		}
	}

	/** type "0": whom the user follows; "1": the user's fans; follow says whether the caller follows each. */
	private synchronized Object friends(AppServer.Call c) throws Exception {
		String me = uid(c);
		String uid = user(c.data.optString("userId")).getString("uid");
		boolean fans = "1".equals(c.data.optString("type"));
		JSONArray all = new JSONArray();
		for (JSONObject f : follows) {
			if (!f.getString(fans ? "to" : "from").equals(uid))
				continue;
			JSONObject u = user(f.getString(fans ? "from" : "to"));
			all.put(new JSONObject().put("sortId", f.getLong("sortId")).put("userId", u.getString("uid")).put("name", nick(u))
					.put("img", u.optString("avatar")).put("tip", u.optString("motto"))
					.put("follow", follows(me, u.getString("uid")) ? 1 : 0));
		}
		return AccountCalls.page(all, "sortId", c.data);
	}

	private JSONObject user(String uid) throws Exception {
		for (JSONObject u : server.users.values())
			if (u.getString("uid").equals(uid))
				return u;
		throw new AppServer.Refusal("3001", "用户不存在");
	}

	/** A user's page: the user's details and shares (paged by shareId). */
	private synchronized Object shareList(AppServer.Call c) throws Exception {
		JSONObject u = user(c.data.optString("userId"));
		JSONArray mine = new JSONArray();
		for (JSONObject sh : shares)
			if (sh.getString("userId").equals(u.getString("uid")))
				mine.put(sh);
		JSONObject detail = new JSONObject().put("userName", nick(u)).put("avatar", u.optString("avatar"))
				.put("feedBgImgUrl", u.optString("feedBgImgUrl")).put("follower", count("from", u.getString("uid")))
				.put("fans", count("to", u.getString("uid"))).put("tip", u.optString("motto"))
				.put("follow", follows(uid(c), u.getString("uid")) ? 1 : 0);
		return new JSONObject().put("targetDetail", detail).put("shareList", AccountCalls.page(mine, "shareId", c.data));
	}

	private JSONObject share(long id) throws Exception {
		for (JSONObject sh : shares)
			if (sh.getLong("shareId") == id)
				return sh;
		throw new AppServer.Refusal("3001", "该分享已删除");
	}

	/** Liking a share (targetType SHARE): action 1 likes, 0 takes it back; a news item's (INFO) goes to NewsCalls. */
	private synchronized Object favor(AppServer.Call c) throws Exception {
		JSONObject me = AccountCalls.me(c);
		if ("INFO".equals(c.data.optString("targetType"))) {
			news.favor(me, c.data.optLong("targetId"), c.data.optString("action"));
			return null;
		}
		if (!"SHARE".equals(c.data.optString("targetType")))
			return null;
		JSONObject sh = share(c.data.optLong("targetId"));
		JSONArray likes = sh.getJSONArray("likeUsers");
		for (int i = likes.length() - 1; i >= 0; i--)
			if (likes.getJSONObject(i).getString("userId").equals(me.getString("uid")))
				likes.remove(i);
		if ("1".equals(c.data.optString("action"))) {
			likes.put(new JSONObject().put("userId", me.getString("uid")).put("userNickName", nick(me)));
			notifyFeed(sh.getString("userId"), me, "3", sh, "");
		}
		return null;
	}

	private synchronized Object comment(AppServer.Call c) throws Exception {
		if ("INFO".equals(c.data.optString("targetType")))
			return new JSONObject().put("reId", news.comment(AccountCalls.me(c), c.data.optLong("targetId"),
					c.data.optString("targetReId"), c.data.optString("reContent")));
		return new JSONObject().put("reId", comment(AccountCalls.me(c), c.data.optLong("targetId"),
				c.data.optString("targetReId"), c.data.optString("reContent")));
	}

	/** A user comments on a share, or replies to one of its comments (reId, or empty); gives the comment's id. */
	public synchronized long comment(JSONObject me, long shareId, String reId, String content) throws Exception {
		String text = content.trim();
		if (text.isEmpty())
			throw new AppServer.Refusal("1302", "评论内容为空");
		JSONObject sh = share(shareId);
		JSONArray comments = sh.getJSONArray("comments");
		long id = nextId++;
		JSONObject cm = new JSONObject().put("commentId", id).put("userId", me.getString("uid"))
				.put("userNickName", nick(me)).put("content", text);
		for (int i = 0; !reId.isEmpty() && i < comments.length(); i++)
			if (String.valueOf(comments.getJSONObject(i).getLong("commentId")).equals(reId))
				cm.put("replyUser", new JSONObject().put("userId", comments.getJSONObject(i).getString("userId"))
						.put("userNickName", comments.getJSONObject(i).getString("userNickName")));
		comments.put(cm);
		String replied = cm.has("replyUser") ? cm.getJSONObject("replyUser").getString("userId") : "";
		if (!replied.isEmpty())
			notifyFeed(replied, me, "2", sh, text);
		if (!replied.equals(sh.getString("userId")))
			notifyFeed(sh.getString("userId"), me, "1", sh, text);
		return id;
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
		throw new AppServer.Refusal("3001", "没有可删除的内容");
	}

	/** The app's WeChat openid of a WeChat user (one per unionid). */
	private Object openId(AppServer.Call c) throws Exception {
		AccountCalls.me(c);
		String unionid = c.data.optString("unionid");
		if (unionid.isEmpty())
			throw new AppServer.Refusal("1401", "没有微信账号");
		return new JSONObject().put("openid", "o" + AppServer.md5("wechat:" + unionid).substring(0, 20));
	}

	private synchronized Object withdraw(AppServer.Call c) throws Exception {
		JSONObject me = AccountCalls.me(c);
		// the app sends fen (1/100 yuan); the balance is in yuan
		double amount = c.data.optInt("amount") / 100.0;
		double balance = me.optDouble("amount", 0);
		if (c.data.optString("openid").isEmpty())
			throw new AppServer.Refusal("1402", "未绑定微信账号");
		if (amount < 1 || amount > balance)
			throw new AppServer.Refusal("1403", "提现金额超过余额");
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
