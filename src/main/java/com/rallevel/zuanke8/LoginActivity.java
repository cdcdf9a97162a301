/*
 * Password login screen. The login button checks both fields, shows a LoadingDialog and sends a
 * UserInfoEntity request. The request reports back through the overridden result, error and
 * finished callbacks, and the finished callback hides the dialog.
 */
package com.rallevel.zuanke8;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.entity.UserInfoEntity;
import com.rallevel.zuanke8.view.LoadingDialog;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Password login. On success the user is stored, saved and RESULT_OK goes back to the caller.
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    @ViewInject(R.id.a_l_name)
    EditText nameInput;
    @ViewInject(R.id.a_l_pass)
    EditText passInput;
    LoadingDialog loadingDialog;

    @Event(R.id.a_l_back)
    private void onBackClick(View v) {
        finish();
    }

    @Event(R.id.a_l_login)
    private void onLoginClick(View v) {
        String name = nameInput.getText().toString();
        String pass = passInput.getText().toString();
        // Both fields are required; when either is empty a toast asks for them and nothing is
        // sent.
        if (name.equals("") || pass.equals("")) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Created on the first attempt and reused for later ones.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        new UserInfoEntity(this).request(name, pass, 1);
    }

    @Override
    public void onRequestResult(Result result, int requestType) {
        // The cast holds because this screen sends only the UserInfoEntity request.
        UserInfo.getInstance().updateUserInfo(((UserInfoEntity.Entity) result).data);
        UserInfo.getInstance().saveUserInfo(this);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRequestError(Error error, int requestType) {
        // On error the screen stays open with the fields kept, so the user can retry.
        Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestFinished(int requestType) {
        // Runs after success or error alike, so the dialog shown in onLoginClick is always hidden.
        loadingDialog.dismiss();
    }
}
