/*
 * Runs the three requests that produce the user's session data: password login, login through an
 * external channel by open id, and a refresh of the current user's info. Each posts a signed
 * request to its own ApiConfig endpoint and parses the reply into the same Entity. Its Info is the
 * shape UserInfo.updateUserInfo copies from, and the parsed result goes with the flag to the
 * BaseEntity listener.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.xutils.x;

public class UserInfoEntity implements Serializable {
    Context context;
    BaseEntity be;

    public UserInfoEntity(Fragment fragment) {
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public UserInfoEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    public void request(String userName, String userPass, final int flag) {
        Map<String, String> params = new HashMap<String, String>();
        // The form keys are sent exactly as "UserName" and "UserPass".
        params.put("UserName", userName);
        params.put("UserPass", userPass);

        String url = ApiConfig.baseUrl + ApiConfig.userLogin;
        SignedRequestParams post = new SignedRequestParams(context, url, params);
        x.http().post(post, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public void otherRequest(String OpenId, String Sid, final int flag) {
        Map<String, String> params = new HashMap<String, String>();
        // The keys are "OpenID" and "Sid", and the method parameters map onto them in that order.
        params.put("OpenID", OpenId);
        params.put("Sid", Sid);

        String url = ApiConfig.baseUrl + ApiConfig.channelLogin;
        SignedRequestParams post = new SignedRequestParams(context, url, params);
        x.http().post(post, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public void requestUserInfo(final int flag) {
        String url = ApiConfig.baseUrl + ApiConfig.myInfo;
        // No form fields are added here; the request carries only what SignedRequestParams builds
        // from the context and url.
        SignedRequestParams post = new SignedRequestParams(context, url);
        x.http().post(post, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public class Entity extends Result {
        public Info data;
    }

    /**
     * UserInfo.updateUserInfo copies UserToken into userToken, Level into groupTitle and Headimg
     * into avatar, so renaming these fields changes what it stores.
     */
    public class Info {
        public int UserID;
        public String UserName;
        public String sessionid;
        public String UserToken;
        public String Level;
        public int Readaccess;
        public String Headimg;
        public int Integral;
        public String RegDate;
        public String Tel;
        public String City;
        public String formhash;
        public String Sex;
        public int NoRead;
    }
}
