/*
 * Collects a comment for one post and submits it to the server's comment endpoint. The post and
 * topic ids come from the launching intent as "pid" and "tid". Submitting shows a loading dialog,
 * posts the signed request through xUtils, and dismisses the dialog when the call finishes. If the
 * server reports success, the activity hands the text back to its caller and closes; the server's
 * message is toasted either way.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;
import com.rallevel.zuanke8.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_setrate)
public class SetRateScoreActivity extends BaseActivity
{
    @ViewInject(R.id.a_s_content)
    EditText contentEdit;

    /**
     * Created on the first submit and reused on later ones; onFinished dismisses it after every
     * request ends.
     */
    LoadingDialog loadingDialog;

    String postId, topicId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        postId = getIntent().getStringExtra("pid");
        topicId = getIntent().getStringExtra("tid");
        Log.v("111", "pid--" + postId);
    }

    @Event(R.id.a_base_back)
    private void onBackClick(View view)
    {
        finish();
    }

    @Event(R.id.a_s_submit)
    private void onSubmitClick(View view)
    {
        String content = contentEdit.getText().toString();
        // Only an exactly empty string is rejected, so text made only of spaces is still sent.
        if(!content.equals(""))
        {
            if(loadingDialog == null)
            {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.show();

            submitComment(content);
        }
        else
        {
            Toast.makeText(this, "请填写点评内容", Toast.LENGTH_SHORT).show();
        }
    }

    public void submitComment(final String content)
    {
        String url = ApiConfig.baseUrl + ApiConfig.setComment;
        // The topic id, post id and comment text go as query parameters on a signed POST.
        SignedRequestParams params = new SignedRequestParams(this, url);
        params.addQueryStringParameter("Tid", topicId);
        params.addQueryStringParameter("Pid", postId);
        params.addQueryStringParameter("Content", content);

        x.http().post(params, new Callback.CommonCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                // The body is handed to parseResult. onError toasts a generic failure, and
                // onFinished runs after either path.
                parseResult(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback)
            {
                Toast.makeText(SetRateScoreActivity.this, "点评失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex)
            {
            }

            @Override
            public void onFinished()
            {
                // Besides dismissing the dialog, onFinished hides the soft keyboard using the
                // decor view's window token.
                loadingDialog.dismiss();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }

            public void parseResult(String result)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("ResultCode");
                    String message = jsonObject.getString("ResultMessage");

                    // Only ResultCode 1 counts as success, and the caller then gets RESULT_OK with
                    // the submitted text under "content". On any other code the screen stays open
                    // and only the message is shown.
                    if(code == 1)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("content", content);

                        SetRateScoreActivity.this.setResult(RESULT_OK, intent);
                        SetRateScoreActivity.this.finish();
                    }

                    Toast.makeText(SetRateScoreActivity.this, message, Toast.LENGTH_SHORT).show();
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(SetRateScoreActivity.this, "点评失败", Toast.LENGTH_LONG).show();
                }
            }

        });
    }
}
