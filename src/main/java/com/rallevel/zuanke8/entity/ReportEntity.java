/*
 * Drives reporting a post in two calls: request loads the report form, whose reasons come back in
 * Entity, and requestReport submits the chosen message. Both post module=report through
 * SignedRequestParams with inajax set, and pass the parsed reply with the flag to the BaseEntity
 * listener. The submit step takes the form hash from the shared UserInfo singleton, so the user
 * data must be loaded first.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;

import java.util.HashMap;

import org.xutils.x;

public class ReportEntity {
    Context context;
    BaseEntity be;

    public ReportEntity(Fragment fragment) {
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public ReportEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    public void request(String fid, String tid, String pid, final int flag) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("module", "report");
        params.put("inajax", "1");
        params.put("infloat", "yes");
        params.put("fid", fid);
        params.put("tid", tid);
        // The post id is sent under the key "rid", as it is again in requestReport.
        params.put("rid", pid);

        SignedRequestParams post = new SignedRequestParams(context, params);
        x.http().post(post, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public void requestReport(String fid, String pid, String message, final int flag) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("formhash", UserInfo.getInstance().formhash);
        params.put("module", "report");
        params.put("inajax", "1");
        params.put("reportsubmit", "yes");
        // The report type is fixed to a post, so this method reports posts only.
        params.put("rtype", "post");
        params.put("message", message);
        params.put("fid", fid);
        params.put("rid", pid);

        SignedRequestParams post = new SignedRequestParams(context, params);
        x.http().post(post, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                // Only the base ResultCode and ResultMessage are read from the submit reply, and a
                // body that cannot be parsed yields null.
                Result entity = Result.parseToT(result, Result.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public class Entity extends Result {
        public Reason data;
    }

    public class Reason {
        public ReasonList reasonlist;
    }

    public class ReasonList {
        public String reason;
    }
}
