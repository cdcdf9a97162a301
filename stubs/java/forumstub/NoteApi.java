// Stand-in for the app's forum server: the notices (@me, replies to me, follow notices, system
// notices), marking them read and the per-type notification switches. Notices are rows of "notices"
// {id, uid, type, fromuid, tid, pid, note, dateline, isnew}: the seed's, plus those that posts written
// since the server started imply (a reply to the user's thread, an @name, a new thread by someone the
// user follows), added whenever notices or unread counts are read. Switches are rows of "notestate".
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class NoteApi {
	/** Type names by TypeID / NoteType, as NoReadEntity and NotifySetEntity name them. */
	static final String[] TYPES = {null, "SysNote", "Reply", "AtMe", "Concern", "Msg"};

	static void register(ForumServer s) {
		Store st = s.store;
		// Posts up to the seed's last one are already told by the seed's notices.
		int[] seen = {0};
		for (JsonObject p : st.table("posts"))
			seen[0] = Math.max(seen[0], p.get("pid").getAsInt());
		st.noticeHook = () -> derive(st, seen);
		s.rest("/Note/GetAtMe", r -> rows(s, notices(r, "AtMe")));
		s.rest("/Note/GetMyReply", r -> rows(s, notices(r, "Reply")));
		s.rest("/Note/GetConcern", r -> rows(s, notices(r, "Concern")));
		s.rest("/Note/GetSysteNote", r -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : notices(r, "SysNote")) {
				JsonObject n = e.getAsJsonObject(), i = new JsonObject();
				i.addProperty("id", n.get("id").getAsInt());
				i.addProperty("dateline", CoreApi.time(n.get("dateline").getAsLong()));
				i.addProperty("note", n.get("note").getAsString());
				list.add(i);
			}
			JsonObject data = new JsonObject();
			data.add("list", list);
			return data;
		});
		// SignType aside, one rule: TargetID (a notice's ID, or for TypeID 5 the conversation's plid,
		// taken as the other user's uid) marks that one read, none marks every one of the type.
		s.rest("/Note/SignRead", r -> {
			int uid = r.needUser().get("uid").getAsInt(), type = r.i("TypeID", 0), target = r.i("TargetID", 0);
			if (type < 1 || type >= TYPES.length)
				throw new ApiError("参数错误");
			st.noticeHook.run();
			List<JsonObject> rows = type == 5 ? st.where("pms", "touid", uid) : st.where("notices", "uid", uid);
			for (JsonObject n : rows)
				if ((type == 5 || n.get("type").getAsString().equals(TYPES[type]))
						&& (target == 0 || n.get(type == 5 ? "fromuid" : "id").getAsInt() == target))
					n.addProperty("isnew", 0);
			return st.unread(uid);
		});
		s.rest("/Note/GetNoteState", r -> state(st, r.needUser().get("uid").getAsInt()));
		s.rest("/Note/SetNoteState", r -> {
			JsonObject state = state(st, r.needUser().get("uid").getAsInt());
			int type = r.i("NoteType", 0), on = r.i("State", -1);
			if (type < 1 || type >= TYPES.length || on < 0 || on > 1)
				throw new ApiError("参数错误");
			state.addProperty(TYPES[type], on);
			r.message = "设置成功";
			return null;
		});
	}

	/** Adds the notices that posts after seen[0] imply, and moves seen[0] on. */
	static void derive(Store st, int[] seen) {
		List<JsonObject> posts = new ArrayList<>(st.table("posts"));
		posts.sort(Comparator.comparingInt(p -> p.get("pid").getAsInt()));
		for (JsonObject p : posts) {
			int pid = p.get("pid").getAsInt(), tid = p.get("tid").getAsInt(), from = p.get("authorid").getAsInt();
			if (pid <= seen[0])
				continue;
			seen[0] = pid;
			JsonObject t = st.find("threads", "tid", tid);
			if (t == null)
				continue;
			String name = st.find("users", "uid", from).get("username").getAsString();
			boolean first = true;
			for (JsonObject q : st.where("posts", "tid", tid))
				first &= q.get("pid").getAsInt() >= pid;
			int author = t.get("authorid").getAsInt();
			if (!first && author != from)
				add(st, author, "Reply", p, name + " 回复了你的帖子");
			for (JsonObject u : st.table("users"))
				if (u.get("uid").getAsInt() != from && p.get("message").getAsString().contains("@" + u.get("username").getAsString()))
					add(st, u.get("uid").getAsInt(), "AtMe", p, name + " 在帖子中提到了你");
			if (first)
				for (JsonObject f : st.where("follows", "followuid", from))
					add(st, f.get("uid").getAsInt(), "Concern", p, name + " 发表了新帖");
		}
	}

	static void add(Store st, int uid, String type, JsonObject p, String note) {
		JsonObject n = new JsonObject();
		n.addProperty("id", st.nextId("notices"));
		n.addProperty("uid", uid);
		n.addProperty("type", type);
		n.addProperty("fromuid", p.get("authorid").getAsInt());
		n.addProperty("tid", p.get("tid").getAsInt());
		n.addProperty("pid", p.get("pid").getAsInt());
		n.addProperty("note", note);
		n.addProperty("dateline", p.get("dateline").getAsLong());
		n.addProperty("isnew", 1);
		st.table("notices").add(n);
	}

	/** The caller's page of notices of one type, newest first. */
	static JsonArray notices(Req r, String type) {
		int uid = r.needUser().get("uid").getAsInt();
		r.store.noticeHook.run();
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject n : r.store.where("notices", "uid", uid))
			if (n.get("type").getAsString().equals(type))
				list.add(n);
		list.sort(Comparator.comparingLong((JsonObject n) -> n.get("dateline").getAsLong())
				.thenComparingInt(n -> n.get("id").getAsInt()).reversed());
		return r.store.page(list, r.i("page", 1), ForumServer.PAGE_SIZE);
	}

	/** Notices as AtMeEntity, ReplyEntity and AttentionEntity read them (each takes its own keys). */
	static JsonArray rows(ForumServer s, JsonArray notices) {
		Store st = s.store;
		JsonArray out = new JsonArray();
		for (JsonElement e : notices) {
			JsonObject n = e.getAsJsonObject(), i = new JsonObject();
			int from = n.get("fromuid").getAsInt();
			JsonObject t = st.find("threads", "tid", n.get("tid").getAsInt());
			JsonObject f = t == null ? null : st.find("forums", "fid", t.get("fid").getAsInt());
			i.addProperty("ID", n.get("id").getAsInt());
			i.addProperty("Author", st.find("users", "uid", from).get("username").getAsString());
			i.addProperty("AuthorID", from);
			i.addProperty("Avator", CoreApi.avatar(s, from));
			i.addProperty("IsRead", 1 - n.get("isnew").getAsInt());
			i.addProperty("Pid", n.get("pid").getAsInt());
			i.addProperty("Tid", n.get("tid").getAsInt());
			i.addProperty("Time", CoreApi.time(n.get("dateline").getAsLong()));
			i.addProperty("Title", t == null ? n.get("note").getAsString() : t.get("subject").getAsString());
			i.addProperty("Fid", f == null ? 0 : f.get("fid").getAsInt());
			i.addProperty("Ftitle", f == null ? "" : f.get("name").getAsString());
			out.add(i);
		}
		return out;
	}

	/** The user's "notestate" row (every type on until set), as NotifySetEntity reads it. */
	static JsonObject state(Store st, int uid) {
		JsonObject row = st.find("notestate", "uid", uid);
		if (row == null) {
			row = new JsonObject();
			row.addProperty("id", st.nextId("notestate"));
			row.addProperty("uid", uid);
			for (int i = 1; i < TYPES.length; i++)
				row.addProperty(TYPES[i], 1);
			row.addProperty("ForumID", 0);
			st.table("notestate").add(row);
		}
		return row;
	}
}
