/*
 * Fetches the read-permission levels for one forum. It sends a signed POST to the readGroupList
 * endpoint with the forum id as a query parameter. The reply is parsed into a list of group id,
 * access level and title, and passed with the flag to the BaseEntity listener.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;

import java.util.ArrayList;

import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 帖子权限等级
 */
public class ReadPermListEntity {
    Context context;
    BaseEntity be;

    public ReadPermListEntity(Fragment fragment) {
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public ReadPermListEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    public void request(final int flag, String Fid) {
        String url = ApiConfig.baseUrl + ApiConfig.readGroupList;
        RequestParams post = new SignedRequestParams(context, url);
        // Here the id goes in the query string under the key "Fid", not in a form map as in the
        // module-based requests.
        post.addQueryStringParameter("Fid", Fid);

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
        public String groupid;
        public String readaccess;
        public String grouptitle;
    }
}
