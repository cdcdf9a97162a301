// Stand-in for the app's forum server: login, the caller's info and unread counts, the home lists
// (module zuixin and re), the listened list and the forum groups. Its helpers (session, info,
// threadRow, replies, lastpost, time, avatar) are meant for the other endpoint groups too.
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class CoreApi {

	static void register(ForumServer s) {
		Store st = s.store;
		s.rest("/User/UserLogin", r -> {
			JsonObject u = st.find("users", "username", r.p("UserName"));
			if (u == null || !u.get("password").getAsString().equals(r.p("UserPass")))
				throw new ApiError("用户名或密码错误");
			return info(s, u, session(st, u));
		});
		s.rest("/Note/GetMyNoReadInfo", r -> st.unread(r.needUser().get("uid").getAsInt()));
		s.module("zuixin", r -> relist(s, threads(st), r.i("page", 1)));
		s.module("re", r -> {
			List<JsonObject> hot = threads(st);
			hot.sort(Comparator.comparingInt((JsonObject t) -> replies(st, t.get("tid").getAsInt()))
					.thenComparingInt(t -> t.get("views").getAsInt()).reversed());
			return relist(s, hot, r.i("page", 1));
		});
		s.rest("/forum/getlistenlist", r -> {
			List<JsonObject> listens = new ArrayList<>(st.table("listens"));
			listens.sort(Comparator.comparingLong((JsonObject l) -> l.get("dateline").getAsLong()).reversed());
			Set<String> tids = new LinkedHashSet<>();
			for (JsonObject l : listens)
				tids.add(l.get("tid").getAsString());
			List<JsonObject> list = new ArrayList<>();
			for (String tid : tids)
				list.add(st.find("threads", "tid", tid));
			return relist(s, list, r.i("page", 1));
		});
		s.rest("/Forum/GetColumnList", r -> {
			JsonArray groups = new JsonArray();
			for (JsonObject g : st.table("forumgroups")) {
				JsonObject type = new JsonObject();
				type.addProperty("Title", g.get("name").getAsString());
				type.addProperty("ID", g.get("gid").getAsInt());
				JsonArray items = new JsonArray();
				for (JsonObject f : st.where("forums", "gid", g.get("gid").getAsInt()))
					items.add(forum(s, f));
				type.add("ItemList", items);
				groups.add(type);
			}
			return groups;
		});
	}

	/** A fresh login: a new "sessions" row {uid, token, sessionid, formhash}. */
	public static JsonObject session(Store st, JsonObject user) {
		JsonObject ses = new JsonObject();
		ses.addProperty("uid", user.get("uid").getAsInt());
		ses.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
		ses.addProperty("sessionid", UUID.randomUUID().toString().replace("-", ""));
		ses.addProperty("formhash", UUID.randomUUID().toString().substring(0, 8));
		st.table("sessions").add(ses);
		return ses;
	}

	/** The user as UserInfoEntity.Info reads it at login. */
	public static JsonObject info(ForumServer s, JsonObject u, JsonObject ses) {
		int uid = u.get("uid").getAsInt();
		JsonObject group = s.store.find("usergroups", "groupid", u.get("groupid").getAsInt());
		JsonObject i = new JsonObject();
		i.addProperty("UserID", uid);
		i.addProperty("UserName", u.get("username").getAsString());
		i.addProperty("sessionid", ses.get("sessionid").getAsString());
		i.addProperty("UserToken", ses.get("token").getAsString());
		i.addProperty("formhash", ses.get("formhash").getAsString());
		i.addProperty("Level", group.get("grouptitle").getAsString());
		i.addProperty("Readaccess", group.get("readaccess").getAsInt());
		i.addProperty("Headimg", avatar(s, uid));
		i.addProperty("Integral", u.get("credits").getAsInt());
		i.addProperty("RegDate", time(u.get("regdate").getAsLong()));
		i.addProperty("Tel", u.get("tel").getAsString());
		i.addProperty("City", u.get("city").getAsString());
		i.addProperty("Sex", u.get("sex").getAsString());
		i.addProperty("NoRead", s.store.unread(uid).get("All").getAsInt());
		return i;
	}

	/** All threads, newest first (dateline, then tid). */
	public static List<JsonObject> threads(Store st) {
		List<JsonObject> list = new ArrayList<>(st.table("threads"));
		list.sort(Comparator.comparingLong((JsonObject t) -> t.get("dateline").getAsLong())
				.thenComparingInt(t -> t.get("tid").getAsInt()).reversed());
		return list;
	}

	/** {"relist":[threadRow of the page's threads]} as HomeListEntity and ConcernPostEntity read it. */
	static JsonObject relist(ForumServer s, List<JsonObject> threads, int page) {
		JsonArray rows = new JsonArray();
		for (JsonElement t : s.store.page(threads, page, ForumServer.PAGE_SIZE))
			rows.add(threadRow(s, t.getAsJsonObject()));
		JsonObject data = new JsonObject();
		data.add("relist", rows);
		return data;
	}

	/** A thread in the list shape (CommonInfo + addtime, fname), all values as strings. */
	public static JsonObject threadRow(ForumServer s, JsonObject t) {
		Store st = s.store;
		int tid = t.get("tid").getAsInt();
		JsonObject author = st.find("users", "uid", t.get("authorid").getAsInt());
		JsonObject forum = st.find("forums", "fid", t.get("fid").getAsInt());
		JsonObject row = new JsonObject();
		row.addProperty("tid", String.valueOf(tid));
		row.addProperty("author", author.get("username").getAsString());
		row.addProperty("subject", t.get("subject").getAsString());
		row.addProperty("replies", String.valueOf(replies(st, tid)));
		row.addProperty("views", t.get("views").getAsString());
		row.addProperty("readperm", t.get("readperm").getAsString());
		row.addProperty("authorid", author.get("uid").getAsString());
		row.addProperty("avatar", avatar(s, author.get("uid").getAsInt()));
		row.addProperty("addtime", time(t.get("dateline").getAsLong()));
		row.addProperty("fname", forum.get("name").getAsString());
		return row;
	}

	/** A forum as PlatListEntity.Info reads it, counts computed from threads and posts. */
	static JsonObject forum(ForumServer s, JsonObject f) {
		Store st = s.store;
		int fid = f.get("fid").getAsInt(), posts = 0, today = 0;
		long dayStart = now() - 86400;
		List<JsonObject> threads = st.where("threads", "fid", fid);
		for (JsonObject t : threads)
			for (JsonObject p : st.where("posts", "tid", t.get("tid").getAsInt())) {
				posts++;
				if (p.get("dateline").getAsLong() > dayStart)
					today++;
			}
		JsonObject i = new JsonObject();
		i.addProperty("Icon", s.img("forum/" + fid + ".png"));
		i.addProperty("posts", String.valueOf(posts));
		i.addProperty("todayposts", String.valueOf(today));
		i.addProperty("threads", String.valueOf(threads.size()));
		i.addProperty("Mark", f.get("mark").getAsString());
		i.addProperty("Title", f.get("name").getAsString());
		i.addProperty("ID", fid);
		i.addProperty("tag", 0);
		return i;
	}

	/** Replies of a thread: its posts minus the first. */
	public static int replies(Store st, int tid) {
		return Math.max(st.where("posts", "tid", tid).size() - 1, 0);
	}

	/** Time of a thread's last post (unix seconds). */
	public static long lastpost(Store st, int tid) {
		long last = 0;
		for (JsonObject p : st.where("posts", "tid", tid))
			last = Math.max(last, p.get("dateline").getAsLong());
		return last;
	}

	/** The server's clock in unix seconds, the unit of every dateline. */
	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Unix seconds as "yyyy-MM-dd HH:mm" (Beijing time). */
	public static String time(long seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return f.format(new Date(seconds * 1000));
	}

	/** A user's avatar url (served from store.files under "avatar/<uid>.png", else 404). */
	public static String avatar(ForumServer s, int uid) {
		return s.img("avatar/" + uid + ".png");
	}
}
