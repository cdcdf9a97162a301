/*
 * Fetches the columns available for posting from the columnListForPost endpoint with a signed
 * post. The parsed Entity goes with the caller's flag to the BaseEntity listener.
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

public class PubPlatListEntity {

    Context context;
    BaseEntity be;

    public PubPlatListEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public PubPlatListEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * No parameters beyond the path are added, so every call asks for the same list.
     */
    public void request(final int flag) {
        String path = ApiConfig.baseUrl + ApiConfig.columnListForPost;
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
     * Unlike PlatListEntity, data is one flat list with no grouping.
     */
    public class Entity extends Result {
        public ArrayList<Info> data;
    }

    /**
     * Each column has only an icon, an int ID, a mark and a title.
     */
    public class Info {

        public String Icon;
        public int ID;
        public String Mark;
        public String Title;

    }

}
