// Stand-in for WeChat's servers (sign-in and billing): HTTPS on 127.0.0.1:443 with the build's
// key, which surefire's hosts file and trust store settings make api.weixin.qq.com and
// api.mch.weixin.qq.com. OAuth answers JSON made from the request and remembers the tokens it
// gave; unifiedorder checks the sign with the merchant key it was started with and refuses an
// order number it has seen before.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class WeixinServer {

	private static HttpsServer server;
	private static volatile String merchantKey;
	private static final Map<String, String> openidByToken = new ConcurrentHashMap<>();
	private static final Set<String> orders = ConcurrentHashMap.newKeySet();

	public static synchronized void start(String key) throws Exception {
		merchantKey = key;
		if (server != null) {
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", WeixinServer::handle);
		server.start();
	}

	/** The upper-case MD5 that WeChat signs with. */
	public static String md5(String text) throws GeneralSecurityException {
		return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], UTF_8));
		}
		String answer;
		try {
			switch (exchange.getRequestURI().getPath()) {
				case "/sns/oauth2/access_token":
					answer = accessToken(query);
					break;
				case "/sns/oauth2/refresh_token":
					answer = refreshToken(query);
					break;
				case "/sns/userinfo":
					answer = userInfo(query);
					break;
				case "/pay/unifiedorder":
					answer = unifiedOrder(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
					break;
				default:
					exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
					exchange.close();
					return;
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		byte[] body = answer.getBytes(UTF_8);
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String accessToken(Map<String, String> query) {
		String missing = missing(query, "appid", "secret", "code", "grant_type");
		return missing != null ? missing : tokens("openid-" + query.get("code"), "refresh-" + query.get("code"));
	}

	private static String refreshToken(Map<String, String> query) {
		String missing = missing(query, "appid", "grant_type", "refresh_token");
		if (missing != null) {
			return missing;
		}
		String refreshToken = query.get("refresh_token");
		String openid = refreshToken.startsWith("refresh-") ? openidByToken.get(refreshToken) : null;
		return openid == null ? error(40030, "invalid refresh_token") : tokens(openid, refreshToken);
	}

	private static String tokens(String openid, String refreshToken) {
		String accessToken = "access-" + refreshToken + "-" + System.nanoTime();
		openidByToken.put(accessToken, openid);
		openidByToken.put(refreshToken, openid);
		return new JSONObject(Map.of("access_token", accessToken, "expires_in", 7200,
				"refresh_token", refreshToken, "openid", openid, "scope", "snsapi_userinfo")).toString();
	}

	private static String userInfo(Map<String, String> query) {
		String missing = missing(query, "access_token", "openid");
		if (missing != null) {
			return missing;
		}
		String openid = query.get("openid");
		if (!openid.equals(openidByToken.get(query.get("access_token")))) {
			return error(40014, "invalid access_token");
		}
		// Only openid, nickname and unionid are returned here, while WeChat's userinfo also
		// carries sex, province, city, country, headimgurl and privilege.
		return new JSONObject(Map.of("openid", openid, "nickname", "nick-" + openid, "unionid", "union-" + openid))
				.toString();
	}

	private static String missing(Map<String, String> query, String... names) {
		for (String name : names) {
			if (!query.containsKey(name)) {
				// Every missing parameter gives 41001 here, while WeChat gives each its own code,
				// such as 41002 for appid.
				return error(41001, name + " missing");
			}
		}
		return null;
	}

	private static String error(int code, String message) {
		return new JSONObject(Map.of("errcode", code, "errmsg", message)).toString();
	}

	private static String unifiedOrder(String xml) throws GeneralSecurityException {
		Map<String, String> fields = new HashMap<>();
		StringBuilder signed = new StringBuilder();
		Matcher field = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(xml);
		while (field.find()) {
			String value = field.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
			fields.put(field.group(1), value);
			if (!field.group(1).equals("sign")) {
				// Fields are signed in the order the XML lists them, empty ones included, while
				// WeChat sorts names in ASCII order and leaves empty values out, so a request with
				// unsorted fields fails only here.
				signed.append(field.group(1)).append('=').append(value).append('&');
			}
		}
		// Only MD5 signs are checked here, while WeChat also accepts sign_type HMAC-SHA256.
		if (!md5(signed + "key=" + merchantKey).equals(fields.get("sign"))) {
			return xml("return_code", "FAIL", "return_msg", "签名错误");
		}
		if (!orders.add(fields.get("out_trade_no"))) {
			return xml("return_code", "SUCCESS", "result_code", "FAIL", "err_code", "OUT_TRADE_NO_USED",
					"err_code_des", "商户订单号重复");
		}
		// The success answer has no nonce_str and no sign, both of which WeChat's answer includes.
		return xml("return_code", "SUCCESS", "return_msg", "OK", "appid", fields.get("appid"),
				"mch_id", fields.get("mch_id"), "result_code", "SUCCESS", "trade_type", "APP",
				"prepay_id", "prepay-" + fields.get("out_trade_no"));
	}

	private static String xml(String... namesAndValues) {
		StringBuilder xml = new StringBuilder("<xml>");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			String value = namesAndValues[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			xml.append('<').append(namesAndValues[i]).append('>').append(value)
					.append("</").append(namesAndValues[i]).append('>');
		}
		return xml.append("</xml>").toString();
	}
}
