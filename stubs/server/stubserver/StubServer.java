// Stand-in for the shop's API server (the real one is not available): routing, form parsing, sign check, JSON replies, request log, images.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.norvavel.ule.secret.SignEnc;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the shop's API server. Listens on 127.0.0.1; every ConstData path answers a JSON
 * object {"returnCode":"0000","returnMessage":...,...} built from in-memory state and the data
 * file /stubserver/data.json. Requests are POST with an unencoded form body; the header "sign"
 * must equal SignEnc.sign(body, secret). Images are served under /img/NAME.png.
 * <p>
 * Settings (system properties): ule.server.port (default 18080), ule.app.secret (default the
 * app's com_norvavel_ule_android_lib_appsec string).
 * <p>
 * Tests: {@code StubServer s = StubServer.start(port); ... s.requests(ConstData.API_URL_addCart)
 * ... s.stop();} and {@link #setPayAccepted(boolean)} for payments.
 */
public class StubServer {

	public static final int DEFAULT_PORT = 18080;
	public static final String DEFAULT_SECRET = "ule-demo-secret";
	/** returnCode of a request whose sign header does not match */
	public static final String CODE_BAD_SIGN = "1001";
	/** returnCode of a payment while payments are not accepted */
	public static final String CODE_UNPAID = "9100";

	private static volatile boolean payAccepted;

	/**
	 * Test-only switch: when true the payment endpoints pay the order, otherwise they answer
	 * CODE_UNPAID and leave it unpaid (the default).
	 */
	public static void setPayAccepted(boolean on) {
		payAccepted = on;
	}

	static boolean payAccepted() {
		return payAccepted;
	}

	/** One endpoint: answers a JsonObject, or a String sent as is. */
	interface Api {
		Object call(Req r) throws Exception;
	}

	/** One request as received. */
	public static class Req {
		public final String method, path, query, body;
		/** query then body parameters, in order */
		public final Map<String, String> params;
		public final String appkey, userID, userToken, sign;
		/** the reply sent */
		public volatile String reply;

		Req(String method, String path, String query, String body, Map<String, String> params, String appkey,
				String userID, String userToken, String sign) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
			this.params = params;
			this.appkey = appkey;
			this.userID = userID;
			this.userToken = userToken;
			this.sign = sign;
		}

		/** parameter value, "" when absent */
		public String get(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}

		/** the user: body userID/usrId/userId, else the userID header; "" for none */
		public String user() {
			for (String k : new String[] { "userID", "usrId", "userId" }) {
				String v = get(k);
				if (!v.isEmpty() && !"null".equals(v))
					return v;
			}
			return userID == null || "null".equals(userID) ? "" : userID;
		}

		@Override
		public String toString() {
			return method + " " + path + " " + params;
		}
	}

	final int port;
	final String secret;
	final JsonObject data;
	private final HttpServer http;
	private final Map<String, Api> routes = new HashMap<String, Api>();
	private final List<Req> log = Collections.synchronizedList(new ArrayList<Req>());
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	final Catalog catalog;
	final Trade trade;
	final Pay pay;
	final Library library;

	private StubServer(int port) throws IOException {
		this.secret = System.getProperty("ule.app.secret", DEFAULT_SECRET);
		this.data = loadData();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.port = http.getAddress().getPort();
		catalog = new Catalog(this);
		trade = new Trade(this);
		pay = new Pay(this);
		library = new Library(this);
		http.createContext("/", this::handle);
	}

	/** Starts a server on port (0 = any free port). */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.http.start();
		return s;
	}

	/** Starts a server on the port of the setting ule.server.port. */
	public static StubServer start() throws IOException {
		return start(Integer.getInteger("ule.server.port", DEFAULT_PORT));
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return port;
	}

	/** http://127.0.0.1:PORT */
	public String base() {
		return "http://127.0.0.1:" + port;
	}

	/** every request received so far, oldest first */
	public List<Req> requests() {
		synchronized (log) {
			return new ArrayList<Req>(log);
		}
	}

	/** the requests to one path (a ConstData value) */
	public List<Req> requests(String path) {
		List<Req> out = new ArrayList<Req>();
		for (Req r : requests())
			if (r.path.equals(path))
				out.add(r);
		return out;
	}

	/** the last request to path, or null */
	public Req last(String path) {
		List<Req> l = requests(path);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	public void clearRequests() {
		log.clear();
	}

	/** the start-up and page-switch logs kept by upLinkLog */
	public List<Map<String, String>> linkLogs() {
		return new ArrayList<Map<String, String>>(catalog.linkLogs);
	}

	/** the SMS codes sent, by user id (the last one each) */
	public Map<String, String> smsCodes() {
		return new HashMap<String, String>(pay.codes);
	}

	/** Stand-in for the SMS gateway: the phone that sent content is mobile. */
	public void smsReceived(String content, String mobile) {
		pay.smsFrom.put(content, mobile);
	}

	/** the orders made so far, as getOrderInfo answers them */
	public List<JsonObject> orders() {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Trade.Order o : trade.orders.values())
			out.add(trade.orderInfo(o));
		return out;
	}

	void on(String path, Api api) {
		routes.put(path, api);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", image(path.substring(5)));
				return;
			}
			Api api = routes.get(path);
			if (api == null) {
				send(ex, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String query = ex.getRequestURI().getRawQuery();
			Map<String, String> params = parseForm(query == null ? "" : query);
			params.putAll(parseForm(body));
			Req r = new Req(ex.getRequestMethod(), path, query, body, params, ex.getRequestHeaders().getFirst("appkey"),
					ex.getRequestHeaders().getFirst("userID"), ex.getRequestHeaders().getFirst("userToken"),
					ex.getRequestHeaders().getFirst("sign"));
			log.add(r);
			Object reply = signOk(r) ? api.call(r) : err(CODE_BAD_SIGN, "签名错误");
			r.reply = reply.toString();
			send(ex, 200, (reply instanceof String ? "text/javascript" : "application/json") + "; charset=UTF-8",
					r.reply.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private boolean signOk(Req r) {
		try {
			return r.sign != null && r.sign.equals(SignEnc.sign(r.body, secret));
		} catch (Exception e) {
			return false;
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/**
	 * "k=v&k=v" with unencoded values: each value runs to the next '&', except a value that
	 * starts with '{' or '[', which runs to its closing bracket (raw JSON such as baseInfo).
	 */
	static Map<String, String> parseForm(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		int i = 0, n = s.length();
		while (i < n) {
			int amp = s.indexOf('&', i), eq = s.indexOf('=', i);
			if (eq < 0 || (amp >= 0 && amp < eq)) {
				int end = amp < 0 ? n : amp;
				if (end > i)
					m.put(s.substring(i, end), "");
				i = end + 1;
				continue;
			}
			int v = eq + 1, end;
			if (v < n && (s.charAt(v) == '{' || s.charAt(v) == '['))
				end = s.indexOf('&', jsonEnd(s, v));
			else
				end = s.indexOf('&', v);
			if (end < 0)
				end = n;
			m.put(s.substring(i, eq), s.substring(v, end));
			i = end + 1;
		}
		return m;
	}

	/** index just after the bracket that closes the one at start (n if none) */
	private static int jsonEnd(String s, int start) {
		int depth = 0;
		boolean str = false;
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			if (str) {
				if (c == '\\')
					i++;
				else if (c == '"')
					str = false;
			} else if (c == '"')
				str = true;
			else if (c == '{' || c == '[')
				depth++;
			else if ((c == '}' || c == ']') && --depth == 0)
				return i + 1;
		}
		return s.length();
	}

	/** a plain one-colour PNG, the colour taken from the name */
	private synchronized byte[] image(String name) throws IOException {
		byte[] b = images.get(name);
		if (b == null) {
			BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((name.replaceAll("_[a-z]+\\.", ".").hashCode() & 0xff) / 255f, 0.45f, 0.9f);
			for (int y = 0; y < 120; y++)
				for (int x = 0; x < 120; x++)
					img.setRGB(x, y, rgb);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bos);
			b = bos.toByteArray();
			images.put(name, b);
		}
		return b;
	}

	/** image URL for a name of the data file */
	String img(String name) {
		return base() + "/img/" + name + ".png";
	}

	private static JsonObject loadData() throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json");
		if (in == null)
			throw new IOException("/stubserver/data.json not on the class path");
		try {
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} finally {
			in.close();
		}
	}

	// ---- JSON helpers ----

	/** success reply with the given key/value pairs */
	static JsonObject ok(Object... kv) {
		JsonObject o = obj("returnCode", "0000", "returnMessage", "成功");
		for (int i = 0; i + 1 < kv.length; i += 2)
			o.add((String) kv[i], el(kv[i + 1]));
		return o;
	}

	static JsonObject err(String code, String msg) {
		return obj("returnCode", code, "returnMessage", msg);
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2)
			o.add((String) kv[i], el(kv[i + 1]));
		return o;
	}

	@SuppressWarnings("unchecked")
	static JsonElement el(Object v) {
		if (v == null)
			return new JsonPrimitive("");
		if (v instanceof JsonElement)
			return (JsonElement) v;
		if (v instanceof String)
			return new JsonPrimitive((String) v);
		if (v instanceof Number)
			return new JsonPrimitive((Number) v);
		if (v instanceof Boolean)
			return new JsonPrimitive((Boolean) v);
		if (v instanceof Collection) {
			JsonArray a = new JsonArray();
			for (Object x : (Collection<Object>) v)
				a.add(el(x));
			return a;
		}
		if (v instanceof Map) {
			JsonObject o = new JsonObject();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
				o.add(e.getKey(), el(e.getValue()));
			return o;
		}
		return JsonNull.INSTANCE;
	}

	/** string member of o, "" when absent */
	static String s(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static List<JsonObject> list(JsonObject o, String key) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		if (o.has(key))
			for (JsonElement e : o.getAsJsonArray(key))
				l.add(e.getAsJsonObject());
		return l;
	}

	/** two-decimal price text */
	static String money(double d) {
		return String.format(java.util.Locale.ROOT, "%.2f", d);
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static int integer(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** items start (inclusive) to end (exclusive) */
	static <T> List<T> page(List<T> l, int start, int end) {
		start = Math.max(0, Math.min(start, l.size()));
		end = Math.max(start, Math.min(end, l.size()));
		return new ArrayList<T>(l.subList(start, end));
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start();
		System.out.println("stub server on " + s.base() + " (Ctrl-C stops it)");
	}
}
