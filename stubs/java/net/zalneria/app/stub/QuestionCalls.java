/*
 * Stand-in for the app server's question and doctor calls (part of AppServer): doctor groups and
 * doctors (read from stubs/app-doctors.json), the user's doctors added by QR code, questions with
 * their threads (asked, asked again, read, closed, evaluated), the case library and the RongCloud
 * token, and codes scanned for the service's web pages. Questions are kept newest first.
 */
package net.zalneria.app.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class QuestionCalls {

	private final AppServer server;
	private long nextId = 1;
	public final JSONArray groups;
	public final JSONArray doctors;
	/** All questions, newest first: questId, askerId, askerName, appointDocId, content, askTime, isRead, isClosed, details, evaluation. */
	public final List<JSONObject> questions = new ArrayList<JSONObject>();

	QuestionCalls(AppServer server) throws Exception {
		this.server = server;
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/app-doctors.json").toPath()),
				StandardCharsets.UTF_8));
		groups = data.getJSONArray("groups");
		doctors = data.getJSONArray("doctors");
		server.register("300540", this::groupList);
		server.register("300541", this::doctorList);
		server.register("100701", c -> doctor(c.data.optString("docId")));
		server.register("100702", this::doctorQuestions);
		server.register("100706", this::addDoctor);
		server.register("100008", this::qrText);
		server.register("300304", this::publish);
		server.register("300302", this::myQuestions);
		server.register("300301", this::caseList);
		server.register("100704", this::thread);
		server.register("300305", this::reAsk);
		server.register("100006", this::changeStatus);
		server.register("100804", this::evaluate);
		server.register("100009", c -> new JSONObject().put("rongCloudToken",
				AccountCalls.me(c).getString("uid") + ":" + Long.toHexString(Double.doubleToLongBits(Math.random()))));
	}

	private Object groupList(AppServer.Call c) throws Exception {
		JSONArray mine = AccountCalls.me(c).optJSONArray("doctors");
		JSONArray out = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject g = new JSONObject(groups.getJSONObject(i).toString());
			int n = 0;
			for (int j = 0; j < doctors.length(); j++)
				if (doctors.getJSONObject(j).getString("groupId").equals(g.getString("groupId")))
					n++;
			// "MY" holds the doctors the user has added, and is listed once there is one
			if ("MY".equals(g.getString("groupId")) && (n = mine == null ? 0 : mine.length()) == 0)
				continue;
			out.put(g.put("groupPerNum", n));
		}
		return out;
	}

	private Object doctorList(AppServer.Call c) throws Exception {
		JSONObject me = AccountCalls.me(c);
		String group = c.data.optString("groupId");
		JSONArray mine = me.optJSONArray("doctors");
		JSONArray out = new JSONArray();
		for (int i = 0; i < doctors.length(); i++) {
			JSONObject d = doctors.getJSONObject(i);
			boolean added = false;
			for (int j = 0; mine != null && j < mine.length(); j++)
				added |= mine.getLong(j) == d.getLong("docId");
			if (group.isEmpty() || group.equals(d.getString("groupId")) || ("MY".equals(group) && added))
				out.put(new JSONObject(d.toString()).put("sortId", i + 1));
		}
		return out;
	}

	private JSONObject doctor(String docId) throws Exception {
		for (int i = 0; i < doctors.length(); i++)
			if (String.valueOf(doctors.getJSONObject(i).getLong("docId")).equals(docId))
				return doctors.getJSONObject(i);
		throw new AppServer.Refusal("3001", "医生不存在");
	}

	/** A doctor's QR code says the doctor's page: .../pub/doctor/<docId>. */
	private Object addDoctor(AppServer.Call c) throws Exception {
		JSONObject me = AccountCalls.me(c);
		String qr = c.data.optString("qrText");
		int at = qr.lastIndexOf("/pub/doctor/");
		if (at < 0)
			throw new AppServer.Refusal("1201", "不是医生的二维码");
		JSONObject d = doctor(qr.substring(at + "/pub/doctor/".length()));
		synchronized (this) {
			if (!me.has("doctors"))
				me.put("doctors", new JSONArray());
			me.getJSONArray("doctors").put(d.getLong("docId"));
		}
		return null;
	}

	private static boolean answered(JSONObject q) throws Exception {
		JSONArray details = q.getJSONArray("details");
		boolean answered = false;
		for (int i = 0; i < details.length(); i++)
			answered |= "A".equals(details.getJSONObject(i).getString("optType"));
		return answered;
	}

	/** The question's appointed doctor answers it (what the doctors' side of the service does). */
	public synchronized void answer(long questId, String content) throws Exception {
		JSONObject q = find(questId);
		JSONObject d = doctor(q.getString("appointDocId"));
		JSONObject doc = new JSONObject().put("uid", String.valueOf(d.getLong("docId"))).put("account", d.getString("name"))
				.put("nickName", d.getString("name"))
				.put("avatar", d.optString("avatar"));
		q.getJSONArray("details").put(entry(doc, content, null, "A"));
		q.put("isRead", 0);
	}

	/** A code scanned for one of the service's web pages (optFlag): a page of this service opens in the app. */
	private Object qrText(AppServer.Call c) throws Exception {
		AccountCalls.me(c);
		String content = c.data.optString("content");
		if (!content.startsWith("https://" + AppServer.HOST + "/"))
			throw new AppServer.Refusal("1205", "不是本服务的二维码");
		return new JSONObject().put("url", content).put("openType", "1");
	}

	private JSONObject summary(JSONObject q) throws Exception {
		boolean answered = answered(q);
		String content = q.getString("content");
		return new JSONObject().put("questId", q.getLong("questId")).put("content", content)
				.put("title", content.length() > 20 ? content.substring(0, 20) : content).put("askTime", q.getString("askTime"))
				.put("imgFlag", q.getJSONArray("images").length() > 0 ? 1 : 0).put("isAnswer", answered ? 1 : 0)
				.put("isRead", q.optInt("isRead")).put("isEvaluate", q.has("evaluation") ? 1 : 0)
				.put("isClosed", q.optInt("isClosed")).put("askerId", q.getString("askerId"));
	}

	private synchronized JSONObject find(long questId) throws Exception {
		for (JSONObject q : questions)
			if (q.getLong("questId") == questId)
				return q;
		throw new AppServer.Refusal("3001", "该问题已删除");
	}

	private JSONObject entry(JSONObject user, String content, JSONArray images, String optType) throws Exception {
		JSONArray imgs = new JSONArray();
		for (int i = 0; images != null && i < images.length(); i++)
			imgs.put(new JSONObject().put("originalUrl", images.getString(i)).put("thumbUrl", images.getString(i)));
		return new JSONObject().put("id", nextId++).put("content", content).put("userId", user.getString("uid"))
				.put("userName", user.optString("nickName", user.getString("account"))).put("userAavatar", user.optString("avatar"))
				.put("optTime", AccountCalls.now()).put("optType", optType).put("images", imgs);
	}

	private Object publish(AppServer.Call c) throws Exception {
		ask(AccountCalls.me(c), c.data);
		return null;
	}

	/** A user asks a question (content, images, appointDocId, as the app sends them). */
	public synchronized JSONObject ask(JSONObject me, JSONObject data) throws Exception {
		String content = data.optString("content").trim();
		if (content.isEmpty())
			throw new AppServer.Refusal("1202", "请描述您的问题");
		String docId = data.optString("appointDocId");
		if (!docId.isEmpty())
			doctor(docId);
		JSONArray images = data.optJSONArray("images");
		JSONObject q = new JSONObject().put("questId", nextId++).put("askerId", me.getString("uid")).put("appointDocId", docId)
				.put("content", content).put("askTime", AccountCalls.now()).put("isRead", 1).put("isClosed", 0)
				.put("images", images == null ? new JSONArray() : images);
		q.put("details", new JSONArray().put(entry(me, content, images, "Q")));
		questions.add(0, q);
		return q;
	}

	private JSONArray pageOf(List<JSONObject> list, JSONObject data) throws Exception {
		JSONArray all = new JSONArray();
		for (JSONObject q : list)
			all.put(summary(q));
		return AccountCalls.page(all, "questId", data);
	}

	private Object myQuestions(AppServer.Call c) throws Exception {
		String uid = AccountCalls.me(c).getString("uid");
		List<JSONObject> mine = new ArrayList<JSONObject>();
		synchronized (this) {
			for (JSONObject q : questions)
				if (q.getString("askerId").equals(uid))
					mine.add(q);
		}
		return pageOf(mine, c.data);
	}

	private Object doctorQuestions(AppServer.Call c) throws Exception {
		AccountCalls.me(c);
		List<JSONObject> list = new ArrayList<JSONObject>();
		synchronized (this) {
			for (JSONObject q : questions)
				if (q.getString("appointDocId").equals(c.data.optString("docId")))
					list.add(q);
		}
		return pageOf(list, c.data);
	}

	/** The case library: every question holding the keyword. */
	private Object caseList(AppServer.Call c) throws Exception {
		AccountCalls.me(c);
		String key = c.data.optString("keyword");
		List<JSONObject> list = new ArrayList<JSONObject>();
		synchronized (this) {
			for (JSONObject q : questions)
				if (q.getString("content").contains(key))
					list.add(q);
		}
		return pageOf(list, c.data);
	}

	private Object thread(AppServer.Call c) throws Exception {
		AccountCalls.me(c);
		JSONObject q = find(c.data.optLong("questId"));
		JSONObject out = new JSONObject().put("isClosed", q.optInt("isClosed"))
				.put("isAllowedEvaluate", answered(q) && !q.has("evaluation") ? 1 : 0)
				.put("details", q.getJSONArray("details"));
		if (!q.getString("appointDocId").isEmpty()) {
			JSONObject d = doctor(q.getString("appointDocId"));
			out.put("answerDoctor", new JSONObject().put("docId", String.valueOf(d.getLong("docId")))
					.put("docName", d.getString("name")).put("docAvatar", d.optString("avatar"))
					.put("docPostTitle", d.optString("postTitle")).put("docHospitalName", d.optString("hospitalName")));
		}
		if (q.has("evaluation"))
			out.put("evaluation", q.getJSONObject("evaluation"));
		return out;
	}

	private Object reAsk(AppServer.Call c) throws Exception {
		JSONObject me = AccountCalls.me(c);
		JSONObject q = find(c.data.optLong("questId"));
		if (q.optInt("isClosed") == 1)
			throw new AppServer.Refusal("1203", "该问题已关闭");
		synchronized (this) {
			q.getJSONArray("details").put(entry(me, c.data.optString("content"), c.data.optJSONArray("images"), "Q"));
		}
		return null;
	}

	/** type 1: the question's thread was read (questions only; messages are ShareCalls'). */
	private Object changeStatus(AppServer.Call c) throws Exception {
		AccountCalls.me(c);
		if ("1".equals(c.data.optString("type")))
			find(c.data.optLong("id")).put("isRead", 1);
		return null;
	}

	private Object evaluate(AppServer.Call c) throws Exception {
		AccountCalls.me(c);
		JSONObject q = find(c.data.optLong("eventId"));
		int score = c.data.optInt("score");
		if (score < 1 || score > 5)
			throw new AppServer.Refusal("1204", "请打分");
		q.put("isClosed", 1);
		q.put("evaluation", new JSONObject().put("score", score).put("content", c.data.optString("content"))
				.put("score_explain", score + "/5"));
		return null;
	}
}
