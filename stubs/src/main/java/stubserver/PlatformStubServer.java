// Stand-in for the game platform's server (not the real service): accounts, phone verify codes,
// captchas, app versions, balances and exchange, and the pay page, all in memory. It answers by
// path only, so runs and tests point the JVM's http.proxyHost/http.proxyPort at it.
package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;

import javax.imageio.ImageIO;

import com.google.gson.*;
import com.sun.net.httpserver.*;

public class PlatformStubServer {

	public static final String CAPTCHA_URL = "http://gamesdk.platform.example/gamesdk/captcha?id=";

	/** Thrown by an action to answer an error code. */
	private static class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;
		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private static class User {
		String id, name, password, phone = "";
		int channel; // 0 own account, 3 Weibo
		boolean needsCaptcha, mayChangePhone;
		BigDecimal balance = BigDecimal.ZERO;
	}

	private static class Code { // the last verify code issued for a phone
		String code, userId;
		long time;
	}

	private static class App {
		int ratio, versionCode;
		String gameBiName, versionName = "", downloadUrl = "";
		long size;
		boolean forced;
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> usersById = new LinkedHashMap<String, User>();
	private final Map<String, User> usersByName = new HashMap<String, User>();
	private final Map<String, String> sessions = new HashMap<String, String>(); // session id -> user id
	private final Map<String, Code> phoneCodes = new HashMap<String, Code>();
	private final Map<String, String> captchas = new HashMap<String, String>(); // captcha id -> code
	private final Map<String, App> apps = new HashMap<String, App>();
	private long nextUserId = 100001;
	private HttpServer server;

	/** port 0 takes a free port. All threads are daemons. */
	public static PlatformStubServer start(int port) throws IOException {
		PlatformStubServer stub = new PlatformStubServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gamesdk/", stub::serve);
		server.createContext("/wap/", stub::serve);
		// No executor: requests are served one at a time on the server's dispatcher thread, which
		// inherits the daemon flag of the thread that starts it.
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IOException("interrupted while starting", e);
		}
		stub.server = server;
		return stub;
	}

