// Stand-in for the app's servers (www.liuyao-app.example, www.app-host.example, pay.example) and
// WeChat's sign-in API (api.weixin.qq.com), none of which these machines can reach.
package cn.net.dorvevan.liuyao;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link #start()} serves those hosts on this machine's loopback address and points the app's https
 * requests for them there, through a URL handler set once a JVM that reads the setting
 * {@code liuyao.stubs.server} on each request; {@link #stop()} clears the setting, and those hosts
 * then fail as they do offline. Every other https host always fails as offline.
 */
public final class AppServers {
	private static final String SETTING = "liuyao.stubs.server";
	private static final List<String> HOSTS = Arrays.asList("www.liuyao-app.example", "www.app-host.example", "pay.example", "api.weixin.qq.com");
	private static final String MERCHANT = "1000000001";

	/** What it was sent, a line a request: the method, the host with the path and query, then the body if any. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, JSONObject> users = new HashMap<>(); // access_token -> the user it was issued for
	private static final Map<String, String> userids = new HashMap<>(); // unionid -> userid
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		stop();
		received.clear();
		users.clear();
		userids.clear();
		try {
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Router() : null);
		} catch (Error alreadySet) {
			// set by an earlier start: it reads the setting, so it serves this server too
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", AppServers::answer);
		server.start();
		System.setProperty(SETTING, server.getAddress().getHostString() + ":" + server.getAddress().getPort());
	}

	public static synchronized void stop() {
		System.clearProperty(SETTING);
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static class Router extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			String address = System.getProperty(SETTING);
			if (address == null || !HOSTS.contains(url.getHost())) {
				throw new UnknownHostException(url.getHost());
			}
			return new URL("http://" + address + "/" + url.getHost() + url.getFile()).openConnection();
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().toString().substring(1) + (body.isEmpty() ? "" : " " + body));
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String reply;
		int status = 200;
		try {
			switch (exchange.getRequestURI().getPath()) {
				case "/api.weixin.qq.com/sns/oauth2/access_token":
					reply = accessToken(query.getOrDefault("code", ""));
					break;
				case "/api.weixin.qq.com/sns/userinfo":
					JSONObject user = users.get(query.get("access_token"));
					reply = user != null && user.getString("openid").equals(query.get("openid")) ? user.toString() : error(40001, "invalid credential");
					break;
				case "/www.app-host.example/appLogin.php":
					reply = login(form(body).get("WXUser"));
					break;
				case "/pay.example/app/getTrade.php":
					reply = order(query.getOrDefault("trade_no", ""));
					break;
				case "/www.liuyao-app.example/appLogin.php": // 签到：记在received里
				case "/www.app-host.example/app/post.php":
					reply = "ok";
					break;
				default:
					reply = "not found";
					status = 404;
			}
		} catch (JSONException e) {
			reply = e.toString();
			status = 500;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A code names its user: the user's ids are made from it, and a fresh token is issued for them. */
	private static String accessToken(String code) throws JSONException {
		if (code.isEmpty()) {
			return error(40029, "invalid code");
		}
		// Tokens never expire here and any non-empty code may be traded again; WeChat takes each
		// code once and limits a token to two hours.
		String token = UUID.randomUUID().toString().replace("-", "");
		JSONObject user = new JSONObject().put("openid", "o_" + code).put("unionid", "u_" + code).put("nickname", "用户" + code);
		users.put(token, user);
		return new JSONObject().put("access_token", token).put("expires_in", 7200).put("openid", user.getString("openid"))
				.put("unionid", user.getString("unionid")).put("scope", "snsapi_userinfo").toString();
	}

	/** The same userid for the same unionid, a fresh userkey each time. */
	private static String login(String wxUser) throws JSONException {
		String unionid = "";
		try {
			unionid = new JSONObject(wxUser).optString("unionid");
		} catch (JSONException | NullPointerException e) {
			// not a user: answered below
		}
		if (unionid.isEmpty()) {
			return new JSONObject().put("status", "0").put("message", "登录信息无效").toString();
		}
		if (!userids.containsKey(unionid)) {
			userids.put(unionid, String.valueOf(10001 + userids.size()));
		}
		return new JSONObject().put("userid", userids.get(unionid)).put("userkey", UUID.randomUUID().toString()).toString();
	}

	/** An order for the app's pay request, signed over its fields as WeChat pay's sign is. */
	private static String order(String tradeNo) throws JSONException {
		if (tradeNo.isEmpty()) {
			return new JSONObject().put("status", "0").put("message", "订单号为空").toString();
		}
		String nonce = UUID.randomUUID().toString().replace("-", "");
		String prepayId = "wx" + md5(tradeNo + nonce).substring(0, 28);
		String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		// Unlike WeChat pay's sign, this one leaves out the appid and the merchant key.
		String sign = md5("noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + MERCHANT + "&prepayid=" + prepayId + "&timestamp=" + timeStamp).toUpperCase();
		return new JSONObject().put("prepayId", prepayId).put("partnerId", MERCHANT).put("nonceStr", nonce)
				.put("timeStamp", timeStamp).put("sign", sign).toString();
	}

	private static String error(int code, String message) throws JSONException {
		return new JSONObject().put("errcode", code).put("errmsg", message).toString();
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
