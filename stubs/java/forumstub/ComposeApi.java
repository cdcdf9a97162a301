// Stand-in for the app's forum server: composing. Forums open for posting, read groups, a forum's
// subtitle types with its upload hash, picture uploads (module forumupload and /Forum/UpImage, rows of
// "attachments", bytes in store.files), new threads and replies (rows of "threads" and "posts", the
// message stored as the HTML the seed's posts hold) and feedback (rows of "suggestions").
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComposeApi {

	static void register(ForumServer s) {
		Store st = s.store;
		s.rest("/Forum/GetColumnListForPost", r -> {
			JsonArray list = new JsonArray();
			for (JsonObject f : st.where("forums", "allowpost", 1))
				list.add(CoreApi.forum(s, f));
			return list;
		});
		s.rest("/Forum/GetReadGroupList", r -> {
			// The groups a thread may be limited to: none above the poster's own read access.
			int own = group(st, r.needUser()).get("readaccess").getAsInt();
			forum(st, r.p("Fid"));
			List<JsonObject> groups = new ArrayList<>();
			for (JsonObject g : st.table("usergroups"))
				if (g.get("readaccess").getAsInt() <= own)
					groups.add(g);
			groups.sort(Comparator.comparingInt(g -> g.get("readaccess").getAsInt()));
			JsonArray list = new JsonArray();
			groups.forEach(list::add);
			return list;
		});
		s.module("prethread", r -> {
			r.needUser();
			JsonObject f = forum(st, r.p("fid"));
			JsonArray types = new JsonArray();
			for (JsonObject t : st.where("threadtypes", "fid", f.get("fid").getAsInt())) {
				JsonObject type = new JsonObject();
				type.addProperty("typeid", t.get("typeid").getAsString());
				type.addProperty("typename", t.get("typename").getAsString());
				types.add(type);
			}
			JsonObject data = new JsonObject();
			data.add("threadtypes", types);
			data.addProperty("hash", hash(r, f.get("fid").getAsString()));
			return data;
		});
		s.module("forumupload", r -> {
			r.needUser();
			if (!hash(r, r.p("fid")).equals(r.p("hash")))
				throw new ApiError("上传参数错误,请重新进入");
			Req.Upload file = r.file("Filedata");
			return upload(s, r, file == null ? null : file.bytes, file == null ? "" : file.name);
		});
		s.rest("/Forum/UpImage", r -> {
			r.needUser();
			Req.Upload file = r.file("filedata");
			if (file == null)
				throw new ApiError("上传失败,没有图片");
			r.message = "上传成功";
			return upload(s, r, file.bytes, r.p("Ext"));
		});
		s.module("newthread", r -> {
			JsonObject u = r.needUser();
			JsonObject f = forum(st, r.p("fid"));
			if (f.get("allowpost").getAsInt() != 1)
				throw new ApiError("本版块不允许发帖");
			String subject = text(r.p("subject"), "请输入标题"), message = text(r.p("message"), "请输入内容");
			JsonObject t = new JsonObject();
			t.addProperty("tid", st.nextId("threads"));
			t.addProperty("fid", f.get("fid").getAsInt());
			t.addProperty("authorid", u.get("uid").getAsInt());
			t.addProperty("subject", subject);
			t.addProperty("dateline", CoreApi.now());
			t.addProperty("views", 0);
			t.addProperty("readperm", r.i("readperm", 0));
			t.addProperty("typeid", r.i("typeid", 0));
			st.table("threads").add(t);
			JsonObject p = post(s, u, t.get("tid").getAsInt(), message, 1);
			Matcher attachnew = Pattern.compile("attachnew\\[(\\d+)\\]\\[description\\]").matcher("");
			for (String key : r.params.keySet())
				if (attachnew.reset(key).matches())
					bind(st, u, attachnew.group(1), p);
			r.message = "发帖成功";
			JsonObject data = new JsonObject();
			data.addProperty("pid", p.get("pid").getAsString());
			data.addProperty("tid", t.get("tid").getAsString());
			return data;
		});
		s.module("sendreply", r -> {
			JsonObject u = r.needUser();
			if (st.find("threads", "tid", r.i("tid", 0)) == null)
				throw new ApiError("帖子不存在或已被删除");
			String message = text(r.p("message"), "请输入内容");
			JsonObject p = post(s, u, r.i("tid", 0), message, 0);
			Matcher attach = Pattern.compile("\\[attach\\](\\d+)\\[/attach\\]").matcher(message);
			while (attach.find())
				bind(st, u, attach.group(1), p);
			r.message = "回复成功";
			JsonObject data = new JsonObject();
			data.addProperty("pid", p.get("pid").getAsString());
			return data;
		});
		s.rest("/Suggest/CreatePost", r -> {
			String content = text(r.p("content"), "反馈内容不能为空");
			JsonObject row = new JsonObject();
			row.addProperty("id", st.nextId("suggestions"));
			row.addProperty("uid", r.uid());
			row.addProperty("content", content);
			row.addProperty("dateline", CoreApi.now());
			st.table("suggestions").add(row);
			r.message = "提交成功,感谢您的反馈";
			return null;
		});
	}

	/** The forum of a fid parameter, or the answer "版块不存在". */
	static JsonObject forum(Store st, String fid) {
		JsonObject f = st.find("forums", "fid", fid == null ? "" : fid.trim());
		if (f == null)
			throw new ApiError("版块不存在");
		return f;
	}

	static JsonObject group(Store st, JsonObject user) {
		return st.find("usergroups", "groupid", user.get("groupid").getAsInt());
	}

	/** A non-blank text parameter, or the answer refusing it. */
	static String text(String value, String refusal) {
		if (value == null || value.trim().isEmpty())
			throw new ApiError(refusal);
		return value;
	}

	/** The upload hash prethread hands out: one per session and forum. */
	static String hash(Req r, String fid) {
		return Integer.toHexString((r.session().get("formhash").getAsString() + "/" + fid).hashCode());
	}

	/** Stores an uploaded picture as a new "attachments" row, not yet bound to a post. */
	static JsonObject upload(ForumServer s, Req r, byte[] bytes, String name) {
		if (bytes == null || bytes.length == 0)
			throw new ApiError("上传失败,文件为空");
		int aid = s.store.nextId("attachments");
		String file = "attach/" + aid + (name.lastIndexOf('.') < 0 ? ".jpg" : name.substring(name.lastIndexOf('.')));
		s.store.files.put(file, bytes);
		JsonObject a = new JsonObject();
		a.addProperty("aid", aid);
		a.addProperty("uid", r.uid());
		a.addProperty("tid", 0);
		a.addProperty("pid", 0);
		a.addProperty("filename", name);
		a.addProperty("url", s.img(file));
		a.addProperty("dateline", CoreApi.now());
		s.store.table("attachments").add(a);
		JsonObject ret = new JsonObject();
		ret.addProperty("aId", String.valueOf(aid));
		ret.addProperty("image", s.img(file));
		JsonObject data = new JsonObject();
		data.add("ret", ret);
		return data;
	}

	/** A new "posts" row with the bbcode message turned into the HTML that viewthread shows. */
	static JsonObject post(ForumServer s, JsonObject u, int tid, String message, int first) {
		JsonObject p = new JsonObject();
		p.addProperty("pid", s.store.nextId("posts"));
		p.addProperty("tid", tid);
		p.addProperty("authorid", u.get("uid").getAsInt());
		p.addProperty("message", html(s.store, message));
		p.addProperty("dateline", CoreApi.now());
		p.addProperty("first", first);
		s.store.table("posts").add(p);
		return p;
	}

	/** [attach]aid[/attach] as its picture, [url=href]text[/url] as a link, line breaks as <br>. */
	static String html(Store st, String bbcode) {
		Matcher m = Pattern.compile("\\[attach\\](\\d+)\\[/attach\\]").matcher(bbcode);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			JsonObject a = st.find("attachments", "aid", m.group(1));
			m.appendReplacement(out, a == null ? "" : Matcher.quoteReplacement("<img src=\"" + a.get("url").getAsString() + "\">"));
		}
		m.appendTail(out);
		return out.toString().replaceAll("\\[url=([^\\]]*)\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>").replaceAll("\r\n|\r|\n", "<br>");
	}

	/** Binds the user's own attachment to the post (and its thread). */
	static void bind(Store st, JsonObject u, String aid, JsonObject post) {
		JsonObject a = st.find("attachments", "aid", aid);
		if (a != null && a.get("uid").getAsInt() == u.get("uid").getAsInt()) {
			a.addProperty("tid", post.get("tid").getAsInt());
			a.addProperty("pid", post.get("pid").getAsInt());
		}
	}
}
