/*
 * Holds the logged-in user's session as a single shared instance in the static field info. That
 * instance is created lazily by getInstance and replaced by clearUserInfo, loadUserInfo and
 * updateUserInfo. Those instance methods write to the static field, not to this, so a reference
 * fetched earlier may go stale and callers should call getInstance again afterwards. The formhash
 * stored here is read by the rate and report submissions.
 */
package com.rallevel.zuanke8.entity;

import android.content.Context;

import com.rallevel.zuanke8.App;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static UserInfo info;

    public String sessionid = "";
    public String formhash = "";
    public String userToken = "";
    public int UserID = 0;
    public String UserName = "未登录";
    public String avatar = "";
    public String groupTitle = "未分组";
    public int Integral = 0;
    public int Readaccess = 0;

    public static UserInfo getInstance() {
        if (info == null)
            info = new UserInfo();
        return info;
    }

    private UserInfo() {

    }

    public void clearUserInfo() {
        info = new UserInfo();
    }

    public void loadUserInfo(Context context) {
        // A null result from App.loadObject is replaced by a default instance, so this method
        // never leaves info null.
        info = (UserInfo) App.loadObject(context, "user");
        if (info == null)
            info = new UserInfo();
    }

    public void saveUserInfo(Context context) {
        // Saves the static info under the key "user", the same key loadUserInfo reads.
        App.saveObject(info, context, "user");
    }

    /**
     * Writes into the static info, not this, and a null data resets everything to defaults. An
     * empty UserName becomes "未登录", but an empty Level becomes "" rather than "未分组".
     */
    public void updateUserInfo(UserInfoEntity.Info data) {
        if (data != null) {
            info.sessionid = data.sessionid == null ? "" : data.sessionid;
            info.formhash = data.formhash == null ? "" : data.formhash;
            info.userToken = data.UserToken == null ? "" : data.UserToken;
            info.UserID = data.UserID;
            info.UserName = data.UserName == null || data.UserName.equals("") ? "未登录" : data.UserName;
            info.Readaccess = data.Readaccess;
            info.avatar = data.Headimg == null || data.Headimg.equals("") ? "" : data.Headimg;
            info.groupTitle = data.Level == null || data.Level.equals("") ? "" : data.Level;
            info.Integral = data.Integral;
        } else {
            info = new UserInfo();
        }
    }
}
