// Stand-in for the app's forum server: a user's space (profile, threads, replies), follows and fans,
// private messages ("pms"; a conversation's plid is the other user's uid, which NoteApi's
// /Note/SignRead with TypeID 5 takes as TargetID), favourites ("favorites") and browsing history
// ("history", written by /Forum/SetHistory).
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class UserApi {

	static void register(ForumServer s) {
		Store st = s.store;
		s.module("profile", r -> {
			JsonObject u = st.find("users", "uid", r.p("uid"));
			if (u == null)
				throw new ApiError("用户不存在");
			int uid = u.get("uid").getAsInt();
			JsonObject g = st.find("usergroups", "groupid", u.get("groupid").getAsInt());
			return o("space", o("username", name(st, uid), "uid", "" + uid, "avatar", CoreApi.avatar(s, uid),
					"followed", follow(st, r.uid(), uid) == null ? "0" : "1",
					"following", "" + st.where("follows", "uid", uid).size(),
					"follower", "" + st.where("follows", "followuid", uid).size(),
					"favthread", "" + st.where("favorites", "uid", uid).size(), "credits", u.get("credits").getAsString(),
					"regdate", CoreApi.time(u.get("regdate").getAsLong()), "posts", "" + st.where("posts", "authorid", uid).size(),
					"threads", "" + st.where("threads", "authorid", uid).size(), "gender", u.get("sex").getAsString(), "field1", "",
					"group", o("readaccess", g.get("readaccess").getAsString(), "grouptitle", g.get("grouptitle").getAsString()),
					"NoRead", uid == r.uid() ? st.unread(uid).get("All").getAsInt() : 0));
		});
		s.module("userthread", r -> {
			List<JsonObject> mine = new ArrayList<>();
			for (JsonObject t : CoreApi.threads(st))
				if (t.get("authorid").getAsString().equals(r.p("uid")))
					mine.add(t);
			return list(st, mine, r.i("page", 1), t -> theme(s, t));
		});
		s.module("userreply", r -> {
			// The user's latest reply (not a thread's first post) in each thread, newest first.
			Set<String> first = new HashSet<>(), tids = new HashSet<>();
			for (JsonObject p : st.table("posts"))
				if (tids.add(p.get("tid").getAsString()))
					first.add(p.get("pid").getAsString());
			tids.clear();
			List<JsonObject> replies = new ArrayList<>();
			for (JsonObject p : newest(st.where("posts", "authorid", r.p("uid"))))
				if (!first.contains(p.get("pid").getAsString()) && tids.add(p.get("tid").getAsString()))
					replies.add(p);
			return list(st, replies, r.i("page", 1), p -> {
				JsonObject row = theme(s, st.find("threads", "tid", p.get("tid").getAsInt()));
				row.add("posts", o("message", p.get("message").getAsString(), "pid", p.get("pid").getAsInt()));
				row.addProperty("dateline", CoreApi.time(p.get("dateline").getAsLong()));
				return row;
			});
		});
		s.module("follow", r -> list(st, newest(st.where("follows", "uid", r.p("uid"))), r.i("page", 1), f -> {
			int uid = f.get("followuid").getAsInt();
			return o("followuid", "" + uid, "fusername", name(st, uid), "avatar", CoreApi.avatar(s, uid),
					"dateline", CoreApi.time(f.get("dateline").getAsLong()), "recentnote", recent(st, uid));
		}));
		s.module("fans", r -> list(st, newest(st.where("follows", "followuid", r.p("uid"))), r.i("page", 1), f -> {
			int uid = f.get("uid").getAsInt();
			return o("mutual", follow(st, f.get("followuid").getAsInt(), uid) == null ? "0" : "1", "uid", "" + uid,
					"username", name(st, uid), "avatar", CoreApi.avatar(s, uid), "reccentnote", recent(st, uid));
		}));
		s.module("attention", r -> {
			int uid = r.needUser().get("uid").getAsInt();
			JsonObject to = st.find("users", "uid", r.p("fuid"));
			if (to == null)
				throw new ApiError("用户不存在");
			JsonObject row = follow(st, uid, to.get("uid").getAsInt());
			if ("add".equals(r.p("op"))) {
				if (!r.session().get("formhash").getAsString().equals(r.p("hash")))
					throw new ApiError("请求已失效，请刷新后重试");
				if (row == null)
					st.table("follows").add(o("id", st.nextId("follows"), "uid", uid, "followuid", to.get("uid").getAsInt(), "dateline", CoreApi.now()));
				r.message = "关注成功";
			} else {
				st.table("follows").remove(row);
				r.message = "已取消关注";
			}
			return null;
		});
		s.module("mypm", r -> {
			int me = r.needUser().get("uid").getAsInt();
			if ("view".equals(r.p("subop"))) {
				// One conversation, oldest first, every value a string (UserMsgEntity).
				int other = r.i("touid", 0);
				List<JsonObject> talk = talk(st, me, other);
				JsonArray list = new JsonArray();
				for (JsonObject pm : talk) {
					int from = pm.get("fromuid").getAsInt(), to = pm.get("touid").getAsInt();
					boolean unread = to == me && pm.get("isnew").getAsInt() == 1;
					list.add(o("plid", "" + other, "touid", "" + to, "tousername", name(st, to), "message", pm.get("message").getAsString(),
							"lastdateline", CoreApi.time(pm.get("dateline").getAsLong()), "noread", unread ? "1" : "0",
							"toavatar", CoreApi.avatar(s, to), "fromavatar", CoreApi.avatar(s, from), "isnew", unread ? "1" : "0",
							"pmnum", "" + talk.size()));
				}
				return o("list", list);
			}
			// The conversations, the one with the newest message first (PrivateLetterEntity).
			Map<Integer, JsonObject> last = new LinkedHashMap<>();
			for (JsonObject pm : newest(st.table("pms"))) {
				int other = pm.get("fromuid").getAsInt() == me ? pm.get("touid").getAsInt() : pm.get("fromuid").getAsInt();
				if (pm.get("fromuid").getAsInt() == me || pm.get("touid").getAsInt() == me)
					last.putIfAbsent(other, pm);
			}
			JsonObject data = list(st, new ArrayList<>(last.values()), r.i("page", 1), pm -> {
				int other = pm.get("fromuid").getAsInt() == me ? pm.get("touid").getAsInt() : pm.get("fromuid").getAsInt();
				int noread = 0;
				for (JsonObject m : talk(st, me, other))
					noread += m.get("touid").getAsInt() == me ? m.get("isnew").getAsInt() : 0;
				return o("pmnum", "" + talk(st, me, other).size(), "plid", other, "touid", "" + other, "message", pm.get("message").getAsString(),
						"fromavatar", CoreApi.avatar(s, pm.get("fromuid").getAsInt()), "toavatar", CoreApi.avatar(s, other),
						"lastdateline", CoreApi.time(pm.get("dateline").getAsLong()), "tousername", name(st, other),
						"noread", "" + noread, "isnew", noread > 0 ? 1 : 0);
			});
			JsonArray list = data.getAsJsonArray("data");
			return o("page", r.i("page", 1), "perpage", ForumServer.PAGE_SIZE, "count", last.size(), "list", list);
		});
		s.module("sendpm", r -> {
			// RequestFactory's GBK form, whose message the app had already GBK-encoded once.
			int me = r.needUser().get("uid").getAsInt();
			String message = URLDecoder.decode(r.p("message") == null ? "" : r.p("message"), "GBK").trim();
			JsonObject to = st.find("users", "uid", r.p("touid"));
			if (message.isEmpty())
				throw new ApiError("消息内容不能为空");
			if (to == null)
				throw new ApiError("用户不存在");
			st.table("pms").add(o("pmid", st.nextId("pms"), "fromuid", me, "touid", to.get("uid").getAsInt(), "message", message,
					"dateline", CoreApi.now(), "isnew", 1));
			r.message = "发送成功";
			return null;
		});
		s.module("myfavthread", r -> {
			List<JsonObject> favs = newest(st.where("favorites", "uid", r.needUser().get("uid").getAsInt()));
			JsonObject data = list(st, favs, r.i("page", 1), f -> {
				JsonObject t = st.find("threads", "tid", f.get("tid").getAsInt());
				int author = t.get("authorid").getAsInt();
				return o("author", name(st, author), "avatar", CoreApi.avatar(s, author), "dateline", CoreApi.time(f.get("dateline").getAsLong()),
						"description", "", "favid", f.get("favid").getAsString(), "id", t.get("tid").getAsString(), "idtype", "tid",
						"replies", "" + CoreApi.replies(st, t.get("tid").getAsInt()), "spaceuid", "" + author,
						"title", t.get("subject").getAsString(), "views", t.get("views").getAsString());
			});
			return o("count", "" + favs.size(), "list", data.get("data"), "perpage", "" + ForumServer.PAGE_SIZE);
		});
		s.rest("/Forum/GetMyHistory", r -> {
			// The threads the caller opened, the latest visit first, each once.
			Set<String> tids = new HashSet<>();
			List<JsonObject> seen = new ArrayList<>();
			for (JsonObject h : newest(st.where("history", "uid", r.needUser().get("uid").getAsInt())))
				if (tids.add(h.get("tid").getAsString()))
					seen.add(st.find("threads", "tid", h.get("tid").getAsInt()));
			JsonArray out = new JsonArray();
			for (JsonElement e : st.page(seen, r.i("Page", 1), ForumServer.PAGE_SIZE)) {
				JsonObject t = e.getAsJsonObject();
				int tid = t.get("tid").getAsInt(), author = t.get("authorid").getAsInt();
				out.add(o("Title", t.get("subject").getAsString(), "ReadNum", t.get("views").getAsInt(), "ReplyNum", CoreApi.replies(st, tid),
						"ForumTime", CoreApi.time(t.get("dateline").getAsLong()), "Readperm", t.get("readperm").getAsInt(), "Tid", tid,
						"Fid", t.get("fid").getAsInt(), "AuthorID", author, "Author", name(st, author), "Avatar", CoreApi.avatar(s, author)));
			}
			return out;
		});
	}

	/** {"data":[row of each item on the page],"perpage":n}, the shape of the module lists. */
	static JsonObject list(Store st, List<JsonObject> items, int page, Function<JsonObject, JsonObject> row) {
		JsonArray rows = new JsonArray();
		for (JsonElement e : st.page(items, page, ForumServer.PAGE_SIZE))
			rows.add(row.apply(e.getAsJsonObject()));
		return o("data", rows, "perpage", ForumServer.PAGE_SIZE);
	}

	/** A thread as ThemeEntity.Info and UserReplyEntity.Info read it. */
	static JsonObject theme(ForumServer s, JsonObject t) {
		Store st = s.store;
		int tid = t.get("tid").getAsInt();
		JsonObject row = CoreApi.threadRow(s, t);
		List<JsonObject> posts = st.where("posts", "tid", tid);
		row.addProperty("forumname", row.get("fname").getAsString());
		row.addProperty("lastpost", CoreApi.time(CoreApi.lastpost(st, tid)));
		row.addProperty("lastposter", posts.isEmpty() ? "" : name(st, posts.get(posts.size() - 1).get("authorid").getAsInt()));
		row.addProperty("dateline", CoreApi.time(t.get("dateline").getAsLong()));
		row.addProperty("fid", t.get("fid").getAsString());
		return row;
	}

	/** The messages between two users, oldest first. */
	static List<JsonObject> talk(Store st, int a, int b) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject pm : st.table("pms")) {
			int from = pm.get("fromuid").getAsInt(), to = pm.get("touid").getAsInt();
			if (from == a && to == b || from == b && to == a)
				out.add(pm);
		}
		return out;
	}

	/** The "follows" row of uid following followuid, or null. */
	public static JsonObject follow(Store st, int uid, int followuid) {
		for (JsonObject f : st.where("follows", "uid", uid))
			if (f.get("followuid").getAsInt() == followuid)
				return f;
		return null;
	}

	/** The subject of the user's newest thread, or "". */
	static String recent(Store st, int uid) {
		for (JsonObject t : CoreApi.threads(st))
			if (t.get("authorid").getAsInt() == uid)
				return t.get("subject").getAsString();
		return "";
	}

	static String name(Store st, int uid) {
		return st.find("users", "uid", uid).get("username").getAsString();
	}

	/** Rows in reverse table order: the last added first. */
	static List<JsonObject> newest(List<JsonObject> rows) {
		List<JsonObject> out = new ArrayList<>(rows);
		Collections.reverse(out);
		return out;
	}

	/** An object from key, value pairs: JsonElements as they are, numbers as numbers, the rest as text. */
	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] instanceof JsonElement)
				o.add((String) kv[i], (JsonElement) kv[i + 1]);
			else if (kv[i + 1] instanceof Number)
				o.addProperty((String) kv[i], (Number) kv[i + 1]);
			else
				o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
		return o;
	}
}
