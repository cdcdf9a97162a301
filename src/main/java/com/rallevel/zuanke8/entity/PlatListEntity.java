/*
 * Fetches the column list from the columnList endpoint with a signed post. The reply is parsed
 * into groups (Type), each holding its columns (Info). The parsed Entity goes with the caller's
 * flag to the BaseEntity listener.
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

public class PlatListEntity {

    Context context;
    BaseEntity be;

    public PlatListEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public PlatListEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    public void request(final int flag) {
        String path = ApiConfig.baseUrl + ApiConfig.columnList;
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
     * data is a two-level list: each Type carries a Title, an ID and an ItemList of columns.
     */
    public class Entity extends Result {
        public ArrayList<Type> data;
    }

    public class Type {

        public String Title;
        public int ID;

        public ArrayList<Info> ItemList;


    }

    /**
     * The post and thread counts are strings, so they must be parsed before any arithmetic. Only
     * ID and tag are ints.
     */
    public class Info {

        public String Icon;
        public String posts;
        public String todayposts;
        public String threads;
        public String Mark;
        public String Title;
        public int ID;
        public int tag;
    }


}
