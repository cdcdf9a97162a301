/*
 * Loads one page of the short comments attached to a single post in a thread. The owning Fragment
 * or Context is cast to BaseEntity and acts as the listener. request sends tid, pid and page as
 * parameters, while SignedRequestParams puts module into the signed URL. ApiCallback checks
 * ResultCode, and the success path parses the reply into Entity, whose Data holds the comment list
 * and the page value echoed by the server.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class CommentEntity {

    Context context;

    // 请求回调接口
    BaseEntity be;

    public CommentEntity(Fragment fragment){
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public CommentEntity(Context context){
        this.context = context;
        be = (BaseEntity) context;
    }


    public class Info{

        public String author;
        public String authorid;
        public String avatar;
        public String comment;
        public String dateline;

    }

    public class Data{

        public ArrayList<Info> comments;
        /**
         * page comes back as a string, which the caller can compare with the page it asked for.
         */
        public String page;


    }

    public class Entity extends Result {



        public Data data;

    }
    /**
     * tid and pid together pick the post. page is sent as its decimal text, e.g. 1 becomes "1".
     */
    public void request(String tid,String pid,int page, final int flag) {

        Map<String, String> map = new HashMap<>();
        map.put("module", "commentmore");
        map.put("inajax", "1");
        map.put("tid", tid);
        map.put("pid", pid);
        map.put("page", String.valueOf(page));
        RequestParams params = new SignedRequestParams(context, map);

        x.http().post(params, new ApiCallback(be, flag) {
            @Override
            public void success(String s) {
                Entity entity = Result.parseToT(s, Entity.class);

                be.onSuccess(entity, flag);
            }
        });
    }


}
