/*
 * Uploads one image file for a forum post through RequestFactory's upload request rather than
 * xUtils. The parsed reply goes to the BaseEntity listener with the caller's flag. The attachment
 * id and image string come back nested under data.ret.
 */
package com.rallevel.zuanke8.entity;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.upload.RequestFactory;
import com.rallevel.zuanke8.upload.ResponseCallback;

import java.io.File;
import java.util.HashMap;

public class ImageEntity {

    Context context;
    BaseEntity be;

    public ImageEntity(Fragment fragment) {
        this.context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public ImageEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    /**
     * path must name a local file, since it is wrapped in a File for the upload. The context is
     * cast to Activity for ResponseCallback, so an instance built from a non-Activity context
     * throws ClassCastException here.
     */
    public void request(String uid, String fid, String path, String hash, final int flag) {
        HashMap<String, String> params = new HashMap<>();
        params.put("module", "forumupload");
        params.put("uid", uid);
        params.put("fid", fid);
        params.put("hash", hash);
        params.put("simple", "1");
        params.put("type", "image");
        // simple=1 and type=image are sent on every upload.
        RequestFactory.createUploadRequest(params, new File(path)).enqueue(new ResponseCallback((Activity) context, be, flag) {
            @Override
            public void success(String response) {
                Entity entity = Result.parseToT(response, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    /**
     * The result is nested two levels deep: Entity.data is a Ret, and Ret.ret is the Info.
     */
    public class Entity extends Result {
        public Ret data;
    }


    public class Ret {
        public Info ret;
    }

    public class Info {
        public String aId;
        public String image;
    }
}
