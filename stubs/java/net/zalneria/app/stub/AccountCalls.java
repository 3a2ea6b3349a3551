/*
 * Stand-in for the app server's account calls (part of AppServer): verification codes, register,
 * reset and change password, profile, code lists (the areas from stubs/app-areas.json), file upload
 * and the score list. Uploaded files are kept in memory and served back under /upload/.
 */
package net.zalneria.app.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AccountCalls {

	private final AppServer server;
	private final SecureRandom random = new SecureRandom();
	/** The last verification code sent to each mobile number ("the SMS"), by number. */
	public final Map<String, String> captchas = new HashMap<String, String>();
	/** Uploaded files by name. */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	/** Code tables (codeType -> code -> name): 32 nations, 33 occupations, 02 areas and streets. */
	private final Map<String, Map<String, String>> codeTables = new HashMap<String, Map<String, String>>();
	/** Code type 01: the areas under each area code ("" for the provinces), three levels down to the counties. */
	private final JSONObject areas;

	AccountCalls(AppServer server) throws Exception {
		this.server = server;
		areas = new JSONObject(new String(Files.readAllBytes(new File("stubs/app-areas.json").toPath()), StandardCharsets.UTF_8));
		table("32", "01", "汉族", "02", "蒙古族", "03", "回族", "04", "藏族", "05", "维吾尔族");
		table("33", "01", "学生", "02", "工人", "03", "农民", "04", "教师", "05", "医务人员");
		table("02", "01", "中关村街道", "02", "学院路街道", "03", "海淀街道");
		server.register("100103", this::sendCaptcha);
		server.register("300101", this::register);
		server.register("100503", this::inviteCode);
		server.register("100101", this::resetPassword);
		server.register("100102", this::changePassword);
		server.register("300521", c -> AppServer.profile(me(c)));
		server.register("100201", this::changeUserInfo);
		server.register("300562", this::improveUserInfo);
		server.register("100501", this::codeList);
		server.register("100401", this::upload);
		server.register("100903", this::scoreList);
		server.context("/", this::serveFile);
	}

	private void table(String type, String... pairs) {
		Map<String, String> t = new LinkedHashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			t.put(pairs[i], pairs[i + 1]);
		codeTables.put(type, t);
	}

	/** The caller's account, or a refusal telling the app to log in again. */
	static JSONObject me(AppServer.Call c) throws AppServer.Refusal {
		if (c.user == null)
			throw new AppServer.Refusal("3101", "登录已过期，请重新登录");
		return c.user;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private Object sendCaptcha(AppServer.Call c) throws Exception {
		String mobile = c.data.optString("mobile");
		String type = c.data.optString("type");
		boolean known = server.users.containsKey(mobile);
		if ("01".equals(type) && known)
			throw new AppServer.Refusal("1003", "该手机号已注册");
		if ("10".equals(type) && !known)
			throw new AppServer.Refusal("1004", "该手机号未注册");
		synchronized (captchas) {
			captchas.put(mobile, String.format("%06d", random.nextInt(1000000)));
		}
		return null;
	}

	/** Checks and uses up the code sent to the number. */
	private void checkCaptcha(String mobile, String captcha) throws AppServer.Refusal {
		synchronized (captchas) {
			String sent = captchas.get(mobile);
			if (sent == null || !sent.equals(captcha))
				throw new AppServer.Refusal("1002", "验证码错误");
			captchas.remove(mobile);
		}
	}

	private Object register(AppServer.Call c) throws Exception {
		String mobile = c.data.optString("accountNo");
		checkCaptcha(mobile, c.data.optString("captcha"));
		if (server.users.containsKey(mobile))
			throw new AppServer.Refusal("1003", "该手机号已注册");
		JSONObject profile = new JSONObject();
		String invite = c.data.optString("inviteCode");
		if (invite.length() > 0) {
			JSONObject inviter = null;
			for (JSONObject u : server.users.values())
				if (invite.equals(u.optString("inviteCode")))
					inviter = u;
			if (inviter == null)
				throw new AppServer.Refusal("1005", "邀请码无效");
			profile.put("invitedBy", inviter.getString("uid"));
		}
		JSONObject u = server.addUserHashed(mobile, c.data.optString("password"), profile);
		u.put("inviteCode", "T" + u.getString("uid"));
		return null;
	}

	/** The invite code of the session's user; none before login. */
	private Object inviteCode(AppServer.Call c) throws Exception {
		JSONObject data = new JSONObject();
		if (c.user != null)
			data.put("inviteCode", c.user.optString("inviteCode"));
		return data;
	}

	private Object resetPassword(AppServer.Call c) throws Exception {
		String mobile = c.data.optString("mobile");
		JSONObject u = server.users.get(mobile);
		if (u == null)
			throw new AppServer.Refusal("1004", "该手机号未注册");
		checkCaptcha(mobile, c.data.optString("captcha"));
		u.put("password", c.data.optString("newPwd"));
		return null;
	}

	private Object changePassword(AppServer.Call c) throws Exception {
		JSONObject u = me(c);
		if (!u.getString("password").equalsIgnoreCase(c.data.optString("oriPwd")))
			throw new AppServer.Refusal("1006", "原密码错误");
		u.put("password", c.data.optString("newPwd"));
		return null;
	}

	/** Profile field of each change type the app sends. */
	private static final Map<String, String> FIELDS = new HashMap<String, String>();
	static {
		String[] pairs = { "01", "avatar", "02", "realName", "03", "gender", "04", "birthDate", "05", "email",
				"06", "nickName", "07", "address", "08", "post", "09", "nation", "010", "areaName", "012", "street",
				"013", "feedBgImgUrl", "25", "occupation", "26", "department", "27", "role" };
		for (int i = 0; i < pairs.length; i += 2)
			FIELDS.put(pairs[i], pairs[i + 1]);
	}

	private Object changeUserInfo(AppServer.Call c) throws Exception {
		JSONObject u = me(c);
		String field = FIELDS.get(c.data.optString("type"));
		if (field == null)
			throw new AppServer.Refusal("1007", "该项不能修改");
		String value = c.data.optString("value");
		// the area comes as the picked county's code; the profile names it from its province down
		if ("010".equals(c.data.optString("type"))) {
			u.put("areaCode", value);
			value = areaName(value);
		}
		u.put(field, value);
		return null;
	}

	/** The names of the area and of the areas above it, the province first. */
	private String areaName(String code) throws Exception {
		for (java.util.Iterator<String> it = areas.keys(); it.hasNext();) {
			String parent = it.next();
			JSONArray list = areas.getJSONArray(parent);
			for (int i = 0; i < list.length(); i++)
				if (list.getJSONObject(i).getString("codeCode").equals(code))
					return (parent.isEmpty() ? "" : areaName(parent)) + list.getJSONObject(i).getString("codeName");
		}
		throw new AppServer.Refusal("1009", "地区不存在");
	}

	private Object improveUserInfo(AppServer.Call c) throws Exception {
		JSONObject u = me(c);
		u.put("gender", c.data.optString("gender"));
		u.put("birthDate", c.data.optString("birthday"));
		u.put("role", c.data.optString("role"));
		return null;
	}

	private Object codeList(AppServer.Call c) throws Exception {
		// areas: the provinces, or the areas under the code sent
		if ("01".equals(c.data.optString("codeType"))) {
			JSONArray parent = c.data.optJSONArray("queryParams");
			JSONArray list = areas.optJSONArray(parent == null ? "" : parent.optString(0));
			return list == null ? new JSONArray() : list;
		}
		Map<String, String> t = codeTables.get(c.data.optString("codeType"));
		JSONArray out = new JSONArray();
		if (t != null)
			for (Map.Entry<String, String> e : t.entrySet())
				out.put(new JSONObject().put("codeCode", e.getKey()).put("codeName", e.getValue()));
		return out;
	}

	/** Multipart upload: the file part "portrait" is kept and its path returned (type 01 becomes the avatar). */
	private Object upload(AppServer.Call c) throws Exception {
		me(c);
		String text = new String(c.body, StandardCharsets.ISO_8859_1);
		int name = text.indexOf("name=\"portrait\"");
		if (name < 0)
			throw new AppServer.Refusal("1008", "没有文件");
		int start = text.indexOf("\r\n\r\n", name) + 4;
		int end = text.indexOf("\r\n--", start);
		byte[] file = new byte[end - start];
		System.arraycopy(c.body, start, file, 0, file.length);
		String path;
		synchronized (files) {
			path = "upload/" + c.data.optString("type") + "_" + (files.size() + 1) + "." + c.data.optString("extName");
			files.put(path, file);
		}
		// type 01 is the user's portrait
		if ("01".equals(c.data.optString("type")))
			c.user.put("avatar", path);
		return new JSONObject().put("url", path);
	}

	private void serveFile(HttpExchange ex) {
		try {
			// the app may ask for "//qr/..." (host with a slash, then "/"), which is no authority here
			String path = ex.getRequestURI().toString().replaceFirst("[?#].*$", "").replaceFirst("^/+", "");
			byte[] file;
			synchronized (files) {
				file = files.get(path);
			}
			if (file == null && path.matches("qr/\\d+\\.png"))
				file = qrPng(userQrText(path.substring(3, path.length() - 4)));
			if (file == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, file.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(file);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** What a user's QR code says: the user's page. */
	public static String userQrText(String uid) {
		return "https://ws.health-app.example/pub/user/" + uid;
	}

	/** A QR code of the text as a PNG, made with zxing. */
	static byte[] qrPng(String text) throws Exception {
		com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
				.encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(),
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The user's credit records (newest first), paged by creId. */
	private Object scoreList(AppServer.Call c) throws Exception {
		JSONObject u = me(c);
		return page(u.optJSONArray("scores"), "creId", c.data);
	}

	/**
	 * One page of a list held newest first: ids below minId (an older page) or above maxId (newer
	 * items), at most pageSize.
	 */
	static JSONArray page(JSONArray all, String idKey, JSONObject data) throws Exception {
		JSONArray out = new JSONArray();
		if (all == null)
			return out;
		long minId = data.optLong("minId", 0), maxId = data.optLong("maxId", 0);
		int size = data.optInt("pageSize", 20);
		for (int i = 0; i < all.length() && out.length() < size; i++) {
			JSONObject o = all.getJSONObject(i);
			long id = o.getLong(idKey);
			if ((minId > 0 && id >= minId) || (maxId > 0 && id <= maxId))
				continue;
			out.put(o);
		}
		return out;
	}
}
