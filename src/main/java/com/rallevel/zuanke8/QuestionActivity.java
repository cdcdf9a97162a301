/*
 * Lets the user type a question and submits it to the server. Tapping submit rejects empty text
 * with a prompt. Otherwise it shows a loading dialog and posts the text as the content parameter
 * of a SignedRequestParams request for ApiConfig.baseUrl plus createPost. The callback parses the
 * JSON reply and toasts its ResultMessage, and it clears the input only when ResultCode is 1.
 * Transport errors and malformed JSON both end in a failure toast, and once the request finishes
 * the dialog closes and the soft keyboard hides.
 */
package com.rallevel.zuanke8;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_question)
public class QuestionActivity extends BaseActivity{
    @ViewInject(R.id.a_q_content)
    EditText contentInput;
    /**
     * Created on the first submit and reused after that, so repeated taps share one dialog.
     */
    LoadingDialog loadingDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Event((R.id.a_q_back))
    private void onBackClick(View v){
        finish();
    }

    @Event((R.id.a_q_submit))
    private void onSubmitClick(View view){
        String content = contentInput.getText().toString();
        // Only the exact empty string is refused; text made only of spaces is still sent.
        if (!content.equals("")){
            if(loadingDialog == null){
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.show();

            String url = ApiConfig.baseUrl + ApiConfig.createPost;
            RequestParams params = new SignedRequestParams(this,url);

            // 添加POST的请求参数
            params.addQueryStringParameter("content", content);
            // 执行请求
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    handleResponse(s);
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    Toast.makeText(QuestionActivity.this,"提交失败",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(CancelledException e) {

                }
                @Override
                public void onFinished() {
                    // Runs after the success or error callback, so the dialog closes and the
                    // keyboard hides whatever the outcome.
                    loadingDialog.dismiss();
                    InputMethodManager imm = (InputMethodManager) QuestionActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(QuestionActivity.this.getWindow().getDecorView().getWindowToken(), 0);
                }

                private void handleResponse(String s){
                    try {
                        JSONObject jo = new JSONObject(s);
                        int resultCode = jo.getInt("ResultCode");
                        String msg = jo.getString("ResultMessage");
                        // Both branches toast the server's message, but only ResultCode 1 clears
                        // the input, so a rejected question stays in the field for another try.
                        if(resultCode == 1){
                            Toast.makeText(QuestionActivity.this,msg,Toast.LENGTH_SHORT).show();
                            contentInput.setText("");
                        } else {
                            Toast.makeText(QuestionActivity.this,msg,Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e){
                        // A missing ResultCode or ResultMessage key also throws JSONException and
                        // lands here, even though the request itself succeeded.
                        e.printStackTrace();
                        Toast.makeText(QuestionActivity.this,"提交失败",Toast.LENGTH_SHORT).show();
                    }
                }
            });


        } else {
            Toast.makeText(this,"请填写内容",Toast.LENGTH_SHORT).show();
        }
    }

}
