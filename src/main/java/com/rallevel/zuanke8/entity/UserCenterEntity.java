/*
 * Loads a user's profile through the profile module, with uid in a signed form map. The reply is
 * parsed into data.space, which holds the name, avatar, follow and post counts, credits, group and
 * unread count. The parsed Entity is handed with the flag to the BaseEntity listener.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;

import java.util.HashMap;
import java.util.Map;

import org.xutils.x;

public class UserCenterEntity {
    Context context;
    BaseEntity be;

    public UserCenterEntity(Fragment fragment) {
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public UserCenterEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    public void request(String uid, final int flag) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("module", "profile");
        params.put("uid", uid);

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
        public Info space;
    }

    /**
     * Counts such as posts, threads and credits arrive as strings and must be parsed before any
     * arithmetic; NoRead is the only numeric field.
     */
    public class Info {
        public String username;
        public String uid;
        public String avatar;
        public String followed;
        public String following;
        public String follower;
        public String favthread;
        public String credits;
        public String regdate;
        public String posts;
        public String threads;
        public String gender;
        public String field1;
        public Group group;

        public int NoRead;
    }

    /**
     * The user group is nested inside space, so its title is read as data.space.group.grouptitle.
     */
    public class Group {
        public String readaccess;
        public String grouptitle;
    }

    public class Attr {
        public int IsConcern;
    }
}
