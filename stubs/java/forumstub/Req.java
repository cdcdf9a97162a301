// Stand-in for the app's forum server: one request as a handler sees it. Query and form body
// parameters are merged (body wins); a form body is decoded with the charset its Content-Type
// names (UTF-8 by default, GBK for RequestFactory and module newthread); multipart parts become
// parameters or files; any other body stays raw in body.
package forumstub;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Req {
	/** An uploaded multipart file part. */
	public static class Upload {
		public String name;
		public byte[] bytes;
	}

	public final Store store;
	public final Map<String, String> query = new HashMap<>();
	public final Map<String, String> params = new HashMap<>();
	public final Map<String, Upload> files = new HashMap<>();
	public final byte[] body;
	/** ResultMessage of a successful answer; a handler may set it. */
	public String message = "";

	Req(ForumServer server, String rawQuery, String contentType, byte[] body) throws Exception {
		this.store = server.store;
		this.body = body;
		parseForm(rawQuery == null ? "" : rawQuery, StandardCharsets.UTF_8, query);
		params.putAll(query);
		String ct = contentType == null ? "" : contentType.toLowerCase();
		Matcher cs = Pattern.compile("charset=([\\w-]+)").matcher(ct);
		Charset charset = cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8;
		if (ct.startsWith("application/x-www-form-urlencoded"))
			parseForm(new String(body, StandardCharsets.ISO_8859_1), charset, params);
		else if (ct.startsWith("multipart/form-data"))
			parseMultipart(contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
	}

	static void parseForm(String text, Charset charset, Map<String, String> into) throws Exception {
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, charset.name()), URLDecoder.decode(v, charset.name()));
		}
	}

	void parseMultipart(String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length + 2; // skip "\r\n" (or the closing "--")
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			part.write(body, headEnd + 4, Math.max(next - 2 - headEnd - 4, 0));
			String name = field(head, "name");
			String filename = field(head, "filename");
			if (filename != null) {
				Upload u = new Upload();
				u.name = filename;
				u.bytes = part.toByteArray();
				files.put(name, u);
			} else if (name != null) {
				params.put(name, new String(part.toByteArray(), StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	static String field(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** A parameter (query or form body), or null if absent. */
	public String p(String name) {
		return params.get(name);
	}

	/** An int parameter, or def if absent or not a number. */
	public int i(String name, int def) {
		try {
			return Integer.parseInt(p(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** A multipart file part by its field name (e.g. "Filedata"), or null. */
	public Upload file(String name) {
		return files.get(name);
	}

	/** The caller's session row: by token (REST family) or else by sessionid (module family). */
	public JsonObject session() {
		String token = query.get("token");
		if (token != null && !token.isEmpty())
			return store.find("sessions", "token", token);
		String sid = query.get("sessionid");
		if (sid != null && !sid.isEmpty())
			return store.find("sessions", "sessionid", sid);
		return null;
	}

	/** The calling user's row, or null when not logged in. */
	public JsonObject user() {
		JsonObject s = session();
		return s == null ? null : store.find("users", "uid", s.get("uid").getAsInt());
	}

	/** The calling user's row; without one the answer is the app's login prompt. */
	public JsonObject needUser() {
		JsonObject u = user();
		if (u == null)
			throw new ApiError(ForumServer.LOGIN_PROMPT);
		return u;
	}

	/** The calling user's uid, or 0. */
	public int uid() {
		JsonObject u = user();
		return u == null ? 0 : u.get("uid").getAsInt();
	}
}
