/*
 * Fetches the current user's unread counters from the myNoReadInfo endpoint with a signed post.
 * The parsed Entity goes, with the caller's flag, to the BaseEntity listener.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class NoReadEntity {
    Context context;
    BaseEntity be;

    public NoReadEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public NoReadEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * Only the path is set; no user- or page-specific parameter is added here.
     */
    public void request(final int flag) {
        String path = ApiConfig.baseUrl + ApiConfig.myNoReadInfo;
        RequestParams params = new SignedRequestParams(context, path);
        x.http().post(params, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    /**
     * Each counter is an int and stays 0 unless the reply sets it. All is read from the reply like
     * the others; nothing here sums the rest.
     */
    public class Info {
        /**
         * {"Reply":0,"Msg":0,"AtMe":0,"SysNote":0,"Concern":0,"All":0}
         */
        public int Reply;
        public int Msg;
        public int AtMe;
        public int SysNote;
        public int Concern;
        public int All;

    }

    public class Entity extends Result {
        public Info data;
    }

}
