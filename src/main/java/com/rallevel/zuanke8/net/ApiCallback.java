/*
 * Adapts xUtils string callbacks to BaseEntity. It parses each reply as JSON and calls the
 * subclass's success only when ResultCode equals "1". Any other code becomes an Error sent to
 * onFailed, as do unparsable replies and transport errors. onFinished is passed through to the
 * listener, so each request also ends with one finished signal carrying the same flag.
 */
package com.rallevel.zuanke8.net;

import android.util.Log;

import com.rallevel.zuanke8.entity.BaseEntity;
import com.rallevel.zuanke8.entity.Error;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 请求回调
 */
public abstract class ApiCallback implements Callback.CommonCallback<String> {
    // 请求回调接口
    BaseEntity be;

    int flag; // 回调Flag

    public ApiCallback(BaseEntity listener, int flag) {
        be = listener;
        this.flag = flag;
    }

    // 调用该方法需要重写
    public abstract void success(String response);

    @Override
    public void onSuccess(String s) {
        Log.v("111", "onSuccess--" + s);
        try {
            String retCode, retMsg;
            JSONObject jsonObj = new JSONObject(s);
            // ResultCode 请求结果返回
            retCode = jsonObj.getString("ResultCode");
            // ResultCode is compared as a string, so a numeric 1 in the JSON also matches because
            // getString returns its text.
            if (retCode.equals("1")) {
                success(s);
            } else {
                Error error = new Error();
                retMsg = jsonObj.getString("ResultMessage");
                // This one fixed ResultMessage text, a login prompt, is mapped to -1 so listeners
                // can spot it no matter what number the server used.
                if (retMsg.equalsIgnoreCase("请先登录后才能继续浏览")) {
                    error.code = -1;
                    error.msg = retMsg;

                } else {
                    // Here retCode must be numeric text, e.g. "-5" becomes -5.
                    error.code = Integer.valueOf(retCode);
                    error.msg = retMsg;
                }
                be.onFailed(error, flag);
            }
        } catch (JSONException e) {
            // Code 100 means the body was not JSON or had no ResultCode or ResultMessage key. msg
            // is left unset.
            Error error = new Error();
            error.code = 100;
            be.onFailed(error, flag);
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable throwable, boolean isOnCallback) {
        Log.v("111", "onError--" + throwable.toString());
        Error error = new Error();
        // -3 is used for any transport-level failure, with the same fixed text that
        // ResponseCallback uses.
        error.code = -3;
        error.msg = Error.noFoundText;
        be.onFailed(error, flag);
    }

    @Override
    public void onCancelled(Callback.CancelledException e) {
    }

    /**
     * xUtils calls this after onSuccess, onError or onCancelled, so here the listener gets
     * onFinished after the result.
     */
    @Override
    public void onFinished() {
        be.onFinished(flag);
    }
}
