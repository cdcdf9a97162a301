// Stand-in for the app's forum server: a forum's threads and a thread's posts, with what the thread
// screen does to them (favourite, report, rate, comment, share, history). Tables: threads (an
// optional displayorder > 0 pins a thread), posts, users, usergroups, favorites {favid, uid, tid,
// dateline}, reports {id, uid, rtype, rid, fid, message, dateline}, reportreasons {id, reason},
// rateranges {groupid, raterangemin, raterangemax, maxratetoday}, ratings {id, pid, tid, uid, score,
// reason, dateline}, comments {id, pid, tid, uid, message, dateline} and history {id, uid, tid,
// dateline}: one row per user and thread, its dateline the last time the thread was opened.
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class ThreadApi {

	static void register(ForumServer s) {
		Store st = s.store;
		s.module("forumdisplay", r -> {
			JsonObject forum = st.find("forums", "fid", r.p("fid"));
			if (forum == null)
				throw new ApiError("指定的版块不存在");
			boolean byTime = "dateline".equals(r.p("orderby"));
			List<JsonObject> top = new ArrayList<>(), normal = new ArrayList<>();
			int posts = 0;
			for (JsonObject t : st.where("threads", "fid", r.p("fid"))) {
				(t.has("displayorder") && t.get("displayorder").getAsInt() > 0 ? top : normal).add(t);
				posts += st.where("posts", "tid", t.get("tid").getAsInt()).size();
			}
			Comparator<JsonObject> key = Comparator.comparingLong((JsonObject t) -> sortKey(st, t, byTime))
					.thenComparingInt(t -> t.get("tid").getAsInt());
			top.sort(key.reversed());
			normal.sort(key.reversed());
			// The app sends the sort key of its last row as deadline from page 2 on: the rows after it.
			String deadline = r.p("deadline");
			List<JsonObject> rows = normal;
			int page = r.i("page", 1);
			if (deadline != null && !deadline.isEmpty()) {
				rows = new ArrayList<>();
				for (JsonObject t : normal)
					if (sortKey(st, t, byTime) < Long.parseLong(deadline))
						rows.add(t);
				page = 1;
			}
			JsonObject f = new JsonObject();
			f.addProperty("fid", forum.get("fid").getAsString());
			f.addProperty("fup", forum.get("gid").getAsString());
			f.addProperty("name", forum.get("name").getAsString());
			f.addProperty("threads", String.valueOf(top.size() + normal.size()));
			f.addProperty("password", "");
			f.addProperty("posts", String.valueOf(posts));
			JsonObject data = new JsonObject();
			data.add("forum", f);
			data.add("forum_threadlist", listRows(s, st.page(rows, page, ForumServer.PAGE_SIZE)));
			// Pinned threads come with the first page only.
			boolean first = r.i("page", 1) == 1 && (deadline == null || deadline.isEmpty());
			data.add("forum_toplist", listRows(s, first ? top : new ArrayList<JsonObject>()));
			return data;
		});
		s.module("viewthread", r -> {
			JsonObject t = thread(st, r.p("tid"));
			int tid = t.get("tid").getAsInt(), page = r.i("page", 1);
			// A thread with a read permission is for logged-in users whose group reads that far.
			if (t.get("readperm").getAsInt() > 0) {
				JsonObject u = r.needUser();
				if (st.find("usergroups", "groupid", u.get("groupid").getAsInt()).get("readaccess").getAsInt() < t.get("readperm").getAsInt()
						&& u.get("uid").getAsInt() != t.get("authorid").getAsInt())
					throw new ApiError("抱歉，您的阅读权限不足");
			}
			if (page == 1)
				t.addProperty("views", t.get("views").getAsInt() + 1);
			String only = r.p("authorid");
			List<JsonObject> posts = new ArrayList<>();
			for (JsonObject p : st.where("posts", "tid", tid))
				if (only == null || only.isEmpty() || p.get("authorid").getAsString().equals(only))
					posts.add(p);
			posts.sort(Comparator.comparingLong((JsonObject p) -> p.get("dateline").getAsLong())
					.thenComparingInt(p -> p.get("pid").getAsInt()));
			JsonObject author = st.find("users", "uid", t.get("authorid").getAsInt());
			JsonObject fav = r.uid() == 0 ? null : favorite(st, r.uid(), tid);
			JsonObject th = new JsonObject();
			th.addProperty("tid", String.valueOf(tid));
			th.addProperty("fid", t.get("fid").getAsString());
			th.addProperty("author", author.get("username").getAsString());
			th.addProperty("authorid", author.get("uid").getAsString());
			th.addProperty("subject", t.get("subject").getAsString());
			th.addProperty("dateline", CoreApi.time(t.get("dateline").getAsLong()));
			th.addProperty("readperm", t.get("readperm").getAsString());
			th.addProperty("views", t.get("views").getAsString());
			th.addProperty("replies", String.valueOf(CoreApi.replies(st, tid)));
			th.addProperty("avatar", CoreApi.avatar(s, author.get("uid").getAsInt()));
			th.addProperty("forumname", st.find("forums", "fid", t.get("fid").getAsInt()).get("name").getAsString());
			th.addProperty("fav", fav == null ? "0" : fav.get("favid").getAsString());
			th.addProperty("totalpage", String.valueOf(Math.max(1, (posts.size() + ForumServer.PAGE_SIZE - 1) / ForumServer.PAGE_SIZE)));
			JsonArray list = new JsonArray();
			for (JsonElement p : st.page(posts, page, ForumServer.PAGE_SIZE))
				list.add(post(s, p.getAsJsonObject()));
			JsonObject data = new JsonObject();
			data.add("thread", th);
			data.add("postlist", list);
			return data;
		});
		s.module("favthread", r -> {
			int uid = r.needUser().get("uid").getAsInt();
			if ("yes".equals(r.p("deletesubmit"))) {
				JsonObject fav = st.find("favorites", "favid", r.p("favid"));
				if (fav == null || fav.get("uid").getAsInt() != uid)
					throw new ApiError("该收藏不存在");
				st.table("favorites").remove(fav);
				return null;
			}
			int tid = thread(st, r.p("id")).get("tid").getAsInt();
			if (favorite(st, uid, tid) != null)
				throw new ApiError("抱歉，您已收藏，请勿重复收藏");
			JsonObject fav = new JsonObject();
			fav.addProperty("favid", st.nextId("favorites"));
			fav.addProperty("uid", uid);
			fav.addProperty("tid", tid);
			fav.addProperty("dateline", CoreApi.now());
			st.table("favorites").add(fav);
			JsonObject data = new JsonObject();
			data.addProperty("favid", fav.get("favid").getAsString());
			return data;
		});
		s.module("report", r -> {
			int uid = r.needUser().get("uid").getAsInt();
			JsonObject p = post(st, r.p("rid"));
			if (!"yes".equals(r.p("reportsubmit"))) {
				StringBuilder reasons = new StringBuilder();
				for (JsonObject reason : st.table("reportreasons"))
					reasons.append(reasons.length() == 0 ? "" : ",").append(reason.get("reason").getAsString());
				JsonObject list = new JsonObject();
				list.addProperty("reason", reasons.toString());
				JsonObject data = new JsonObject();
				data.add("reasonlist", list);
				return data;
			}
			ComposeApi.text(r.p("message"), "请选择举报理由");
			for (JsonObject old : st.where("reports", "rid", p.get("pid").getAsInt()))
				if (old.get("uid").getAsInt() == uid)
					throw new ApiError("您已经举报过了，请等待处理");
			JsonObject report = new JsonObject();
			report.addProperty("id", st.nextId("reports"));
			report.addProperty("uid", uid);
			report.addProperty("rtype", r.p("rtype"));
			report.addProperty("rid", p.get("pid").getAsInt());
			report.addProperty("fid", r.p("fid"));
			report.addProperty("message", r.p("message"));
			report.addProperty("dateline", CoreApi.now());
			st.table("reports").add(report);
			r.message = "举报成功，感谢您的反馈";
			return null;
		});
		s.module("rate", r -> {
			JsonObject u = r.needUser();
			JsonObject p = post(st, r.p("pid"));
			JsonObject range = st.find("rateranges", "groupid", u.get("groupid").getAsInt());
			int min = range.get("raterangemin").getAsInt(), max = range.get("raterangemax").getAsInt();
			int left = range.get("maxratetoday").getAsInt();
			long today = dayStart();
			for (JsonObject rating : st.where("ratings", "uid", u.get("uid").getAsInt()))
				if (rating.get("dateline").getAsLong() >= today)
					left--;
			if (!"yes".equals(r.p("ratesubmit"))) {
				JsonObject data = new JsonObject();
				data.addProperty("maxratetoday", String.valueOf(Math.max(left, 0)));
				data.addProperty("raterangemax", String.valueOf(max));
				data.addProperty("raterangemin", String.valueOf(min));
				return data;
			}
			int score = r.i("score1", 0);
			if (left <= 0)
				throw new ApiError("今日评分次数已用完");
			if (score == 0 || score < min || score > max)
				throw new ApiError("评分超出范围 " + min + "-" + max);
			JsonObject rating = new JsonObject();
			rating.addProperty("id", st.nextId("ratings"));
			rating.addProperty("pid", p.get("pid").getAsInt());
			rating.addProperty("tid", p.get("tid").getAsInt());
			rating.addProperty("uid", u.get("uid").getAsInt());
			rating.addProperty("score", score);
			rating.addProperty("reason", r.p("reason") == null ? "" : r.p("reason"));
			rating.addProperty("dateline", CoreApi.now());
			st.table("ratings").add(rating);
			return null;
		});
		s.module("viewratings", r -> {
			JsonArray log = new JsonArray();
			for (JsonObject rating : st.where("ratings", "pid", post(st, r.p("pid")).get("pid").getAsInt())) {
				JsonObject u = st.find("users", "uid", rating.get("uid").getAsInt());
				JsonObject i = new JsonObject();
				i.addProperty("username", u.get("username").getAsString());
				i.addProperty("uid", u.get("uid").getAsString());
				i.addProperty("dateline", CoreApi.time(rating.get("dateline").getAsLong()));
				i.addProperty("reason", rating.get("reason").getAsString());
				i.addProperty("score", (rating.get("score").getAsInt() > 0 ? "+" : "") + rating.get("score").getAsInt());
				i.addProperty("avatar", CoreApi.avatar(s, u.get("uid").getAsInt()));
				log.add(i);
			}
			JsonObject data = new JsonObject();
			data.add("loglist", log);
			return data;
		});
		s.module("commentmore", r -> {
			List<JsonObject> rows = st.where("comments", "pid", post(st, r.p("pid")).get("pid").getAsInt());
			JsonArray list = new JsonArray();
			for (JsonElement c : st.page(rows, r.i("page", 1), ForumServer.PAGE_SIZE))
				list.add(comment(s, c.getAsJsonObject()));
			JsonObject data = new JsonObject();
			data.add("comments", list);
			data.addProperty("page", String.valueOf(r.i("page", 1)));
			return data;
		});
		// RequestFactory's GBK form (PostDetailActivity's 点评) and SetRateScoreActivity's REST call.
		s.module("comment", r -> addComment(st, r, r.p("pid"), r.p("message"), "请输入点评内容"));
		s.rest("/Forum/SetComment", r -> addComment(st, r, r.p("Pid"), r.p("Content"), "请填写点评内容"));
		s.rest("/Share/GetSharePara", r -> {
			if (r.i("SouceType", 0) != 2)
				throw new ApiError("暂不支持该分享类型");
			JsonObject t = thread(st, r.p("SouceID"));
			int tid = t.get("tid").getAsInt();
			String text = "";
			for (JsonObject p : st.where("posts", "tid", tid))
				if (p.get("first").getAsInt() == 1)
					text = p.get("message").getAsString().replaceAll("<[^>]*>", " ").trim();
			JsonObject data = new JsonObject();
			data.addProperty("ID", tid);
			data.addProperty("SouceType", 2);
			data.addProperty("Reason", "");
			data.addProperty("Title", t.get("subject").getAsString());
			data.addProperty("Mark", text.length() > 60 ? text.substring(0, 60) : text);
			data.addProperty("ShareUrl", s.restBase() + "thread-" + tid + "-1-1.html");
			data.addProperty("Cover", "");
			return data;
		});
		s.rest("/Forum/SetHistory", r -> {
			int uid = r.needUser().get("uid").getAsInt();
			int tid = thread(st, r.p("tid")).get("tid").getAsInt();
			for (JsonObject old : st.where("history", "uid", uid))
				if (old.get("tid").getAsInt() == tid)
					st.table("history").remove(old);
			JsonObject h = new JsonObject();
			h.addProperty("id", st.nextId("history"));
			h.addProperty("uid", uid);
			h.addProperty("tid", tid);
			h.addProperty("dateline", CoreApi.now());
			st.table("history").add(h);
			return null;
		});
	}

	/** Stores a comment of the caller on a post. */
	static JsonElement addComment(Store st, Req r, String pid, String message, String empty) {
		int uid = r.needUser().get("uid").getAsInt();
		JsonObject p = post(st, pid);
		if (message == null || message.isEmpty())
			throw new ApiError(empty);
		JsonObject c = new JsonObject();
		c.addProperty("id", st.nextId("comments"));
		c.addProperty("pid", p.get("pid").getAsInt());
		c.addProperty("tid", p.get("tid").getAsInt());
		c.addProperty("uid", uid);
		c.addProperty("message", message);
		c.addProperty("dateline", CoreApi.now());
		st.table("comments").add(c);
		r.message = "点评成功";
		return null;
	}

	static JsonObject thread(Store st, String tid) {
		JsonObject t = st.find("threads", "tid", tid);
		if (t == null)
			throw new ApiError("抱歉，指定的主题不存在或已被删除");
		return t;
	}

	static JsonObject post(Store st, String pid) {
		JsonObject p = st.find("posts", "pid", pid);
		if (p == null)
			throw new ApiError("抱歉，指定的帖子不存在或已被删除");
		return p;
	}

	static JsonObject favorite(Store st, int uid, int tid) {
		for (JsonObject f : st.where("favorites", "uid", uid))
			if (f.get("tid").getAsInt() == tid)
				return f;
		return null;
	}

	/** Sort key of a thread in a forum list: its post time, or the time of its last post. */
	static long sortKey(Store st, JsonObject t, boolean byTime) {
		return byTime ? t.get("dateline").getAsLong() : CoreApi.lastpost(st, t.get("tid").getAsInt());
	}

	/** Threads as PostListEntity.Info reads them: CoreApi.threadRow plus the times and the pin. */
	static JsonArray listRows(ForumServer s, Iterable<? extends JsonElement> threads) {
		Store st = s.store;
		JsonArray rows = new JsonArray();
		for (JsonElement e : threads) {
			JsonObject t = e.getAsJsonObject();
			int tid = t.get("tid").getAsInt();
			long last = CoreApi.lastpost(st, tid);
			JsonObject lastPost = null;
			for (JsonObject p : st.where("posts", "tid", tid))
				if (p.get("dateline").getAsLong() == last)
					lastPost = p;
			JsonObject row = CoreApi.threadRow(s, t);
			row.addProperty("dateline", CoreApi.time(t.get("dateline").getAsLong()));
			row.addProperty("dbdateline", t.get("dateline").getAsString());
			row.addProperty("dblastpost", String.valueOf(last));
			row.addProperty("lastpost", CoreApi.time(last));
			row.addProperty("lastposter", lastPost == null ? "" : st.find("users", "uid", lastPost.get("authorid").getAsInt()).get("username").getAsString());
			row.addProperty("displayorder", t.has("displayorder") ? t.get("displayorder").getAsString() : "0");
			rows.add(row);
		}
		return rows;
	}

	/** A post as PostDetailEntity.Info reads it, with its ratings and comments. */
	static JsonObject post(ForumServer s, JsonObject p) {
		Store st = s.store;
		int pid = p.get("pid").getAsInt();
		JsonObject u = st.find("users", "uid", p.get("authorid").getAsInt());
		JsonObject i = new JsonObject();
		i.addProperty("tid", p.get("tid").getAsString());
		i.addProperty("pid", String.valueOf(pid));
		i.addProperty("first", p.get("first").getAsString());
		i.addProperty("dbDateline", p.get("dateline").getAsString());
		i.addProperty("author", u.get("username").getAsString());
		i.addProperty("authorid", u.get("uid").getAsString());
		i.addProperty("dateline", CoreApi.time(p.get("dateline").getAsLong()));
		i.addProperty("groupid", u.get("groupid").getAsString());
		i.addProperty("grouptitle", st.find("usergroups", "groupid", u.get("groupid").getAsInt()).get("grouptitle").getAsString());
		i.addProperty("avatar", CoreApi.avatar(s, u.get("uid").getAsInt()));
		i.addProperty("message", p.get("message").getAsString());
		JsonArray attachs = new JsonArray();
		if (p.has("attachs"))
			attachs = p.getAsJsonArray("attachs");
		i.add("attachs", attachs);
		int total = 0;
		JsonArray ratelog = new JsonArray();
		for (JsonObject rating : st.where("ratings", "pid", pid)) {
			JsonObject rater = st.find("users", "uid", rating.get("uid").getAsInt());
			JsonObject ri = new JsonObject();
			ri.addProperty("score", rating.get("score").getAsString());
			ri.addProperty("authorid", rater.get("uid").getAsString());
			ri.addProperty("username", rater.get("username").getAsString());
			ri.addProperty("reason", rating.get("reason").getAsString());
			ri.addProperty("avatar", CoreApi.avatar(s, rater.get("uid").getAsInt()));
			ratelog.add(ri);
			total += rating.get("score").getAsInt();
		}
		i.addProperty("totalrate", String.valueOf(total));
		i.add("ratelog", ratelog);
		JsonArray comments = new JsonArray();
		for (JsonObject c : st.where("comments", "pid", pid)) {
			JsonObject ci = comment(s, c);
			ci.addProperty("id", c.get("id").getAsString());
			ci.addProperty("tid", c.get("tid").getAsString());
			ci.addProperty("pid", String.valueOf(pid));
			comments.add(ci);
		}
		i.add("comments", comments);
		return i;
	}

	/** A comment as CommentEntity.Info reads it. */
	static JsonObject comment(ForumServer s, JsonObject c) {
		JsonObject u = s.store.find("users", "uid", c.get("uid").getAsInt());
		JsonObject i = new JsonObject();
		i.addProperty("author", u.get("username").getAsString());
		i.addProperty("authorid", u.get("uid").getAsString());
		i.addProperty("avatar", CoreApi.avatar(s, u.get("uid").getAsInt()));
		i.addProperty("comment", c.get("message").getAsString());
		i.addProperty("dateline", CoreApi.time(c.get("dateline").getAsLong()));
		return i;
	}

	/** Start of today in Beijing time (unix seconds): the day the rating allowance counts. */
	static long dayStart() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}
}
