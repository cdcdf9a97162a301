/*
 * Loads one page of a forum's threads with a signed module=forumdisplay request. The parsed Entity
 * goes with the caller's flag to the BaseEntity listener. The reply holds a forum header, a top
 * list and an ordinary thread list.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xutils.x;

public class PostListEntity {
    Context context;
    BaseEntity be;

    public PostListEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public PostListEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * deadline is cleared for page 1, so the first page never carries a deadline left over from an
     * earlier load; later pages send it as given. refresh=true asks for filter=author ordered by
     * dateline, and false asks for filter=lastpost ordered by lastpost. typeid is always sent
     * empty.
     */
    public void request(String fid, int page, final int flag, boolean refresh, String deadline) {

        if (page == 1) {
            deadline = "";
        }
        Map<String, String> params = new HashMap<>();
        params.put("module", "forumdisplay");
        params.put("fid", fid);
        params.put("typeid", "");
        params.put("page", String.valueOf(page));
        params.put("deadline", deadline);
        if (refresh) {
            params.put("filter", "author");
            params.put("orderby", "dateline");

        } else {
            params.put("filter", "lastpost");
            params.put("orderby", "lastpost");
        }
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
     * forum_toplist and forum_threadlist come back as separate lists of the same Info type.
     */
    public class DataList {
        public Forum forum ;
        public LinkedList<Info> forum_threadlist;
        public LinkedList<Info> forum_toplist;
    }

    /**
     * Forum header; its thread and post counts are strings.
     */
    public class Forum {
        public String fid;
        public String fup;
        public String name;
        public String threads;
        public String password;
        public String posts;

    }

    /**
     * Adds the dateline/dbdateline and lastpost/dblastpost pairs, the last poster and the display
     * order to the CommonInfo fields.
     */
    public class Info extends CommonInfo {
        public String dateline;
        public String dbdateline;
        public String dblastpost;
        public String lastpost;
        public String lastposter;
        public String displayorder;

    }

    public class Entity extends Result {
        public DataList data;
    }
}
