/*
 * Loads one page of the current user's replies from the noteMyReply endpoint, with the page number
 * sent as a signed form field. The reply is parsed into a list of reply items, each naming its
 * post and thread by numeric ids, and handed with the flag to the BaseEntity listener.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.xutils.x;

public class ReplyEntity {
    Context context;
    BaseEntity be;

    public ReplyEntity(Fragment fragment) {
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public ReplyEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    public void request(final int flag, int page) {
        String url = ApiConfig.baseUrl + ApiConfig.noteMyReply;
        HashMap<String, String> params = new HashMap<String, String>();
        // The page is sent as a decimal string, so page 3 becomes "3"; no range check is made
        // here.
        params.put("page", String.valueOf(page));

        SignedRequestParams post = new SignedRequestParams(context, url, params);
        x.http().post(post, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public class Entity extends Result {
        public ArrayList<Info> data;
    }

    public class Info {
        public int ID;
        public String Author;
        public int AuthorID;
        public String Avator;
        public long Pid;
        public long Tid;
        public String Title;
        public String Time;
    }
}
