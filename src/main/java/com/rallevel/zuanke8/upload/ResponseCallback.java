/*
 * Receives OkHttp results for calls made by RequestFactory and gives them to a BaseEntity listener
 * on the UI thread through the Activity's runOnUiThread. An HTTP success has its body read and is
 * checked the same way as in ApiCallback: ResultCode "1" goes to success, other codes or bad JSON
 * become an Error. An empty body, an HTTP error status or a network failure becomes error code -3.
 * Unlike ApiCallback, onFinished is sent before the result, so listeners must not rely on it
 * coming last.
 */
package com.rallevel.zuanke8.upload;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.app.Activity;
import android.util.Log;

import com.rallevel.zuanke8.entity.BaseEntity;
import com.rallevel.zuanke8.entity.Error;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseCallback implements Callback {
    /**
     * The response is stored in a field so the Runnable below can read the body.
     */
    Response mresponse;
    private Activity context;
    private BaseEntity be;
    int flag; // 回调Flag
    public ResponseCallback(Activity context, BaseEntity listener, int flag){
        this.context = context;
        this.be = listener;
        this.flag = flag;
    }
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        this.mresponse = response;
        // OkHttp calls this on a background thread, and the listener must run on the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sent first here, before any success or failure callback for this flag.
                be.onFinished(flag);

                if (response.isSuccessful()) {

                    String s = null;
                    try {
                        // string() consumes the body, so it can be read only once. An IOException
                        // leaves s null, which the empty check below handles.
                        s = ResponseCallback.this.mresponse.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Both a null and an empty body are treated as the transport failure -3, not
                    // as a parse error.
                    if (s == null || s.equals("")) {
                        Error error = new Error();
                        error.code = -3;
                        error.msg = Error.noFoundText;
                        be.onFailed(error, flag);
                        return;
                    }
                    Log.v("111", "onSuccess--" + s);
                    try {
                        String retCode, retMsg;
                        JSONObject jsonObj = new JSONObject(s);
                        // ResultCode 请求结果返回
                        retCode = jsonObj.getString("ResultCode");
                        if (retCode.equals("1")) {
                            success(s);
                        } else {
                            Error error = new Error();
                            retMsg = jsonObj.getString("ResultMessage");
                            // The same login prompt text as in ApiCallback is mapped to -1.
                            if (retMsg.equalsIgnoreCase("请先登录后才能继续浏览")) {
                                error.code = -1;
                                error.msg = retMsg;

                            } else {
                                error.code = Integer.valueOf(retCode);
                                error.msg = retMsg;
                            }
                            be.onFailed(error, flag);
                        }
                    } catch (JSONException e) {
                        Error error = new Error();
                        // Code 100 marks a body that is not JSON or lacks an expected key.
                        error.code = 100;
                        be.onFailed(error, flag);
                        e.printStackTrace();
                    }

                } else {
                    // The body is not read on this path, so it is closed here to release the
                    // connection.
                    response.close();
                    Error error = new Error();
                    error.code = -3;
                    error.msg = Error.noFoundText;
                    be.onFailed(error, flag);
                }
            }
        });
    }
    @Override
    public void onFailure(Call call, IOException e) {
        // Network failures and cancelled calls both arrive here and are reported as -3 after
        // onFinished.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                be.onFinished(flag);
                Error error = new Error();
                error.code = -3;
                error.msg = Error.noFoundText;
                be.onFailed(error, flag);

            }
        });

    }
    /**
     * Called on the UI thread only when ResultCode is "1", with the full response text.
     */
    public abstract void success(String response);
}
