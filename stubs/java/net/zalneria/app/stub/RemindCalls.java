/*
 * Stand-in for the app server's medicine calls (part of AppServer): reminders, doses taken (from
 * the pill box event 100011 with type 3), the dose calendar with stop days, streaks and the
 * ranking with praise, medical visits (read from stubs/app-visits.json) and check-up reports.
 * State is kept per user id.
 */
package net.zalneria.app.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RemindCalls {

	private final AppServer server;
	private long nextId = 1;
	/** Reminders by user id, in the order made. */
	public final Map<String, List<JSONObject>> reminds = new HashMap<String, List<JSONObject>>();
	/** Doses taken by user id, newest first (medId, medDate, medTime, credits). */
	public final Map<String, List<JSONObject>> doses = new HashMap<String, List<JSONObject>>();
	/** Stop marks by user id: date -> "2" (stop begins) or "3" (stop ends). */
	public final Map<String, Map<String, String>> stops = new HashMap<String, Map<String, String>>();
	/** Who praised whom: praised user id -> praising user ids. */
	public final Map<String, List<String>> praises = new HashMap<String, List<String>>();
	/** Check-up reports by user id. */
	public final Map<String, List<JSONObject>> examinations = new HashMap<String, List<JSONObject>>();
	/** Medical visits by account (from stubs/app-visits.json). */
	private final Map<String, JSONArray> visits = new HashMap<String, JSONArray>();

	RemindCalls(AppServer server) {
		this.server = server;
		server.register("300400", this::remindList);
		server.register("300401", c -> saveRemind(c, null));
		server.register("300402", c -> saveRemind(c, find(c, c.data.optLong("eventId"))));
		server.register("300403", this::deleteRemind);
		server.register("300404", c -> find(c, c.data.optLong("eventId")));
		final AppServer.Handler keepEvent = server.handler("100011");
		server.register("100011", c -> {
			memoBoxEvent(c);
			return keepEvent == null ? null : keepEvent.handle(c);
		});
		server.register("300561", c -> AccountCalls.page(new JSONArray(list(doses, uid(c))), "medId", c.data));
		server.register("300611", this::monthStatistics);
		server.register("300612", this::stopMedicine);
		server.register("300613", this::ranking);
		server.register("300614", this::praise);
		server.register("300615", this::continueInfo);
		server.register("300531", this::medicalList);
		server.register("300532", this::medicalDetail);
		server.register("300201", this::examination);
		File f = new File("stubs/app-visits.json");
		if (f.exists()) {
			try {
				JSONObject all = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				for (java.util.Iterator<String> it = all.keys(); it.hasNext();) {
					String account = it.next();
					visits.put(account, all.getJSONArray(account));
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static String uid(AppServer.Call c) throws Exception {
		return AccountCalls.me(c).getString("uid");
	}

	private static <T> List<T> list(Map<String, List<T>> m, String uid) {
		synchronized (m) {
			List<T> l = m.get(uid);
			if (l == null)
				m.put(uid, l = new ArrayList<T>());
			return l;
		}
	}

	private static final String[] TYPE_NAMES = { "", "服药提醒", "检查提醒", "复诊提醒" };

	private Object remindList(AppServer.Call c) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject r : list(reminds, uid(c))) {
			int type = r.optInt("eventType");
			String desc = type == 1
					? r.optString("startDate") + "~" + r.optString("endDate") + " " + join(r.optJSONArray("alertTimes"))
					: r.optString("occurDate") + " " + join(r.optJSONArray("alertTimes"));
			out.put(new JSONObject().put("remindType", type).put("eventId", r.getLong("eventId"))
					.put("eventTitle", TYPE_NAMES[type]).put("eventDesc", desc).put("isPush", r.optInt("isPush", 1)));
		}
		return out;
	}

	private static String join(JSONArray a) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; a != null && i < a.length(); i++)
			sb.append(i == 0 ? "" : ",").append(a.getString(i));
		return sb.toString();
	}

	private JSONObject find(AppServer.Call c, long eventId) throws Exception {
		for (JSONObject r : list(reminds, uid(c)))
			if (r.getLong("eventId") == eventId)
				return r;
		throw new AppServer.Refusal("3001", "该提醒已不存在");
	}

	private static final String[] FIELDS = { "occurDate", "occurTime", "startDate", "endDate", "intervalDay",
			"alertTimes", "frequency", "alertWeeks", "notes" };

	/** Makes a reminder (r null) or changes one. */
	private synchronized Object saveRemind(AppServer.Call c, JSONObject r) throws Exception {
		if (r == null) {
			int type = c.data.optInt("eventType");
			if (type < 1 || type > 3)
				throw new AppServer.Refusal("1101", "未知的提醒类型");
			r = new JSONObject().put("eventId", nextId++).put("eventType", type).put("isPush", 1);
			list(reminds, uid(c)).add(r);
		}
		for (String f : FIELDS)
			if (c.data.has(f))
				r.put(f, c.data.get(f));
		return null;
	}

	/** type 2 deletes; 11 turns the push on, 10 off. */
	private Object deleteRemind(AppServer.Call c) throws Exception {
		JSONObject r = find(c, c.data.optLong("eventId"));
		String type = c.data.optString("type");
		if ("2".equals(type))
			list(reminds, uid(c)).remove(r);
		else if ("11".equals(type) || "10".equals(type))
			r.put("isPush", "11".equals(type) ? 1 : 0);
		else
			throw new AppServer.Refusal("1102", "未知操作");
		return null;
	}

	/** A pill box event; type 3 (taken) records a dose at the alarm time. */
	private synchronized Object memoBoxEvent(AppServer.Call c) throws Exception {
		String uid = uid(c);
		if ("3".equals(c.data.optString("type"))) {
			String time = c.data.optString("alarmTime", AccountCalls.now());
			JSONObject dose = new JSONObject().put("medId", nextId++).put("medDate", time.substring(0, 10))
					.put("medTime", time.length() >= 16 ? time.substring(11, 16) : "").put("credits", 1.0);
			list(doses, uid).add(0, dose);
		}
		return null;
	}

	/** The days of a month (time = yyyy-MM): "1" taken, "0" not taken (past days), stop marks. */
	private Object monthStatistics(AppServer.Call c) throws Exception {
		String uid = uid(c);
		String month = c.data.optString("time");
		Map<String, String> days = new TreeMap<String, String>();
		String today = AccountCalls.now().substring(0, 10);
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(new java.text.SimpleDateFormat("yyyy-MM").parse(month));
		int n = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= n; d++) {
			String date = month + String.format("-%02d", d);
			if (date.compareTo(today) <= 0)
				days.put(date, "0");
		}
		for (JSONObject dose : list(doses, uid))
			if (dose.getString("medDate").startsWith(month))
				days.put(dose.getString("medDate"), "1");
		synchronized (stops) {
			Map<String, String> s = stops.get(uid);
			if (s != null)
				for (Map.Entry<String, String> e : s.entrySet())
					if (e.getKey().startsWith(month))
						days.put(e.getKey(), e.getValue());
		}
		JSONArray out = new JSONArray();
		for (Map.Entry<String, String> e : days.entrySet())
			out.put(new JSONObject().put("date", e.getKey()).put("state", e.getValue()));
		return out;
	}

	/** type 0 marks the day a stop begins, 1 where it ends; action on or off. */
	private Object stopMedicine(AppServer.Call c) throws Exception {
		String uid = uid(c);
		String date = c.data.optString("date");
		String type = c.data.optString("type");
		if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || !("0".equals(type) || "1".equals(type)))
			throw new AppServer.Refusal("1103", "停药日期有误");
		synchronized (stops) {
			Map<String, String> s = stops.get(uid);
			if (s == null)
				stops.put(uid, s = new HashMap<String, String>());
			if ("on".equals(c.data.optString("action")))
				s.put(date, "0".equals(type) ? "2" : "3");
			else
				s.remove(date);
		}
		return null;
	}

	/** Days in a row, up to today or yesterday, with a dose. */
	private int streak(String uid) throws Exception {
		java.util.Set<String> taken = new java.util.HashSet<String>();
		for (JSONObject dose : list(doses, uid))
			taken.add(dose.getString("medDate"));
		java.util.Calendar cal = java.util.Calendar.getInstance();
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
		if (!taken.contains(f.format(cal.getTime())))
			cal.add(java.util.Calendar.DATE, -1);
		int n = 0;
		while (taken.contains(f.format(cal.getTime()))) {
			n++;
			cal.add(java.util.Calendar.DATE, -1);
		}
		return n;
	}

	private int cumulative(String uid) throws Exception {
		java.util.Set<String> taken = new java.util.HashSet<String>();
		for (JSONObject dose : list(doses, uid))
			taken.add(dose.getString("medDate"));
		return taken.size();
	}

	/**
	 * The caller's own row first (the app reads it as "my place"), then all users ordered by their
	 * streak; number is the place, with praise counts.
	 */
	private Object ranking(AppServer.Call c) throws Exception {
		String me = uid(c);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject u : server.users.values()) {
			String uid = u.getString("uid");
			List<String> p = list(praises, uid);
			rows.add(new JSONObject().put("userId", uid).put("days", streak(uid))
					.put("name", u.optString("nickName", u.getString("account"))).put("img", u.optString("avatar"))
					.put("tip", u.optString("motto")).put("praise", p.size()).put("hasPraised", p.contains(me) ? 1 : 0));
		}
		rows.sort((a, b) -> b.optInt("days") - a.optInt("days"));
		JSONArray out = new JSONArray();
		for (int i = 0; i < rows.size(); i++) {
			JSONObject row = rows.get(i);
			row.put("number", i > 0 && row.optInt("days") == rows.get(i - 1).optInt("days")
					? rows.get(i - 1).getInt("number") : i + 1);
			if (me.equals(row.getString("userId")))
				out.put(new JSONObject(row.toString()));
		}
		for (JSONObject row : rows)
			out.put(row);
		return out;
	}

	/** action 1 praises, 0 takes the praise back. */
	private Object praise(AppServer.Call c) throws Exception {
		String me = uid(c);
		List<String> p = list(praises, c.data.optString("userId"));
		synchronized (p) {
			if ("1".equals(c.data.optString("action"))) {
				if (!p.contains(me)) {
					p.add(me);
					JSONObject u = AccountCalls.me(c);
					server.share.post(c.data.optString("userId"), "点赞", u.optString("nickName", u.getString("account")) + " 为你的坚持点了赞");
				}
			} else {
				p.remove(me);
			}
		}
		return null;
	}

	private Object continueInfo(AppServer.Call c) throws Exception {
		uid(c);
		String uid = c.data.optString("userId");
		int streak = streak(uid), rank = 1;
		for (JSONObject u : server.users.values())
			if (streak(u.getString("uid")) > streak)
				rank++;
		return new JSONObject().put("continuousDays", streak).put("cumulativeDays", cumulative(uid)).put("number", rank);
	}

	private JSONArray visitsOf(AppServer.Call c) throws Exception {
		JSONArray v = visits.get(AccountCalls.me(c).getString("account"));
		return v == null ? new JSONArray() : v;
	}

	private Object medicalList(AppServer.Call c) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray v = visitsOf(c);
		for (int i = 0; i < v.length(); i++) {
			JSONObject o = v.getJSONObject(i);
			out.put(new JSONObject().put("visitId", o.getString("visitId")).put("visitTime", o.optString("visitTime"))
					.put("diagnosis", o.optString("diagnosis")).put("docName", o.optString("docName"))
					.put("docAvatar", o.optString("docAvatar")));
		}
		return out;
	}

	private Object medicalDetail(AppServer.Call c) throws Exception {
		JSONArray v = visitsOf(c);
		for (int i = 0; i < v.length(); i++)
			if (v.getJSONObject(i).getString("visitId").equals(c.data.optString("visitId")))
				return v.getJSONObject(i);
		throw new AppServer.Refusal("3001", "就诊记录不存在");
	}

	private Object examination(AppServer.Call c) throws Exception {
		String uid = uid(c);
		if (c.data.optString("content").trim().isEmpty() && c.data.optJSONArray("images") == null)
			throw new AppServer.Refusal("1104", "报告为空");
		list(examinations, uid).add(new JSONObject(c.data.toString()).put("time", AccountCalls.now()));
		return null;
	}
}
