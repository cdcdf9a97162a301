/*
 * Sends write actions whose reply only needs its status or a small id: post comments, reports,
 * replies and new threads. Two transports are used. requestComment, requestReplyPost and
 * requestPubPostWithAttachments build an OkHttp call through RequestFactory and finish in
 * ResponseCallback, which switches to the UI thread through the Activity kept in context.
 * requestReport and requestPubPost go through SignedRequestParams and xUtils with ApiCallback.
 * Every path sends its result or error to the same BaseEntity listener along with the caller's
 * flag.
 */
package com.rallevel.zuanke8.entity;

import okhttp3.Call;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.upload.RequestFactory;
import com.rallevel.zuanke8.upload.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 通用返回为entity
 */
public class CommonResultEntity {

    /**
     * Kept as an Activity, not a Context, because ResponseCallback needs runOnUiThread.
     */
    Activity context;

    // 请求回调接口
    BaseEntity be;

    /**
     * The fragment must be attached, or getActivity returns null and a later ResponseCallback
     * cannot post to the UI thread.
     */
    public CommonResultEntity(Fragment fragment){
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public CommonResultEntity(Activity context){
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * The form is GBK-encoded by RequestFactory, and module goes into the URL while the other
     * entries, formhash included, go into the body.
     */
    public void requestComment(String tid,String pid,String msg, final int flag) {

        HashMap<String,String>map = new HashMap<>();

        map.put("module", "comment");
        map.put("inajax", "1");
        map.put("formhash", UserInfo.getInstance().formhash);
        map.put("comment", "yes");

        map.put("commentsubmit", "yes");
        map.put("tid", tid);
        map.put("pid", pid);
        map.put("message", msg);
        Call call = RequestFactory.createPostRequest(map);
        call.enqueue(new ResponseCallback(context, be, flag) {
            @Override
            public void success(String response) {
                Result entity = Result.parseToT(response, Result.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    //举报
    public void requestReport(String fid,String rid,String msg, final int flag) {

        HashMap<String,String>map = new HashMap<>();
        map.put("formhash", UserInfo.getInstance().formhash);
        map.put("module", "report");
        map.put("inajax", "1");

        map.put("reportsubmit", "yes");
        map.put("rtype", "post");
        map.put("message", msg);
        map.put("fid", fid);
        map.put("rid", rid);

        // Reports go through the signed xUtils path, so formhash and module are moved into the
        // signed URL.
        send(map, flag);


    }



    public class ReasonList{
        public String reason;

    }
    public class Reason{

        public ReasonList reasonlist;

    }

    public class Entity extends Result {



        public Reason data;

    }

    /**
     * Shared by requestReport. Any reply with ResultCode "1" is parsed as a plain Result.
     */
    private void send(HashMap<String,String>map, final int flag){
        RequestParams params = new SignedRequestParams(context, map);
        x.http().post(params, new ApiCallback(be, flag) {
            @Override
            public void success(String s) {
                Result entity = Result.parseToT(s, Result.class);

                be.onSuccess(entity, flag);
            }
        });
    }

    /**
     * mobiletype is fixed to "2", and the reply is read only for its status.
     */
    public void requestReplyPost(String tid,String msg, final int flag) {

        HashMap<String,String>map = new HashMap<>();
        map.put("formhash", UserInfo.getInstance().formhash);
        map.put("module", "sendreply");
        map.put("message", msg);

        map.put("replysubmit", "yes");
        map.put("tid", tid);
        map.put("mobiletype","2");

        Call call = RequestFactory.createPostRequest(map);
        call.enqueue(new ResponseCallback(context, be, flag) {
            @Override
            public void success(String response) {
                Result entity = Result.parseToT(response, Result.class);
                be.onSuccess(entity, flag);
            }
        });
    }



    public class PostInfo {

        public String pid;
        public String tid;
    }

    public class PostEntity extends Result {

        public PostInfo data;

    }
    //发表
    public void requestPubPost(String fid,String message,String readperm,String typeid,String subject, final int flag) {
        // Uses the signed xUtils path, unlike the attachment version below, so formhash is signed
        // here.
        HashMap<String,String>map = new HashMap<>();
        map.put("formhash", UserInfo.getInstance().formhash);
        map.put("module", "newthread");
        map.put("fid", fid);
        map.put("message", message);
        map.put("readperm", readperm);

        map.put("typeid", typeid);
        map.put("subject", subject);
        map.put("allownoticeauthor", "1");
        map.put("allowphone", "1");

        map.put("topicsubmit", "yes");


        RequestParams params = new SignedRequestParams(context, map);
        // The header and charset are both set to GBK so that the encoded parameters match the
        // content type the server is told about.
        params.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=GBK");
        params.setCharset("GBK");
        x.http().post(params, new ApiCallback(be, flag) {
            @Override
            public void success(String s) {
                // PostEntity.data holds the new thread's tid and pid.
                PostEntity entity = Result.parseToT(s, PostEntity.class);

                be.onSuccess(entity, flag);
            }
        });
    }
    /**
     * flag is not declared final here, but the anonymous callback only reads it, which Java allows
     * for an effectively final parameter.
     */
    public void requestPubPostWithAttachments(ArrayList<String>list, String fid,String message,String readperm,String typeid,String subject, int flag){
        HashMap<String,String>map = new HashMap<>();

        map.put("module", "newthread");
        map.put("fid", fid);
        map.put("message", message);
        map.put("readperm", readperm);

        map.put("typeid", typeid);
        map.put("subject", subject);
        map.put("allownoticeauthor", "1");
        map.put("allowphone", "1");

        map.put("topicsubmit", "yes");

        // Each string in list becomes a form key with value "0". Duplicate names collapse into one
        // key, and an empty list adds nothing.
        for(String s:list){
            map.put(s,"0");
        }

        // No formhash is put in the map, because RequestFactory always adds the one from UserInfo
        // to the URL.
        Call call = RequestFactory.createPostRequest(map);
        call.enqueue(new ResponseCallback(context, be, flag) {
            @Override
            public void success(String response) {
                // The reply is parsed as PostEntity but typed as Result, so the caller must cast
                // it to read tid and pid.
                Result entity = Result.parseToT(response, PostEntity.class);
                be.onSuccess(entity, flag);
            }
        });
    }
}
