/*
 * Fetches one page of a user's fans with a signed module=fans request. The parsed Entity goes,
 * with the caller's flag, to the BaseEntity listener taken from the fragment or context.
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

public class FansEntity {
    Context context;
    BaseEntity be;

    /**
     * The fragment must implement BaseEntity or the cast throws ClassCastException.
     */
    public FansEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public FansEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * uid and page are sent as strings, so page 1 goes out as "1". The rows come back in
     * data.data, and perpage arrives with them.
     */
    public void request(String uid, int page, final int flag) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "fans");
        params.put("uid", uid);
        params.put("page", String.valueOf(page));
        SignedRequestParams requestParams = new SignedRequestParams(context, params);
        x.http().post(requestParams, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    /**
     * One fan row. Every field is a string, including mutual.
     */
    public class Info {
        public String mutual;
        public String uid;
        public String username;
        public String avatar;
        /**
         * 最近发表
         */
        public String reccentnote;

    }

    public class Data {
        public ArrayList<Info> data;
        public int perpage;
    }


    public class Entity extends Result {
        public Data data;
    }
}
