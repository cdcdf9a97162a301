/*
 * Loads pages of the followed-posts list from the listenList endpoint in two ways. One is a signed
 * request routed through ApiCallback. The other is an unsigned xUtils request whose own
 * CommonCallback passes success, error and finish to the BaseEntity listener. Either way the reply
 * is parsed into Entity, whose data.relist holds the posts, and the caller's flag comes back with
 * each callback.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;

import java.util.ArrayList;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ConcernPostEntity {
    Context context;
    BaseEntity be;

    public ConcernPostEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public ConcernPostEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * The page goes in as a query-string parameter on the signed request, so page 3 is sent as
     * page=3.
     */
    public void requestRecentList(final int flag, int page) {
        String path = ApiConfig.baseUrl + ApiConfig.listenList;
        SignedRequestParams params = new SignedRequestParams(context, path);
        params.addQueryStringParameter("page", String.valueOf(page));
        x.http().post(params, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    /**
     * This request carries no signature. On error the listener gets a new Error whose code is 0
     * and msg null, since nothing is set. xUtils calls onFinished after success, error or cancel,
     * and that is passed to the listener's onFinished. Cancellation itself is ignored.
     */
    public void requestHomeList(final int flag, int page) {
        String path = ApiConfig.baseUrl + ApiConfig.listenList;
        RequestParams params = new RequestParams(path);
        params.addQueryStringParameter("page", String.valueOf(page));
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.v("111", "onSuccess--" + result);
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.v("111", "onError--" + ex.getMessage());
                be.onFailed(new Error(), flag);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                be.onFinished(flag);
            }

        });
    }

    /**
     * Each row adds an added time and a forum name to the CommonInfo fields.
     */
    public class Info extends CommonInfo {
        public String addtime;
        public String fname;
    }

    public class InfoList {
        public ArrayList<Info> relist;
    }

    public class Entity extends Result {
        public InfoList data;
    }
}
