/*
 * Loads one page of threads started by a given user through the userthread module, with uid and
 * page in a signed form map. The reply is parsed into a list of thread items plus the server's
 * page size, then handed with the flag to the BaseEntity listener.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rallevel.zuanke8.net.ApiCallback;
import com.rallevel.zuanke8.net.SignedRequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xutils.x;

public class ThemeEntity {
    Context context;
    BaseEntity be;

    public ThemeEntity(Fragment fragment) {
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public ThemeEntity(Context context) {
        this.context = context;
        be = (BaseEntity) context;
    }

    public void request(String uid, final int flag, int page) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("module", "userthread");
        params.put("uid", uid);
        // The page is sent as text, so page 2 becomes "2".
        params.put("page", String.valueOf(page));

        SignedRequestParams post = new SignedRequestParams(context, params);
        x.http().post(post, new ApiCallback(be, flag) {
            @Override
            public void success(String result) {
                Entity entity = Result.parseToT(result, Entity.class);
                be.onSuccess(entity, flag);
            }
        });
    }

    public class Entity extends Result {
        public DataList data;
    }

    public class DataList {
        public ArrayList<Info> data;
        public int perpage;
    }

    /**
     * Adds forum name and id, last post time and poster, and creation time to the fields inherited
     * from CommonInfo.
     */
    public class Info extends CommonInfo {
        public String forumname;
        public String lastpost;
        public String lastposter;
        public String dateline;
        public String fid;
    }
}
