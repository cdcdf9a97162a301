/*
 * Wraps three signed POSTs about rating a post: listing its existing ratings, fetching the allowed
 * score range, and submitting a score. Each method builds a parameter map, hands it with the
 * context to SignedRequestParams and posts it with xUtils. The callback parses the body into one
 * of the nested reply shapes and passes it, with the caller's flag, to the BaseEntity listener.
 * Submitting reads the form hash from the shared UserInfo singleton, so that must be filled before
 * requestRate is called.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.xutils.x;

public class RateEntity {
    Context context;
    BaseEntity be;

    /**
     * The fragment itself must implement BaseEntity or the cast throws ClassCastException. Its
     * activity supplies the context, which is null if the fragment is not attached.
     */
    public RateEntity(Fragment fragment) {
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public RateEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    public void request(String tid, String pid, final int flag, int page) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("module", "viewratings");
        params.put("tid", tid);
        params.put("pid", pid);

        SignedRequestParams post = new SignedRequestParams(context, params);
        // The flag is final so the anonymous callback can capture it. It comes back unchanged in
        // onSuccess, so one listener can tell several requests apart.
        x.http().post(post, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                // parseToT returns null when the body cannot be parsed, and that null is forwarded
                // as is.
                be.onSuccess(entity, flag);
            }
        });
    }

    public void requestRang(String tid, String pid, final int flag) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("module", "rate");
        params.put("tid", tid);
        params.put("pid", pid);
        params.put("inajax", "1");

        SignedRequestParams post = new SignedRequestParams(context, params);
        x.http().post(post, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                RangEntity entity = Result.parseToT(result, RangEntity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public void requestRate(String tid, String pid, int value, final int flag) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("module", "rate");
        params.put("tid", tid);
        params.put("pid", pid);
        params.put("inajax", "1");
        params.put("score1", "" + value);
        params.put("ratesubmit", "yes");
        params.put("formhash", UserInfo.getInstance().formhash);

        SignedRequestParams post = new SignedRequestParams(context, params);
        x.http().post(post, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Result entity = Result.parseToT(result, Result.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public class Entity extends Result {
        public Data data;
    }

    public class Data {
        public ArrayList<Info> loglist;
    }

    public class Info {
        public String username;
        public String uid;
        public String dateline;
        public String reason;
        public String score;
        public String avatar;
    }

    public class RangEntity extends Result {
        public RangInfo data;
    }

    public class RangInfo {
        public String maxratetoday;
        public String raterangemax;
        public String raterangemin;
    }
}
