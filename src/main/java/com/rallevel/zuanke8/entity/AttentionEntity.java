/*
 * Fetches one page of notices from the noteConcern endpoint and returns them to the owning screen
 * as a list of Info. The Fragment or Context passed in must implement BaseEntity, because it is
 * cast to that type and used as the listener. request posts a token-bearing query built by
 * SignedRequestParams through xUtils. ApiCallback handles error codes and completion, and success
 * parses the JSON into Entity and calls onSuccess with the caller's flag.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class AttentionEntity {

    Context context;

    // 请求回调接口
    BaseEntity be;

    public AttentionEntity(Fragment fragment){
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public AttentionEntity(Context context){
        this.context = context;
        be = (BaseEntity) context;
    }



    /**
     * Field names match the JSON keys exactly, case included, because parseToT fills fields by
     * name.
     */
    public class Info {

        public String Author;
        public int AuthorID;
        public String Avator;
        public int Fid;
        public String Ftitle;
        public int ID;
        public int IsRead;
        public int Pid;
        public int Tid;
        public String Time;
        public String Title;

    }

    public class Entity extends Result {

        public ArrayList<Info> data;

    }

    /**
     * The argument order is flag then page here, the reverse of CollectEntity.request, so calls
     * must not be copied between the two classes.
     */
    public void request(final int flag,int page) {

        String url = ApiConfig.baseUrl + ApiConfig.noteConcern;

        Map<String, String> map = new HashMap<>();

        map.put("page", String.valueOf(page));


        RequestParams params = new SignedRequestParams(context, url,map);

        x.http().post(params, new ApiCallback(be, flag) {
            @Override
            public void success(String s) {
                Entity entity = Result.parseToT(s, Entity.class);

                be.onSuccess(entity, flag);
            }
        });
    }
}
