/*
 * Loads one page of a thread's posts with a signed module=viewthread request, optionally limited
 * to one author. The parsed Entity goes with the caller's flag to the BaseEntity listener. The
 * reply nests a Thread header and a list of posts, and each post carries its rating log and
 * comments. HistoryEntity.requestMark reads this Thread header to record a viewed thread.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xutils.x;

public class PostDetailEntity {
    Context context;
    BaseEntity be;

    public PostDetailEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public PostDetailEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * authorid is sent only when hasAuthor is true and is otherwise ignored even if non-null. For
     * example, request("5", "9", 2, f, false) posts only tid=5 and page=2. page + "" gives the
     * same text as String.valueOf(page).
     */
    public void request(String tid, String authorid, int page, final int flag, final boolean hasAuthor) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "viewthread");
        params.put("tid", tid);
        params.put("page", page + "");
        if (hasAuthor) {
            params.put("authorid", authorid);
        }
        SignedRequestParams requestParams = new SignedRequestParams(context, params);
        x.http().post(requestParams, new ApiCallback(be, flag) {

            @Override
            public void success(String response) {
                Entity entity = Result.parseToT(response, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }


    /**
     * data.thread describes the thread and data.postlist holds its posts on this page.
     */
    public class Entity extends Result {
        public PostList data;
    }

    public class PostList {
        public Thread thread;
        public ArrayList<Info> postlist;
    }

    public class Attr {
        public int IsCollect;
    }

    /**
     * totalpage arrives as a string, so a caller comparing it with the int page has to parse it
     * first.
     */
    public class Thread {
        public String tid;
        public String fid;
        public String author;
        public String authorid;
        public String subject;
        public String dateline;
        public String readperm;
        public String views;
        public String replies;
        public String avatar;
        public String forumname;
        public String fav;
        public String totalpage;
    }

    /**
     * Each post keeps dateline and dbDateline as separate strings, plus attachment strings, its
     * ratings and its comments.
     */
    public class Info {
        public String tid;
        public String pid;
        public ArrayList<String> attachs;
        public String first;
        public String dbDateline;
        public String author;
        public String authorid;
        public String dateline;
        public String groupid;
        public String grouptitle;
        public String avatar;
        public String message;
        public String totalrate;
        public ArrayList<RateInfo> ratelog;
        public ArrayList<CommentInfo> comments;
    }

    /**
     * One rating entry; score is a string like the other fields.
     */
    public class RateInfo {
        public String score;
        public String authorid;
        public String username;
        public String reason;
        public String avatar;

    }

    /**
     * One comment on a post, linked to its thread and post by tid and pid.
     */
    public class CommentInfo {

        public String id;
        public String tid;
        public String pid;
        public String author;

        public String dateline;
        public String comment;
        public String avatar;

    }




}
