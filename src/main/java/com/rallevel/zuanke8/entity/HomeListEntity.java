/*
 * Loads paged thread lists for the home screen: the newest threads (module=zuixin with mod=all)
 * and the hot list (module=re). Both build a signed parameter map, post it through xUtils and
 * parse the reply into the same Entity type. The result goes to the BaseEntity listener with the
 * caller's flag, so that flag is the only way the listener can tell the two lists apart.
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

public class HomeListEntity {
    Context context;
    BaseEntity be;

    public HomeListEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public HomeListEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * The argument order is flag then page, the reverse of most request methods in this package.
     */
    public void requestRecentList(final int flag, int page) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "zuixin");
        params.put("page", String.valueOf(page));
        params.put("mod", "all");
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
     * Works like requestRecentList but sends no mod parameter. Page 4 is sent as page=4.
     */
    public void requestHomeList(final int flag, int page) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "re");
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
     * Each row adds an added time and a forum name to the CommonInfo fields.
     */
    public class Info extends CommonInfo {
        public String addtime;
        public String fname;
    }

    /**
     * relist holds the threads of one page.
     */
    public class InfoList {
        public ArrayList<Info> relist;
    }

    public class Entity extends Result {
        public InfoList data;
    }
}
