/*
 * Fetches one page of the user's private message conversations with a signed module=mypm request.
 * The parsed Entity goes with the caller's flag to the BaseEntity listener.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.xutils.x;

public class PrivateLetterEntity {
    Context context;
    BaseEntity be;

    public PrivateLetterEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public PrivateLetterEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * flag comes before page here. The page is written to the verbose log under tag "111" before
     * the request is sent.
     */
    public void request(final int flag, int page) {
        Log.v("111", "page--" + page);
        HashMap<String, String> params = new HashMap<>();
        params.put("module", "mypm");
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
     * plid and isnew are ints, while the other fields, including noread and pmnum, are strings.
     */
    public class Info {
        public String pmnum;
        public int plid;

        public String touid;

        public String message;
        public String fromavatar;
        public String toavatar;

        public String lastdateline;
        public String tousername;
        public String noread;
        public int isnew;


    }

    /**
     * page, perpage and count come back as ints alongside the conversation list.
     */
    public class Data {
        public int page;
        public int perpage;
        public int count;
        public ArrayList<Info> list;
    }


    public class Entity extends Result {
        public Data data;
    }
}
