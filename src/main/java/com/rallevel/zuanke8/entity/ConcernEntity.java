/*
 * Fetches a user's follow list page by page and adds or removes a follow, posting signed parameter
 * maps through xUtils HTTP. Both constructors resolve a Context for signing and a BaseEntity
 * listener. Each response is parsed and passed to that listener's onSuccess together with the
 * caller's flag, so one listener can tell several requests apart.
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

public class ConcernEntity {
    Context context;
    BaseEntity be;

    /**
     * The fragment must implement BaseEntity or the cast throws ClassCastException; getActivity()
     * is read here, so it is null if the fragment is not yet attached.
     */
    public ConcernEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    /**
     * The context itself must implement BaseEntity, because it is cast to one.
     */
    public ConcernEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * Sends module=follow with uid and page as strings, so page 2 is sent as "2", and delivers the
     * parsed Entity, whose data.data holds the followed users.
     */
    public void request(String uid, int page, final int flag) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "follow");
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
     * With concern=true this sends op=add plus the current form hash from UserInfo; with false it
     * sends op=del and no hash. The reply is parsed only as a plain Result, with no data part.
     */
    public void requestConcern(String uid, boolean concern, final int flag) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "attention");
        params.put("fuid", uid);
        if (concern) {
            params.put("op", "add");
            params.put("hash", UserInfo.getInstance().formhash);
        } else {
            params.put("op", "del");
        }
        SignedRequestParams requestParams = new SignedRequestParams(context, params);
        x.http().post(requestParams, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Result entity = Result.parseToT(result, Result.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public class Info {
        public String followuid;
        public String fusername;
        public String avatar;
        public String dateline;
        public String recentnote;
    }

    public class Data {
        public ArrayList<Info> data;
        public int perpage;
    }

    public class Entity extends Result {
        public Data data;
    }
}
