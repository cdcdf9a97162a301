// Stand-in for the app's forum server: the in-memory store. Tables are lists of Gson JsonObjects,
// loaded from seed.json (top-level key = table name; non-array keys such as "_about" are skipped). By convention a row's first key is its id.
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Store {
	final Map<String, List<JsonObject>> tables = new HashMap<>();
	final Map<String, Integer> ids = new HashMap<>();
	/** Uploaded or served files by name; GET /img/<name> answers them. */
	public final Map<String, byte[]> files = new HashMap<>();
	/** Run before unread counts are read: NoteApi adds the notices that users' actions imply. */
	public Runnable noticeHook = () -> {};

	static Store load(String resource) throws Exception {
		Store st = new Store();
		try (Reader in = new InputStreamReader(Store.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
			JsonObject seed = new JsonParser().parse(in).getAsJsonObject();
			for (Entry<String, JsonElement> e : seed.entrySet()) {
				if (!e.getValue().isJsonArray())
					continue; // "_about"
				List<JsonObject> rows = st.table(e.getKey());
				for (JsonElement row : e.getValue().getAsJsonArray())
					rows.add(row.getAsJsonObject());
			}
		}
		return st;
	}

	/** The rows of a table; an unknown table is created empty. */
	public List<JsonObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	/** A fresh id for a new row: one above the largest first-key value the table ever held. */
	public int nextId(String name) {
		int max = ids.getOrDefault(name, 0);
		for (JsonObject row : table(name)) {
			if (row.size() == 0)
				continue;
			try {
				max = Math.max(max, row.entrySet().iterator().next().getValue().getAsInt());
			} catch (RuntimeException notNumber) {
			}
		}
		ids.put(name, max + 1);
		return max + 1;
	}

	/** The first row whose field equals value (compared as text), or null. */
	public JsonObject find(String name, String field, Object value) {
		List<JsonObject> rows = where(name, field, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Every row whose field equals value (compared as text), in table order. */
	public List<JsonObject> where(String name, String field, Object value) {
		List<JsonObject> out = new ArrayList<>();
		String v = String.valueOf(value);
		for (JsonObject row : table(name))
			if (row.has(field) && !row.get(field).isJsonNull() && row.get(field).getAsString().equals(v))
				out.add(row);
		return out;
	}

	/** Slice of a list for page (from 1) of size rows; past the end it is empty. */
	public JsonArray page(List<? extends JsonElement> list, int page, int size) {
		JsonArray out = new JsonArray();
		for (int i = Math.max(page - 1, 0) * size; i < list.size() && i < page * size; i++)
			out.add(list.get(i));
		return out;
	}

	/**
	 * Unread counts of a user as /Note/GetMyNoReadInfo answers them: rows of "notices" with
	 * uid = the user and isnew = 1 counted per type (Reply, AtMe, Concern, SysNote), and rows of
	 * "pms" with touid = the user and isnew = 1 as Msg; All is their sum.
	 */
	public JsonObject unread(int uid) {
		noticeHook.run();
		JsonObject out = new JsonObject();
		int all = 0;
		for (String type : new String[] {"Reply", "Msg", "AtMe", "SysNote", "Concern"}) {
			int n = 0;
			List<JsonObject> rows = type.equals("Msg") ? where("pms", "touid", uid) : where("notices", "uid", uid);
			for (JsonObject row : rows)
				if (row.get("isnew").getAsInt() == 1 && (type.equals("Msg") || row.get("type").getAsString().equals(type)))
					n++;
			out.addProperty(type, n);
			all += n;
		}
		out.addProperty("All", all);
		return out;
	}
}
