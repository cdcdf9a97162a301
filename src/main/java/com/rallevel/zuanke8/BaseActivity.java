/*
 * Tracks the login token across resumes, so a screen can notice that the user logged in or out
 * while it was in the background. It maps raw entity callbacks onto onRequestResult and
 * onRequestError with a small set of error codes: 0 for a server message, -1 for an expired token,
 * -2 for no network and -3 for any other failure. Open and close animations are matched by the
 * target's class.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.rallevel.zuanke8.entity.BaseEntity;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.util.ApiConfig;
import com.rallevel.zuanke8.view.SwipeBackLayout;

import org.xutils.x;

/**
 * Base for all screens: runs xUtils injection, attaches swipe-back, chooses transitions, and turns
 * entity callbacks into onRequestResult/onRequestError.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener, BaseEntity {

    public SwipeBackLayout swipeBackLayout;
    public int lastVisiblePosition = 0;
    public int scrollDy = 0;
    /**
     * A snapshot of the token taken at the first resume or the last token change. It is compared
     * with the current token on each later resume.
     */
    public String userToken = "";  //用户token
    public boolean firstResume = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("**/Activity ", this.getClass().getSimpleName());
        // Injection runs first, so subclasses using @ContentView already have their views.
        // Subclasses that call setContentView themselves do so after super.onCreate.
        x.view().inject(this);
        swipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.base, null);
        swipeBackLayout.attach(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The short class name is relative to the app package, hence the leading dot.
        if (intent != null && intent.getComponent() != null &&
                intent.getComponent().getShortClassName().equals(".ImageActivity")) {
            overridePendingTransition(R.anim.push_0_enter, R.anim.push_0_exit);
        } else {
            overridePendingTransition(R.anim.push_left_enter, R.anim.push_left_exit);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (intent != null && intent.getComponent() != null &&
                (intent.getComponent().getShortClassName().equals(".LoginActivity") ||
                        intent.getComponent().getShortClassName().equals(".ReplyPostActivity"))) {
            overridePendingTransition(R.anim.push_bottom_enter, R.anim.push_bottom_exit);
        } else {
            overridePendingTransition(R.anim.push_left_enter, R.anim.push_left_exit);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //检测用户登录状态是否已发生变化
        if (firstResume) {
            firstResume = false;
            userToken = UserInfo.getInstance().userToken;
        } else if (!userToken.equals(UserInfo.getInstance().userToken)) {
            onTokenChanged();
        }
    }

    //查看页面是否是未登录状态，应该重写该方法，并写入重新刷新数据的请求
    public void onTokenChanged() {
        // Overrides must call super, or the snapshot is never updated and onTokenChanged fires on
        // every resume.
        userToken = UserInfo.getInstance().userToken;
    }

    @Override
    public void finish() {
        super.finish();
        // These close animations mirror the ones chosen when the same screens were opened.
        if (this instanceof LoginActivity || this instanceof ReplyPostActivity) {
            overridePendingTransition(R.anim.push_top_enter, R.anim.push_top_exit);
        } else if (this instanceof ImageActivity) {
            overridePendingTransition(R.anim.push_1_enter, R.anim.push_1_exit);
        } else {
            overridePendingTransition(R.anim.push_right_enter, R.anim.push_right_exit);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /** 请求结果返回后的一些统一处理 */

    @Override
    public void onSuccess(Result result, int requestType) {
        // Only ResultCode 1, 0 and -1 are dispatched. Any other code reaches neither handler.
        if (result.ResultCode == 1) {
            onRequestResult(result, requestType);
        } else if (result.ResultCode == 0) {
            Error error = new Error();
            error.code = 0;
            error.msg = result.ResultMessage;
            onRequestError(error, requestType);
        } else if (result.ResultCode == -1) {  /** token过期 */
            Error error = new Error();
            error.code = -1;
            error.msg = result.ResultMessage;
            onRequestError(error, requestType);
        }
    }

    @Override
    public void onFailed(Error error, int requestType) {
        // 统一对网络异常等情况的处理
        if (!ApiConfig.isNetworkAvailable(this)) {
            Error error2 = new Error();
            error2.code = -2;
            error2.msg = Error.noNetText;
            onRequestError(error2, requestType);
        } else if (error.code == 0) {
            onRequestError(error, requestType);
        } else if (error.code == -1) {
            onRequestError(error, requestType);
            // Clearing and saving the user info changes the token, so other screens see
            // onTokenChanged when they next resume.
            UserInfo.getInstance().clearUserInfo();
            UserInfo.getInstance().saveUserInfo(this);
        } else {
            // Any other failure code is replaced by -3 with the not-found text.
            Error error2 = new Error();
            error2.code = -3;
            error2.msg = Error.noFoundText;
            onRequestError(error2, requestType);
        }
    }

    @Override
    public void onFinished(int requestType) {
        onRequestFinished(requestType);
    }


    public void onRequestResult(Result result, int requestType) {
    }

    public void onRequestError(Error error, int requestType) {
    }

    //请求被处理完成
    public void onRequestFinished(int requestType) { }
}
