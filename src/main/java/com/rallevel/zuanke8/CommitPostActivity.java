/*
 * Shows a preview of a new post passed in by the previous screen (forum name, title, content and
 * read permission) and publishes it when submit is tapped. submitPost shows a loading dialog and
 * sends the post and the attachment id list through CommonResultEntity with method 0.
 * onRequestResult opens the new thread's detail screen in a fresh task when the answer carries
 * data, onRequestError shows the message, and onRequestFinished closes the dialog.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.entity.CommonResultEntity;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.view.LoadingDialog;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_commit)
public class CommitPostActivity extends BaseActivity {
    @ViewInject(R.id.a_c_title)
    TextView titleView;

    @ViewInject(R.id.a_c_content)
    TextView contentView;

    @ViewInject(R.id.a_c_readtitle)
    TextView readPermView;

    /**
     * The empty-string defaults are overwritten in onCreate by whatever the intent holds.
     */
    String forumName = "", forumId;
    String postTitle = "", postContent = "", readPerm, readTitle, filterId = "";
    ArrayList<String> idList;
    LoadingDialog loadingDialog = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        forumName = intent.getStringExtra("fname");
        forumId = intent.getStringExtra("fid");
        readPerm = intent.getStringExtra("readPerm");
        readTitle = intent.getStringExtra("readTitle");
        postTitle = intent.getStringExtra("title");
        postContent = intent.getStringExtra("content");
        filterId = intent.getStringExtra("filterId");
        // Attachment ids sent with the post. The loop below iterates over them, so the list extra
        // must be present.
        idList = intent.getStringArrayListExtra("list");

        for (String id : idList) {
            Log.v("111", "idList--" + id);
        }

        readPermView.setText("阅读权限  " + readTitle + "用户及以上用户组可以浏览");

        // Forum name and title are joined by a carriage return. The span colours only the first
        // forumName.length() characters, so a 4-character forum name colours indexes 0 to 3.
        String title = forumName + "\r" + postTitle;
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.color_common_title));
        builder.setSpan(span, 0, forumName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setText(builder);

        contentView.setText(postContent);
    }

    @Event(R.id.a_c_submit)
    private void onSubmitClick(View view) {
        submitPost();
    }

    public void submitPost() {
        // The dialog is created on the first submit and reused on later ones.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();

        CommonResultEntity entity = new CommonResultEntity(this);
        // Method code 0 is the only one this activity sends.
        entity.requestPubPostWithAttachments(idList, forumId, postContent, readPerm, filterId, postTitle, 0);
    }

    @Override
    public void onRequestResult(Result result, int method) {
        super.onRequestResult(result, method);
        CommonResultEntity.PostEntity entity = (CommonResultEntity.PostEntity) result;
        // data carries the new thread id; without it there is nothing to open.
        if (entity.data != null) {
            Intent intent = new Intent(this, PostDetailActivity.class);
            intent.putExtra("tid", entity.data.tid);
            // The current user wrote the post, so their id goes in uid; the read and comment
            // counts start at 0 and the time is left empty.
            intent.putExtra("uid", UserInfo.getInstance().UserID + "");
            intent.putExtra("title", postTitle);
            intent.putExtra("readNum", "0");
            intent.putExtra("comments", "0");
            intent.putExtra("time", "");
            intent.putExtra("plat", forumName);
            // CLEAR_TASK together with NEW_TASK clears the task this activity is in, so back from
            // the detail screen does not return to the preview.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            Toast.makeText(this, "发帖成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "数据异常", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestError(Error e, int method) {
        super.onRequestError(e, method);
        Toast.makeText(this,e.msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestFinished(int method) {
        // Closes the dialog opened by submitPost; the null check covers the case where no dialog
        // was ever created.
        super.onRequestFinished(method);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Event(R.id.headerBack)
    private void onBackClick(View v) {
        finish();
    }
}