	public static void main(String[] args) throws Exception {
		PlatformStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(stub.port());
		System.out.flush();
		Thread.sleep(Long.MAX_VALUE);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	// ---- Java API for tests ----

	/** Returns the new user's id. */
	public synchronized String addUser(String name, String password) {
		if (usersByName.containsKey(name))
			throw new IllegalArgumentException("user name taken: " + name);
		return newUser(name, password, 0).id;
	}

	public synchronized void addApp(String appId, int ratio, String gameBiName) {
		App app = apps.containsKey(appId) ? apps.get(appId) : new App();
		apps.put(appId, app);
		app.ratio = ratio;
		app.gameBiName = gameBiName;
	}

	public synchronized void setNewestVersion(String appId, int versionCode, String versionName, long size,
			String downloadUrl, boolean forced) {
		App app = apps.get(appId);
		if (app == null)
			throw new IllegalArgumentException("unknown app (addApp first): " + appId);
		app.versionCode = versionCode;
		app.versionName = versionName;
		app.size = size;
		app.downloadUrl = downloadUrl;
		app.forced = forced;
	}

	public synchronized void credit(String userId, String kubi) {
		User u = knownUser(userId);
		u.balance = u.balance.add(new BigDecimal(kubi));
	}

	public synchronized String balance(String userId) {
		return text(knownUser(userId).balance);
	}

	/** "" when the user has no bound phone. */
	public synchronized String bindPhoneOf(String userId) {
		return knownUser(userId).phone;
	}

	public synchronized void expireSessions(String userId) {
		sessions.values().removeAll(Collections.singleton(userId));
	}

	/** null when no such captcha is pending. */
	public synchronized String captchaCode(String captchaId) {
		return captchas.get(captchaId);
	}

	/** The code sent to the phone by SMS; null when none is pending. */
	public synchronized String lastVerifyCode(String phone) {
		Code c = phoneCodes.get(phone);
		return c == null ? null : c.code;
	}

	private User knownUser(String userId) {
		User u = usersById.get(userId);
		if (u == null)
			throw new IllegalArgumentException("unknown user: " + userId);
		return u;
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		try {
			if (ex.getRequestURI().getPath().startsWith("/wap/"))
				handleWap(ex);
			else
				handleGameSdk(ex);
		} finally {
			ex.close();
		}
	}

	private void handleGameSdk(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String action = path.substring(path.lastIndexOf('/') + 1);
		if (action.equals("captcha")) {
			String code = captchaCode(query(ex).get("id"));
			if (code != null)
				send(ex, 200, "image/png", captchaPng(code));
			else
				sendText(ex, 404, "unknown captcha");
			return;
		}
		JsonObject req;
		try {
			req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject();
		} catch (RuntimeException e) {
			sendText(ex, 400, "body is not a JSON object");
			return;
		}
		JsonObject res;
		try {
			res = answer(action, req);
			if (res == null) {
				sendText(ex, 404, "unknown action " + action);
				return;
			}
			res.addProperty("errorcode", 0);
			res.addProperty("errormsg", "");
		} catch (Fail f) {
			res = json("errorcode", f.code, "errormsg", f.getMessage());
		}
		send(ex, 200, "application/json; charset=utf-8", res.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The pay page: echoes the order and says it is unpaid. */
	private void handleWap(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Pay</title></head><body>\n"
				+ "<p>amount: <span id=\"amount\">" + esc(q.get("amount")) + "</span></p>\n"
				+ "<p>orderid: <span id=\"orderid\">" + esc(q.get("orderid")) + "</span></p>\n"
				+ "<p>paydesc: <span id=\"paydesc\">" + esc(q.get("paydesc")) + "</span></p>\n"
				+ "<p>status: <span id=\"status\">unpaid</span></p>\n</body></html>\n";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendText(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			String value = kv.length > 1 ? kv[1] : "";
			try {
				map.put(kv[0], URLDecoder.decode(value, "UTF-8"));
			} catch (IllegalArgumentException | IOException e) {
				map.put(kv[0], value); // left as sent
			}
		}
		return map;
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] captchaPng(String code) throws IOException {
		BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 100, 40);
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
		g.drawString(code, 14, 29);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- actions ----

	/** The answer's own fields (the caller adds errorcode and errormsg), null for an unknown action. */
	private synchronized JsonObject answer(String action, JsonObject req) throws Fail {
		User u;
		String phone = str(req, "phone");
		switch (action) {
		case "login":
			u = byName(str(req, "username"));
			checkPassword(u, str(req, "password"));
			return loginFields(u, newSession(u));
		case "sessionLogin":
			return loginFields(session(req), str(req, "sessionid"));
		case "thirdLogin":
			String name = "wb_" + str(req, "thirduid");
			if (str(req, "thirdtoken").isEmpty() || name.equals("wb_"))
				throw new Fail(1003, "third party token is empty");
			u = usersByName.containsKey(name) ? usersByName.get(name) : newUser(name, random(16, 16), 3);
			return loginFields(u, newSession(u));
		case "register":
			name = str(req, "username");
			if (usersByName.containsKey(name)) {
				StringBuilder free = new StringBuilder();
				for (int i = 1, found = 0; found < 2; i++) {
					if (!usersByName.containsKey(name + i))
						free.append(found++ == 0 ? "" : ",").append(name).append(i);
				}
				throw new Fail(1010, free.toString());
			}
			u = newUser(name, str(req, "password"), 0);
			return loginFields(u, newSession(u));
		case "findPwd":
			u = byName(str(req, "username"));
			return json("result", u.phone.isEmpty() ? 2 : 1, "phone", u.phone);
		case "bindVerifyCode":
			u = session(req);
			checkPhoneFree(u, phone);
			return issueCode(u, phone);
		case "modifyVerifyCode":
			u = session(req);
			if (u.phone.isEmpty() || !u.phone.equals(phone))
				throw new Fail(1031, "phone is not the bound phone");
			return issueCode(u, phone);
		case "bindPhone":
			u = session(req);
			checkPhoneFree(u, phone);
			useCode(u, phone, req);
			u.phone = phone;
			return new JsonObject();
		case "verifyPrePhone":
			u = session(req);
			useCode(u, u.phone, req);
			u.mayChangePhone = true;
			return new JsonObject();
		case "modifyBindPhone":
			u = session(req);
			if (!u.mayChangePhone)
				throw new Fail(1013, "the bound phone was not verified first");
			checkPhoneFree(u, phone);
			useCode(u, phone, req);
			u.phone = phone;
			u.mayChangePhone = false;
			return new JsonObject();
		case "modifyPwd":
			u = session(req);
			if (!u.password.equals(str(req, "oldpassword")))
				throw new Fail(1003, "wrong old password");
			u.password = str(req, "newpassword");
			return new JsonObject();
		case "baiduLogin":
			return baiduLogin(req);
		case "checkVersion":
			App app = app(req);
			int current;
			try {
				current = req.get("versioncode").getAsInt();
			} catch (RuntimeException e) {
				current = 0;
			}
			if (app.versionCode <= current)
				return json("hasnew", 0, "versionname", "", "versioncode", current, "size", "0", "downloadurl", "",
						"forceupdate", 0, "desc", "");
			return json("hasnew", 1, "versionname", app.versionName, "versioncode", app.versionCode, "size",
					String.valueOf(app.size), "downloadurl", app.downloadUrl, "forceupdate", app.forced ? 1 : 0,
					"desc", "New version " + app.versionName);
		case "queryBalance":
			u = session(req);
			app = app(req);
			return json("remainkubi", text(u.balance), "ratio", String.valueOf(app.ratio), "gamebiname", app.gameBiName);
		case "kubiToGameMoney":
			u = session(req);
			BigDecimal money;
			try {
				money = new BigDecimal(str(req, "money").trim());
			} catch (NumberFormatException e) {
				throw new Fail(1005, "bad amount");
			}
			if (money.signum() <= 0 || money.compareTo(u.balance) > 0)
				throw new Fail(1005, "amount is not within the balance");
			u.balance = u.balance.subtract(money);
			return json("remainkubi", text(u.balance));
		default:
			return null;
		}
	}

	/** After a wrong password the name needs a captcha (token2 = captcha id) until a login succeeds. */
	private JsonObject baiduLogin(JsonObject req) throws Fail {
		User u = byName(str(req, "username"));
		if (u.needsCaptcha) {
			String expected = captchas.remove(str(req, "token2"));
			if (expected == null || !expected.equals(str(req, "verifycode").trim())) {
				String id = random(16, 16);
				captchas.put(id, random(4, 10));
				return json("verifycodeurl", CAPTCHA_URL + id, "errorstr", "请输入验证码", "token2", id, "token3",
						random(16, 16), "sign", random(16, 16));
			}
		}
		checkPassword(u, str(req, "password"));
		u.needsCaptcha = false;
		JsonObject res = loginFields(u, newSession(u));
		res.addProperty("verifycodeurl", "");
		return res;
	}

	private User newUser(String name, String password, int channel) {
		User u = new User();
		u.id = String.valueOf(nextUserId++);
		u.name = name;
		u.password = password;
		u.channel = channel;
		usersById.put(u.id, u);
		usersByName.put(name, u);
		return u;
	}

	private User byName(String name) throws Fail {
		User u = usersByName.get(name);
		if (u == null)
			throw new Fail(1011, "unknown user name");
		return u;
	}

	/** A wrong password (login or baiduLogin) makes the name's later baiduLogins need a captcha. */
	private void checkPassword(User u, String password) throws Fail {
		if (!u.password.equals(password)) {
			u.needsCaptcha = true;
			throw new Fail(1003, "wrong password");
		}
	}

	private String newSession(User u) {
		String id = random(32, 16);
		sessions.put(id, u.id);
		return id;
	}

	private User session(JsonObject req) throws Fail {
		String userId = str(req, "userid");
		if (userId.isEmpty() || !userId.equals(sessions.get(str(req, "sessionid"))))
			throw new Fail(1004, "session is not valid");
		return usersById.get(userId);
	}

	private App app(JsonObject req) throws Fail {
		App app = apps.get(str(req, "appid"));
		if (app == null)
			throw new Fail(1012, "unknown app");
		return app;
	}

	private void checkPhoneFree(User u, String phone) throws Fail {
		for (User other : usersById.values()) {
			if (other != u && !phone.isEmpty() && other.phone.equals(phone))
				throw new Fail(1012, "phone is bound to another account");
		}
	}

	private JsonObject issueCode(User u, String phone) {
		Code c = new Code();
		c.code = random(6, 10);
		c.time = System.currentTimeMillis();
		c.userId = u.id;
		phoneCodes.put(phone, c);
		return json("accepttime", String.valueOf(c.time), "phone", phone); // the code goes to the phone alone
	}

	/** The code, time and user must be the ones issued for the phone; a used code is gone. */
	private void useCode(User u, String phone, JsonObject req) throws Fail {
		Code c = phoneCodes.get(phone);
		if (phone.isEmpty() || c == null || !c.userId.equals(u.id) || !c.code.equals(str(req, "verifycode"))
				|| !String.valueOf(c.time).equals(str(req, "accepttime")))
			throw new Fail(1013, "verify code is not valid");
		phoneCodes.remove(phone);
	}

	private JsonObject loginFields(User u, String sessionId) {
		return json("userid", u.id, "username", u.name, "nickname", u.name, "sessionid", sessionId, "bindphone",
				u.phone, "accepttime", String.valueOf(System.currentTimeMillis()));
	}

	/** A JSON object of key, value pairs (values are numbers or text). */
	private static JsonObject json(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Number)
				o.addProperty((String) pairs[i], (Number) pairs[i + 1]);
			else
				o.addProperty((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return o;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static String text(BigDecimal value) {
		return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
	}

	private String random(int length, int radix) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++)
			b.append(Character.forDigit(random.nextInt(radix), radix));
		return b.toString();
	}
}
