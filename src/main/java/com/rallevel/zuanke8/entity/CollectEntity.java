/*
 * Lists the user's favourite threads and adds or removes single favourites through the signed web
 * API. Each method puts the form fields in a map and lets SignedRequestParams move module and
 * formhash into the signed URL, with the rest sent as request parameters. ApiCallback accepts a
 * reply only when ResultCode is "1", and the success override parses it into the matching response
 * type. Adding a favourite returns a favid, and removing one needs that favid rather than the
 * thread id, so callers should keep the value from CEntity.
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

public class CollectEntity {

    Context context;

    // 请求回调接口
    BaseEntity be;

    public CollectEntity(Fragment fragment){
        context = fragment.getActivity();
        be = (BaseEntity) fragment;
    }

    public CollectEntity(Context context){
        this.context = context;
        be = (BaseEntity) context;
    }



    public class Info {

        public String author;
        public String avatar;
        public String dateline;
        public String description;
        public String favid;
        public String id;
        public String idtype;
        public String replies;
        public String spaceuid;
        public String title;
        public String views;
    }

    /**
     * count and perpage arrive as strings, so the caller must parse them to work out how many
     * pages exist.
     */
    public class Data {

        public String count;
        public ArrayList<Info> list;
        public String perpage;
    }

    public class Entity extends Result {

        public Data data;
    }

    /**
     * Only module and page go into the request, and the session comes from UserInfo inside
     * SignedRequestParams.
     */
    public void request(final String uid, int page, final int flag) {

        Map<String, String> map = new HashMap<>();
        map.put("module", "myfavthread");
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

    public class CInfo {
        public String favid;
    }

    public class CEntity extends Result {

        public CInfo data;

    }

    /**
     * formhash is read from UserInfo when the call is made, so it must already be filled in,
     * typically after login, or the server gets an empty or null value.
     */
    public void requestCollect(String id, final int flag) {

        Map<String, String> map = new HashMap<>();
        map.put("module", "favthread");
        map.put("inajax", "1");

        map.put("favoritesubmit", "yes");
        map.put("formhash", UserInfo.getInstance().formhash);
        map.put("id", id);
        RequestParams params = new SignedRequestParams(context, map);

        x.http().post(params, new ApiCallback(be, flag) {
            @Override
            public void success(String s) {
                // CEntity.data.favid is the handle requestUnCollect needs later to delete this
                // favourite.
                CEntity entity = Result.parseToT(s, CEntity.class);

                be.onSuccess(entity, flag);
            }
        });
    }

    /**
     * The reply carries no data the caller needs, so it is parsed into a plain Result and only its
     * status matters.
     */
    public void requestUnCollect(String favid,final int flag ) {

        Map<String, String> map = new HashMap<>();
        map.put("module", "favthread");
        map.put("inajax", "1");

        map.put("deletesubmit", "yes");
        map.put("formhash", UserInfo.getInstance().formhash);
        map.put("favid", favid);
        map.put("type", "all");
        map.put("op", "delete");
        RequestParams params = new SignedRequestParams(context, map);

        x.http().post(params, new ApiCallback(be, flag) {
            @Override
            public void success(String s) {
                Result entity = Result.parseToT(s, Result.class);

                be.onSuccess(entity, flag);
            }
        });
    }
}
