/*
 * Fetches the thread types available in one forum with a signed module=prethread request. The
 * reply is parsed into Entity and passed with the caller's flag to the BaseEntity listener. Along
 * with the type list, the reply carries a hash string in Data.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.xutils.x;

public class FilterEntity {
    Context context;
    BaseEntity be;

    public FilterEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public FilterEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * Only fid varies between calls. The reply's data.threadtypes lists pairs of typeid and
     * typename.
     */
    public void request(String fid, final int flag) {
        HashMap<String, String> params = new HashMap<>();
        params.put("module", "prethread");
        params.put("fid", fid);
        SignedRequestParams requestParams = new SignedRequestParams(context, params);
        x.http().post(requestParams, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public class Info {
        public String typeid;
        public String typename;
    }

    /**
     * hash comes back next to the type list in the same reply.
     */
    public class Data {
        public ArrayList<Info> threadtypes;
        public String hash;
    }


    public class Entity extends Result {
        public Data data;
    }
}
