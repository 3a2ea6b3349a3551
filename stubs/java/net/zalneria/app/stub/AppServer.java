/*
 * Stand-in for the app's API server (https://ws.health-app.example/appws/&lt;code&gt;).
 * It listens on this machine (at the address stubs/hosts gives the host name, port 443, with the
 * certificate in stubs/stubs.jks), takes the form field InputParam = base64(JSON), and answers
 * base64(JSON {runCode, runMsg, data}) as api/ApiClient reads it. It keeps its users and sessions
 * in memory; a first user can be loaded from stubs/app-users.json. Each call is served by a
 * handler registered under its six-digit code.
 */
package net.zalneria.app.stub;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {

	/** The app's server host; stubs/hosts points it at a loopback address, where this listens. */
	public static final String HOST = "ws.health-app.example";

	/** One call: the request envelope, its data, and the account of its session (or null). */
	public static class Call {
		public JSONObject request;
		public JSONObject data;
		public JSONObject user;
		/** The raw request body (a multipart upload carries its file in it). */
		public byte[] body;
	}

	/** A refusal answered with its own runCode and runMsg. */
	public static class Refusal extends Exception {
		final String code;

		public Refusal(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** Answers one call with the reply's data (a JSONObject, a JSONArray or null). */
	public interface Handler {
		Object handle(Call call) throws Exception;
	}

	private final HttpsServer server;
	private final Map<String, Handler> handlers = new HashMap<String, Handler>();
	/** Users by account. */
	public final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/** Accounts by session token. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private int nextUid = 10001;
	/** The calls of each part of the app, with their state. */
	public final AccountCalls account;
	public final RemindCalls remind;
	public final QuestionCalls question;
	public final ShareCalls share;

	public AppServer() throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/appws/", this::serve);
		register("300110", this::login);
		register("100010", this::memoAccountKey);
		register("100011", this::memoBoxEvent);
		account = new AccountCalls(this);
		remind = new RemindCalls(this);
		question = new QuestionCalls(this);
		share = new ShareCalls(this);
	}

	/** Serves another path of the host (such as uploaded files). */
	public void context(String path, com.sun.net.httpserver.HttpHandler handler) {
		server.createContext(path, handler);
	}

	static SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File("stubs/stubs.jks"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** The handler registered under a code (null if none). */
	public Handler handler(String code) {
		return handlers.get(code);
	}

	public void register(String code, Handler handler) {
		handlers.put(code, handler);
	}

	public AppServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds the users of a JSON array file (account, password and profile fields). */
	public AppServer loadUsers(File file) throws Exception {
		JSONArray list = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			addUser(u.getString("account"), u.getString("password"), u);
		}
		return this;
	}

	/** Creates a user; the password is kept as the app sends it, MD5 in hex. */
	public synchronized JSONObject addUser(String account, String password, JSONObject profile) throws Exception {
		return addUserHashed(account, md5(password), profile);
	}

	/** Creates a user from the password's MD5, as the register call sends it. */
	public synchronized JSONObject addUserHashed(String account, String passwordMd5, JSONObject profile) throws Exception {
		JSONObject u = profile == null ? new JSONObject() : new JSONObject(profile.toString());
		u.put("account", account);
		u.put("phoneNo", account);
		u.put("password", passwordMd5);
		u.put("uid", String.valueOf(nextUid++));
		u.put("qrImage", "qr/" + u.getString("uid") + ".png");
		users.put(account, u);
		return u;
	}

	public static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}

	/** The profile the app reads as its User: every field but the password. */
	public static JSONObject profile(JSONObject user) throws Exception {
		JSONObject p = new JSONObject(user.toString());
		p.remove("password");
		p.remove("memoAccountKey");
		p.remove("memoBoxEvents");
		return p;
	}

	/** The pill-box service key of the caller: made once, then the same on every call. */
	private Object memoAccountKey(Call call) throws Exception {
		JSONObject u = AccountCalls.me(call);
		synchronized (this) {
			if (!u.has("memoAccountKey"))
				u.put("memoAccountKey", UUID.randomUUID().toString().replace("-", ""));
		}
		return new JSONObject().put("memoAccountKey", u.getString("memoAccountKey"));
	}

	/** Pill-box events (alarm added, deleted, taken, skipped, delayed) kept per user in arrival order. */
	private Object memoBoxEvent(Call call) throws Exception {
		JSONObject u = AccountCalls.me(call);
		synchronized (this) {
			if (!u.has("memoBoxEvents"))
				u.put("memoBoxEvents", new JSONArray());
			u.getJSONArray("memoBoxEvents").put(call.data);
		}
		return null;
	}

	private Object login(Call call) throws Exception {
		JSONObject u = users.get(call.data.optString("accountNo"));
		if (u == null || !u.getString("password").equalsIgnoreCase(call.data.optString("password")))
			throw new Refusal("1001", "账号或密码错误");
		String token = UUID.randomUUID().toString();
		synchronized (this) {
			sessions.put(token, u.getString("account"));
		}
		JSONObject data = profile(u);
		data.put("tokenId", token);
		return data;
	}

	private void serve(HttpExchange ex) {
		try {
			String code = ex.getRequestURI().getPath().substring("/appws/".length());
			byte[] body = readAll(ex.getRequestBody());
			Call call = new Call();
			call.body = body;
			call.request = new JSONObject(inputParam(ex, body));
			call.data = call.request.optJSONObject("data");
			if (call.data == null)
				call.data = new JSONObject();
			synchronized (this) {
				String account = sessions.get(call.request.optString("tokenId"));
				call.user = account == null ? null : users.get(account);
			}
			JSONObject reply = new JSONObject();
			Handler handler = handlers.get(code);
			try {
				if (handler == null)
					throw new Refusal("9404", "未知服务 " + code);
				Object data = handler.handle(call);
				reply.put("runCode", "0");
				reply.put("runMsg", "OK");
				reply.put("data", data == null ? new JSONObject() : data);
			} catch (Refusal r) {
				reply.put("runCode", r.code);
				reply.put("runMsg", r.getMessage());
			}
			byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
			if (!isMultipart(ex))
				out = Base64.encode(out, Base64.NO_WRAP);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static boolean isMultipart(HttpExchange ex) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		return type != null && type.startsWith("multipart/");
	}

	/** InputParam from a form body (base64 JSON) or from a multipart body (plain JSON). */
	private static String inputParam(HttpExchange ex, byte[] body) throws Exception {
		String text = new String(body, StandardCharsets.UTF_8);
		if (isMultipart(ex)) {
			int name = text.indexOf("name=\"InputParam\"");
			int start = text.indexOf("\r\n\r\n", name) + 4;
			return text.substring(start, text.indexOf("\r\n--", start));
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals("InputParam")) {
				String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
			}
		}
		return "{}";
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}
}
