/*
 * Base for the app's fragments. It injects views through xUtils and watches the user's token to
 * decide when a subclass must reload. It also turns network callbacks into the handleResult and
 * handleError hooks. Every failure reaches handleError as an Error code: 0 for a request error, -1
 * for a token failure, -2 for no network and -3 for server not found. Subclasses override
 * syncUserToken, calling super first so lastToken is recorded, and override only the handle
 * methods they need.
 */
package com.rallevel.zuanke8.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallevel.zuanke8.BaseActivity;
import com.rallevel.zuanke8.entity.BaseEntity;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.util.ApiConfig;

import org.xutils.x;

public class BaseFragment extends Fragment implements View.OnClickListener,BaseEntity {

    /**
     * Set in onAttach by casting the host activity; a host that is not a BaseActivity throws
     * ClassCastException there.
     */
    public BaseActivity activity;
    private boolean viewCreated = false;
    public int pageIndex = 0;
    public int count = 0;
    public boolean hasLoaded = false;
    public String lastToken = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marks that injection happened here, so onViewCreated does not inject the same view a
        // second time.
        viewCreated = true;
        Log.e("**/Fragment ",getClass().getSimpleName());
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Still false only when a subclass replaces onCreateView without calling this one.
        if (!viewCreated) {
            x.view().inject(this, getView());
        }
    }

    public void onClick(View v) {}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.v("111", "setUserVisibleHint--" + isVisibleToUser + "..." + getClass().getName());
        // On the first visible call the fragment syncs and is marked loaded. Later visits sync
        // only when the stored token differs, e.g. lastToken "a" with current token "b" reloads,
        // while "a" with "a" does nothing.
        if (isVisibleToUser) {
            if (!hasLoaded) {
                syncUserToken();
                hasLoaded = !hasLoaded;
            } else {
                if (!lastToken.equals(UserInfo.getInstance().userToken)) {
                    //已经加载过，token不一样了，需要同步数据
                    syncUserToken();
                }
            }
        }
    }

    /**
     * 用户token有变化需要做同步数据的事情写在这里
     */
    public void syncUserToken(){
        lastToken = UserInfo.getInstance().userToken;
    }

    @Override
    public void onSuccess(Result result, int requestType) {
        // Result codes other than 1, 0 and -1 reach no hook at all.
        if (result.ResultCode == 1) {
            //返回结果码等于1：成功
            handleResult(result, requestType);
        } else if (result.ResultCode == 0){
            //返回结果码等于0：请求错误
            Error error = new Error();
            error.code = 0;
            error.msg = result.ResultMessage;
            handleError(error, requestType);
        } else if (result.ResultCode == -1) {
            //返回结果码等于-1：token验证失败
            Error error = new Error();
            error.code = -1;
            error.msg = result.ResultMessage;
            handleError(error, requestType);
        }
    }

    @Override
    public void onFailed(Error error, int requestType) {
        // Network state is checked first, so without a connection every failure becomes code -2,
        // whatever code came in.
        if (!ApiConfig.isNetworkAvailable(activity)){
            //没有网络
            Error nError = new Error();
            nError.code = -2;
            nError.msg = Error.noNetText;
            handleError(nError, requestType);
        }else {
            if (error.code == 0){
                //请求错误
                handleError(error, requestType);
            }else if (error.code == -1) {
                //token验证失败，清空并保存用户信息
                handleError(error, requestType);
                // Runs after handleError, so the subclass sees the failure before the stored user
                // info is cleared and saved.
                UserInfo.getInstance().clearUserInfo();
                UserInfo.getInstance().saveUserInfo(activity);
            }else {
                //找不到服务器
                Error sError = new Error();
                sError.code = -3;
                sError.msg = Error.noFoundText;
                handleError(sError, requestType);
            }
        }
    }

    @Override
    public void onFinished(int requestType) {
        handleFinished(requestType);
    }

    /**
     * Empty hooks; subclasses override only the ones they need.
     */
    public void handleResult(Result result, int requestType) {
    }

    public void handleError(Error error, int requestType) {
    }

    public void handleFinished(int requestType) {
    }

}
