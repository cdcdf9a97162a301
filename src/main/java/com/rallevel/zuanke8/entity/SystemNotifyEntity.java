/*
 * Loads one page of system notices from the systemNote endpoint, sending the page number as a
 * signed form field. The notices sit one level down in the reply, under data.list, each with an
 * id, a time and the notice text. The parsed Entity goes with the flag to the BaseEntity listener.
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

public class SystemNotifyEntity {
    Context context;
    BaseEntity be;

    public SystemNotifyEntity(Fragment fragment) {
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public SystemNotifyEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    public void request(final int flag, int page) {
        String url = ApiConfig.baseUrl + ApiConfig.systemNote;
        HashMap<String, String> params = new HashMap<String, String>();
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
        public DataList data;
    }

    /**
     * This extra level matches a reply shaped as {"data":{"list":[...]}}. If data arrives as an
     * empty array instead, Result.parseToT retries with it turned into an empty object.
     */
    public class DataList {
        public ArrayList<Info> list;
    }

    public class Info {
        public int id;
        public String dateline;
        public String note;
    }
}
