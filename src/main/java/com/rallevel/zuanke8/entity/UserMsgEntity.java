/*
 * Handles private messages with one user. request loads the conversation through the mypm module
 * with a signed xUtils POST, while requestSendPrivate sends a new message through RequestFactory
 * and ResponseCallback. Both parse the reply with Result.parseToT and pass it with the flag to the
 * BaseEntity listener. The context is kept as an Activity, which is what the send path passes to
 * ResponseCallback.
 */
package com.rallevel.zuanke8.entity;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.upload.RequestFactory;
import com.rallevel.zuanke8.upload.ResponseCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.xutils.x;

public class UserMsgEntity {
    Activity context;
    BaseEntity be;

    public UserMsgEntity(Fragment fragment) {
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public UserMsgEntity(Activity context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    public void request(String toUid, final int flag) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("module", "mypm");
        params.put("subop", "view");
        params.put("touid", toUid);

        SignedRequestParams post = new SignedRequestParams(context, params);
        x.http().post(post, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public void requestSendPrivate(String message, String toUid, final int flag) {
        try {
            // The text is percent-encoded in GBK before it goes into the map, so "a b" becomes
            // "a+b". If the platform lacks GBK, the stack trace is printed and the raw text is
            // sent.
            message = URLEncoder.encode(message, "gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("module", "sendpm");
        params.put("pmsubmit", "yes");
        params.put("message", message);
        params.put("touid", toUid);

        RequestFactory.createPostRequest(params).enqueue(new ResponseCallback(context, be, flag) {
            @Override
            public void success(String result) {
                // Only the base status code and message are read, and an unparsable body gives
                // null.
                Result entity = Result.parseToT(result, Result.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public class Entity extends Result {
        public Data data;
    }

    public class Data {
        public ArrayList<Info> list;
    }

    /**
     * Every field, including counts and flags such as noread and isnew, arrives as a string.
     */
    public class Info {
        public String plid;
        public String touid;
        public String tousername;
        public String message;
        public String lastdateline;
        public String noread;
        public String toavatar;
        public String fromavatar;
        public String isnew;
        public String pmnum;
    }
}
