/*
 * Reads the user's notification settings from the noteState endpoint with a signed post. The
 * parsed Entity goes, with the caller's flag, to the BaseEntity listener.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class NotifySetEntity {

    Context context;
    BaseEntity be;

    public NotifySetEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public NotifySetEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * No parameters beyond the path are added, so every call asks for the same settings.
     */
    public void request(final int flag) {
        String path = ApiConfig.baseUrl + ApiConfig.noteState;
        RequestParams params = new SignedRequestParams(context, path);
        x.http().post(params, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public class Entity extends Result {
        public Info data;
    }

    /**
     * One int per notification kind, plus ForumID. Each stays 0 unless the reply sets it.
     */
    public class Info {
        public int Reply;
        public int Msg;
        public int AtMe;
        public int ForumID;
        public int SysNote;
        public int Concern;
    }
}
