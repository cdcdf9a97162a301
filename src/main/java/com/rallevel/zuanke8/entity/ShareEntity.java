/*
 * Fetches share details for one source item. It sends a signed POST to the sharePara endpoint with
 * the source type and id as query parameters. The reply holds the title, text, link and cover to
 * share, and is passed with the flag to the BaseEntity listener.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;

import org.xutils.x;

public class ShareEntity {
    Context context;
    BaseEntity be;

    public ShareEntity(Fragment fragment) {
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public ShareEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    public void request(final int flag, String sourceId, String sourceType) {
        String url = ApiConfig.baseUrl + ApiConfig.sharePara;
        SignedRequestParams post = new SignedRequestParams(context, url);
        // The keys are spelled "SouceType" and "SouceID" and must match what the server reads.
        // Note that the method takes the id before the type.
        post.addQueryStringParameter("SouceType", sourceType);
        post.addQueryStringParameter("SouceID", sourceId);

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

    public class Info {
        public long ID;
        public int SouceType;
        public String Reason;
        public String Title;
        public String Mark;
        public String ShareUrl;
        public String Cover;
    }
}
