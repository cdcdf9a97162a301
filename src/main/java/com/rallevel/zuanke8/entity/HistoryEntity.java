/*
 * Reads the current user's browsing history from the myHistory endpoint and records a viewed
 * thread to the setHistory endpoint; both are signed xUtils posts. The list call parses its reply
 * into Entity and notifies the BaseEntity listener with the caller's flag. The mark call takes its
 * fields from a PostDetailEntity.Thread, so it needs a thread header from a loaded detail reply.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class HistoryEntity {
    Context context;
    BaseEntity be;

    public HistoryEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public HistoryEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * The page number goes into the query string under the capitalised key "Page".
     */
    public void request(int page, final int flag) {
        String path = ApiConfig.baseUrl + ApiConfig.myHistory;
        RequestParams params = new SignedRequestParams(context, path);
        params.addQueryStringParameter("Page", String.valueOf(page));
        x.http().post(params, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    /**
     * data is a bare list of history rows, not a nested object as in most other entities here.
     */
    public class Entity extends Result {
        public ArrayList<Info> data;
    }

    /**
     * Field names are capitalised, and ids and counts are ints rather than strings.
     */
    public class Info {
        public String Title;
        public int ReadNum;
        public int ReplyNum;
        public String ForumTime;
        public int Readperm;
        public int Tid;
        public int Fid;
        public int AuthorID;
        public String Author;
        public String Avatar;
    }

    /**
     * Copies eight thread fields into the signed body: fid, tid, subject, authorid, author, views,
     * replies and dateline. HashMap accepts null values, so a missing thread field reaches
     * SignedRequestParams as null.
     */
    public void requestMark(PostDetailEntity.Thread thread, final int flag) {
        String path = ApiConfig.baseUrl + ApiConfig.setHistory;
        HashMap<String, String> params = new HashMap<>();
        params.put("fid", thread.fid);
        params.put("tid", thread.tid);
        params.put("subject", thread.subject);
        params.put("authorid", thread.authorid);
        params.put("author", thread.author);
        params.put("views", thread.views);
        params.put("replies", thread.replies);
        params.put("dateline", thread.dateline);
        SignedRequestParams requestParams = new SignedRequestParams(context, path, params);
        x.http().post(requestParams, new ApiCallback(be, flag) {

            @Override
            public void success(String result) {

            }
        });

    }

}
