// Stand-in for the app's forum server: an in-memory HTTP server on 127.0.0.1 at a free port.
// REST family: POST {restBase()}/Path?token=..&k=v, matched case-insensitively with "//" collapsed.
// Module family: POST {moduleBase()}sessionid=..&module=..[&sign=..] with a form or multipart body.
// Every answer is {"ResultCode":1,"ResultMessage":"","data":...}, compact, data last, non-ASCII
// as JSON unicode escapes; an ApiError gives {"ResultCode":0,"ResultMessage":msg}; unknown paths 404.
package forumstub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.rallevel.zuanke8.util.ApiConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ForumServer {
	/** The app logs out when it reads this message (ApiCallback). */
	public static final String LOGIN_PROMPT = "请先登录后才能继续浏览";
	/** Rows per page of every paged list; a page past the end is empty, which ends the app's paging. */
	public static final int PAGE_SIZE = 10;

	public interface Handler {
		/** The return value becomes "data" (null leaves data out). */
		JsonElement handle(Req r) throws Exception;
	}

	public final Store store;
	final Map<String, Handler> rest = new HashMap<>();
	final Map<String, Handler> modules = new HashMap<>();
	HttpServer http;
	ExecutorService pool;

	ForumServer(Store store) {
		this.store = store;
	}

	/** Loads /forumstub/seed.json, registers every endpoint group and listens on 127.0.0.1:0. */
	public static ForumServer start() throws Exception {
		ForumServer s = new ForumServer(Store.load("/forumstub/seed.json"));
		// Endpoint groups, one line each.
		CoreApi.register(s);
		ThreadApi.register(s);
		ComposeApi.register(s);
		UserApi.register(s);
		NoteApi.register(s);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "forumstub");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public String restBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public String moduleBase() {
		return restBase() + "api/mobile/index.php?";
	}

	/** Points the app at this server. */
	public ForumServer point() {
		ApiConfig.baseUrl = restBase();
		ApiConfig.webApiUrl = moduleBase();
		return this;
	}

	public void rest(String path, Handler h) {
		rest.put(path.toLowerCase(), h);
	}

	public void module(String name, Handler h) {
		modules.put(name, h);
	}

	/** Absolute url of a file served by GET /img/<name> (404 until store.files holds it). */
	public String img(String name) {
		return restBase() + "img/" + name;
	}

	void serve(HttpExchange ex) {
		try {
			// Not getPath(): java.net.URI reads "//User/..." as a host name.
			String raw = ex.getRequestURI().toString();
			int q = raw.indexOf('?');
			String path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/+", "/");
			byte[] body = readAll(ex.getRequestBody());
			if (ex.getRequestMethod().equals("GET") && path.startsWith("/img/")) {
				byte[] file = store.files.get(path.substring(5));
				send(ex, file == null ? 404 : 200, path.endsWith(".png") ? "image/png" : "image/jpeg", file);
				return;
			}
			Req r = new Req(this, q < 0 ? null : raw.substring(q + 1), ex.getRequestHeaders().getFirst("Content-Type"), body);
			Handler h = path.equalsIgnoreCase("/api/mobile/index.php") ? modules.get(r.query.get("module"))
					: rest.get(path.toLowerCase());
			if (h == null) {
				send(ex, 404, "text/plain", null);
				return;
			}
			String answer;
			try {
				checkSign(r);
				JsonElement data;
				synchronized (store) {
					data = h.handle(r);
				}
				answer = "{\"ResultCode\":1,\"ResultMessage\":" + new Gson().toJson(r.message)
						+ (data == null ? "" : ",\"data\":" + new Gson().toJson(data)) + "}";
			} catch (ApiError e) {
				answer = "{\"ResultCode\":" + e.code + ",\"ResultMessage\":" + new Gson().toJson(e.getMessage()) + "}";
			}
			send(ex, 200, "application/json; charset=utf-8", escape(answer).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", null);
			} catch (Exception ignored) {
			}
		}
	}

	/** Only when sign is present: md5(sorted key+value of the signed keys + app key), lower hex. */
	static void checkSign(Req r) throws Exception {
		String sign = r.query.get("sign");
		if (sign == null)
			return;
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(r.query).entrySet())
			if (e.getKey().matches("sessionid|version|zstamp|module|formhash"))
				text.append(e.getKey()).append(e.getValue());
		byte[] md5 = MessageDigest.getInstance("MD5").digest((text + "YOUR_APP_KEY").getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5)
			hex.append(String.format("%02x", b));
		if (!hex.toString().equals(sign))
			throw new ApiError("签名错误");
	}

	/** Escapes every non-ASCII char as a JSON unicode escape (non-ASCII only occurs inside JSON strings). */
	static String escape(String json) {
		StringBuilder out = new StringBuilder(json.length());
		for (char c : json.toCharArray())
			if (c < 0x80)
				out.append(c);
			else
				out.append(String.format("\\u%04x", (int) c));
		return out.toString();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int status, String type, byte[] bytes) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
		if (bytes != null)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		ex.close();
	}
}
