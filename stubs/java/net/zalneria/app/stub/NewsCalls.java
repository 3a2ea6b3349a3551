/*
 * Stand-in for the app server's news calls (part of AppServer, made by ShareCalls): the news list
 * (stubs/app-news.json, newest first) with the top news as the recommended ones, each item's page
 * (https://ws.health-app.example/pub/news/&lt;id&gt;.html?from=app), its read count (count
 * statistics), likes and dislikes (one choice a user), favourites and comments.
 */
package net.zalneria.app.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsCalls {

	private long nextId = 1;
	/** The news items as the file gives them, plus readCount, userActions (uid to "0"/"1") and favorites (uids). */
	public final List<JSONObject> news = new ArrayList<JSONObject>();

	NewsCalls(AppServer server) throws Exception {
		JSONArray all = new JSONArray(new String(Files.readAllBytes(new File("stubs/app-news.json").toPath()),
				StandardCharsets.UTF_8));
		for (int i = all.length() - 1; i >= 0; i--) {
			JSONObject n = all.getJSONObject(i);
			n.put("readCount", 0).put("userActions", new JSONObject()).put("favorites", new JSONArray());
			JSONArray cs = n.getJSONArray("comments");
			for (int j = 0; j < cs.length(); j++)
				cs.getJSONObject(j).put("reId", nextId++).put("rePraiseCount", 0);
			news.add(n);
		}
		server.register("100302", this::list);
		server.register("100301", this::recommended);
		server.register("100303", this::interact);
		server.register("100005", this::count);
		server.register("100004", this::collect);
		server.register("100801", this::comments);
		server.context("/pub/news/", this::page);
	}

	private synchronized JSONObject find(long id) throws Exception {
		for (JSONObject n : news)
			if (n.getLong("id") == id)
				return n;
		throw new AppServer.Refusal("3001", "该资讯已删除");
	}

	private JSONObject item(JSONObject n, String uid) throws Exception {
		return new JSONObject().put("id", n.getLong("id")).put("title", n.getString("title")).put("content", n.getString("content"))
				.put("picUrl", n.optString("picUrl")).put("detailUrl", "https://" + AppServer.HOST + "/pub/news/" + n.getLong("id") + ".html?from=app")
				.put("pubTime", n.getString("pubTime")).put("readCount", n.getInt("readCount")).put("topFlag", n.optInt("topFlag"))
				.put("favoriteFlag", contains(n.getJSONArray("favorites"), uid) ? 1 : 0).put("type", n.optInt("type"));
	}

	private static boolean contains(JSONArray a, String s) throws Exception {
		for (int i = 0; i < a.length(); i++)
			if (a.getString(i).equals(s))
				return true;
		return false;
	}

	private synchronized Object list(AppServer.Call c) throws Exception {
		String uid = AccountCalls.me(c).getString("uid");
		String key = c.data.optString("keyWord");
		JSONArray out = new JSONArray();
		for (JSONObject n : news)
			if (n.getString("title").contains(key) || n.getString("content").contains(key))
				out.put(item(n, uid));
		return AccountCalls.page(out, "id", c.data);
	}

	private synchronized Object recommended(AppServer.Call c) throws Exception {
		String uid = AccountCalls.me(c).getString("uid");
		JSONArray out = new JSONArray();
		for (JSONObject n : news)
			if (n.optInt("topFlag") == 1)
				out.put(item(n, uid));
		return out;
	}

	private synchronized Object interact(AppServer.Call c) throws Exception {
		String uid = AccountCalls.me(c).getString("uid");
		JSONObject n = find(c.data.optLong("id"));
		int favor = 0, unfavor = 0;
		JSONObject actions = n.getJSONObject("userActions");
		for (java.util.Iterator<String> it = actions.keys(); it.hasNext();) {
			if ("1".equals(actions.getString(it.next())))
				favor++;
			else
				unfavor++;
		}
		return new JSONObject().put("readCount", n.getInt("readCount")).put("replyCount", n.getJSONArray("comments").length())
				.put("favorCount", favor).put("unFavorCount", unfavor).put("userAction", actions.optString(uid));
	}

	/** A read of a news item (type "10" news, "31" other articles). */
	private synchronized Object count(AppServer.Call c) throws Exception {
		AccountCalls.me(c);
		JSONObject n = find(c.data.optLong("id"));
		n.put("readCount", n.getInt("readCount") + 1);
		return null;
	}

	/** Liking ("1") or disliking ("0") an item; a later choice replaces the earlier one. */
	synchronized void favor(JSONObject me, long id, String action) throws Exception {
		if (!"0".equals(action) && !"1".equals(action))
			throw new AppServer.Refusal("1305", "无效的选择");
		find(id).getJSONObject("userActions").put(me.getString("uid"), action);
	}

	/** optType 1 adds the item to the user's favourites, 0 takes it out. */
	private synchronized Object collect(AppServer.Call c) throws Exception {
		String uid = AccountCalls.me(c).getString("uid");
		JSONArray favs = find(c.data.optLong("id")).getJSONArray("favorites");
		for (int i = favs.length() - 1; i >= 0; i--)
			if (favs.getString(i).equals(uid))
				favs.remove(i);
		if ("1".equals(c.data.optString("optType")))
			favs.put(uid);
		return null;
	}

	/** A comment on an item (or a reply to one of its comments); gives its id. */
	synchronized long comment(JSONObject me, long id, String reId, String content) throws Exception {
		String text = content.trim();
		if (text.isEmpty())
			throw new AppServer.Refusal("1302", "评论内容为空");
		JSONArray cs = find(id).getJSONArray("comments");
		JSONObject cm = new JSONObject().put("reId", nextId++).put("reContent", text).put("reTime", AccountCalls.now())
				.put("rePraiseCount", 0).put("userId", me.getString("uid"))
				.put("userNickname", me.optString("nickName", me.getString("account"))).put("userAvatar", me.optString("avatar"));
		for (int i = 0; !reId.isEmpty() && i < cs.length(); i++)
			if (String.valueOf(cs.getJSONObject(i).getLong("reId")).equals(reId))
				cm.put("reTargetReId", cs.getJSONObject(i).getLong("reId")).put("reTargetNickname", cs.getJSONObject(i).getString("userNickname"));
		cs.put(cm);
		return cm.getLong("reId");
	}

	/** An item's comments, newest first (targetType INFO). */
	private synchronized Object comments(AppServer.Call c) throws Exception {
		AccountCalls.me(c);
		JSONArray cs = find(c.data.optLong("targetId")).getJSONArray("comments");
		JSONArray out = new JSONArray();
		for (int i = cs.length() - 1; i >= 0; i--)
			out.put(cs.getJSONObject(i));
		return AccountCalls.page(out, "reId", c.data);
	}

	private void page(HttpExchange ex) throws java.io.IOException {
		try {
			String name = ex.getRequestURI().getPath().substring("/pub/news/".length());
			byte[] out;
			int status = 200;
			try {
				out = find(Long.parseLong(name.replace(".html", ""))).getString("body").getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				status = 404;
				out = "Not found".getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} finally {
			ex.close();
		}
	}
}
