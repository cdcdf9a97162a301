/*
 * Loads one page of posts a given user has replied to, through the userreply module with uid and
 * page in a signed form map. The reply nests the list under data.data beside the server's page
 * size. Each item carries thread details plus a post in posts, and the parsed Entity goes with the
 * flag to the BaseEntity listener.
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

/**
 * 用户回复的帖子
 */
public class UserReplyEntity {
    Context context;
    BaseEntity be;

    public UserReplyEntity(Fragment fragment) {
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public UserReplyEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    public void request(String uid, int page, final int flag) {
        // module=userreply&uid=UID&page=
        Map<String, String> params = new HashMap<String, String>();
        params.put("module", "userreply");
        params.put("uid", uid);
        params.put("page", String.valueOf(page));

        SignedRequestParams post = new SignedRequestParams(context, params);
        x.http().post(post, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public class Entity extends Result {
        public Data data;
    }

    public class Data {
        public ArrayList<Info> data;
        public int perpage;
    }

    public class Info {
        public String readperm;
        public String forumname;
        public String replies;
        public String subject;
        public String views;
        public String lastpost;
        /**
         * This is a single object, not a list, holding a message text and a numeric post id.
         */
        public Post posts;
        public String tid;
        public String lastposter;
        public String fid;
        public String author;
        public String authorid;
        public String dateline;
    }

    public class Post {
        public String message;
        public int pid;
    }
}
