/*
 * Shows a private conversation with the user whose uid arrives in the intent, and sends new
 * messages to that user. onCreate and onTokenChanged load the conversation as request type 0,
 * which replaces the whole list. A send is request type 1; on success the sent text is appended
 * locally without reloading. Messages whose touid is the other user are drawn on the right, all
 * others on the left. A touch outside the focused input field hides the keyboard, and finishing
 * always reports RESULT_OK to the caller.
 */
package com.rallevel.zuanke8;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.entity.UserMsgEntity;
import com.rallevel.zuanke8.htmltext.HtmlImageGetter;
import com.rallevel.zuanke8.htmltext.HtmlTextView;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.util.ImageLoader;
import com.rallevel.zuanke8.view.LoadingDialog;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_usermessage)
public class UserMessageActivity extends BaseActivity {

    @ViewInject(R.id.a_u_rview)
    RecyclerView messageList;
    @ViewInject(R.id.a_u_title)
    TextView titleView;
    @ViewInject(R.id.a_u_etmsg)
    EditText inputEdit;

    ArrayList<UserMsgEntity.Info> messages;
    MessageAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * The other party: the target of both requests, and the value that decides which side each
     * message is drawn on.
     */
    String targetUid;
    UserMsgEntity msgEntity;
    int pageIndex = 1;
    LoadingDialog loadingDialog = null;
    /**
     * Taken from the plid extra, -1 when absent.
     */
    int messageId = -1;
    /**
     * Holds the trimmed text of the latest send so the success callback can build the local entry
     * from it; each new send overwrites it.
     */
    String sendText = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetUid = getIntent().getStringExtra("uid");
        titleView.setText(getIntent().getStringExtra("name"));
        messageId = getIntent().getIntExtra("plid", -1);
        layoutManager = new LinearLayoutManager(this);
        messageList.setLayoutManager(layoutManager);
        messages = new ArrayList<>();
        adapter = new MessageAdapter(messages);
        messageList.setAdapter(adapter);
        msgEntity = new UserMsgEntity(this);
        // Type 0 fetches the conversation; its callback replaces the list and scrolls to the last
        // message.
        msgEntity.request(targetUid, 0);
        inputEdit.requestFocus();
    }

    @Event(R.id.a_u_back)
    private void onBackClick(View v) {
        finish();
    }

    @Override
    public void finish() {
        // Every finish, including the back control, returns RESULT_OK with no data.
        setResult(RESULT_OK);
        super.finish();
    }

    @Event(R.id.a_u_btnsend)
    private void onSendClick(View v) {
        // Whitespace-only input trims to empty and is rejected with a toast, so nothing is sent.
        sendText = inputEdit.getText().toString().trim();
        if (sendText.equals("")) {
            Toast.makeText(this, "不能发送空消息", Toast.LENGTH_SHORT).show();
        } else {
            if (loadingDialog == null) loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            // Type 1 routes the result to the append branch of onRequestResult; the dialog is
            // dismissed in onRequestFinished.
            msgEntity.requestSendPrivate(sendText, targetUid, 1);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a finger-down, the keyboard is hidden if the focused view is an EditText and the
        // touch lands outside it; the event is then dispatched normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isOutsideEditText(v, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }

        // Other actions go to the window first and fall back to onTouchEvent, the same order
        // Activity uses by default.
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }

        return onTouchEvent(event);
    }

    /**
     * Returns true only when the focused view is an EditText whose on-screen box, from
     * getLocationInWindow, excludes the touch point. The bounds are exclusive, so a touch exactly
     * on an edge counts as outside. Example: for an EditText at left 0, top 1500, 800 wide and 120
     * tall, a touch at (400, 1550) is inside and one at (400, 1400) is outside. Any other focused
     * view, or none, gives false.
     */
    public boolean isOutsideEditText(View v, MotionEvent event) {
        boolean isOutside = false;
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                isOutside = false;
            } else {
                isOutside = true;
            }
        }
        return isOutside;
    }
    @Override
    public void onTokenChanged(){
        super.onTokenChanged();
        // Loads the conversation again under the new token, replacing any locally appended
        // messages.
        if(msgEntity==null) msgEntity = new UserMsgEntity(this);
        msgEntity.request(targetUid,0);
    }

    @Override
    public void onRequestResult(Result result, int type) {
        switch (type) {
            case 0:
                // The response list itself becomes both the field and the adapter's list, so a
                // later append through messages is seen by the adapter.
                messages = ((UserMsgEntity.Entity) result).data.list;
                adapter.setMessages(messages);
                adapter.notifyDataSetChanged();
                messageList.scrollToPosition(messages.size() - 1);
                break;
            case 1:
                // Info is an inner class of UserMsgEntity, so it is created through the entity
                // instance. touid is set to the other party, so the new entry binds on the right
                // side with the current user's avatar.
                UserMsgEntity.Info info = msgEntity.new Info();
                info.message = sendText;
                info.fromavatar = UserInfo.getInstance().avatar;
                info.touid = targetUid;
                messages.add(info);
                adapter.setMessages(messages);
                adapter.notifyDataSetChanged();
                messageList.scrollToPosition(messages.size() - 1);
                // The input is cleared only on success; a failed send leaves the text in place.
                inputEdit.setText("");
                break;
        }
    }

    @Override
    public void onRequestError(com.rallevel.zuanke8.entity.Error error, int type) {
        super.onRequestError(error, type);
        switch (type) {
            case 0:
                // 如果TOKEN过期
                if (error.code == -1)
                    DialogUtil.showReloginDialog(this);
                break;
            case 1:
                Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestFinished(int type) {
        super.onRequestFinished(type);
        // Acts only while the send dialog is showing: it is dismissed, and the keyboard is hidden
        // using the decor view's window token rather than a focused view's.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * One row per message; getItemCount counts messages only.
     */
    class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_MESSAGE = 0;
        private static final int TYPE_FOOTER = 1;
        private ArrayList<UserMsgEntity.Info> messages;
        private int footerState = 0;

        public MessageAdapter(ArrayList<UserMsgEntity.Info> messages) {
            this.messages = messages;
        }

        public void setMessages(ArrayList<UserMsgEntity.Info> messages) {
            this.messages = messages;
        }

        @Override

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_MESSAGE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usermessage, null);
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new MessageViewHolder(view);
            } else if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_footer, null);
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new MessageFooterViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MessageViewHolder) {
                UserMsgEntity.Info info = messages.get(position);

                // A touid equal to the other party marks a message sent by the current user. Both
                // sides' visibility is set on every bind because holders are recycled between the
                // two kinds.
                if (info.touid.equals(targetUid)) {
                    ((MessageViewHolder) holder).rightLayout.setVisibility(View.VISIBLE);
                    ((MessageViewHolder) holder).leftLayout.setVisibility(View.GONE);
                    ((MessageViewHolder) holder).rightText.setHtml(info.message, new HtmlImageGetter(((MessageViewHolder) holder).rightText));
                    ImageLoader.loadImage(UserMessageActivity.this, 1, info.fromavatar, ((MessageViewHolder) holder).rightCover);
                } else {
                    ((MessageViewHolder) holder).rightLayout.setVisibility(View.GONE);
                    ((MessageViewHolder) holder).leftLayout.setVisibility(View.VISIBLE);
                    ((MessageViewHolder) holder).leftText.setHtml(info.message, new HtmlImageGetter(((MessageViewHolder) holder).leftText));
                    ImageLoader.loadImage(UserMessageActivity.this, 1, info.fromavatar, ((MessageViewHolder) holder).leftCover);
                }
            } else if (holder instanceof MessageFooterViewHolder) {
                // Footer state 0 prompts to pull up, 1 shows loading, 2 shows no more data and 3
                // hides the footer layout.
                switch (footerState) {
                    case 2:
                        ((MessageFooterViewHolder) holder).footerText.setText("已没有更多数据");
                        break;
                    case 3:
                        ((MessageFooterViewHolder) holder).footerLayout.setVisibility(View.GONE);
                        break;
                    case 1:
                        ((MessageFooterViewHolder) holder).footerText.setText("加载中...");
                        break;
                    case 0:
                        ((MessageFooterViewHolder) holder).footerText.setText("上拉加载更多");
                }
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        public void setFooterState(int state) {
            this.footerState = state;
        }

        public int getFooterState() {
            return footerState;
        }

        class MessageViewHolder extends RecyclerView.ViewHolder {
            HtmlTextView leftText, rightText;
            ImageView leftCover, rightCover;
            LinearLayout rightLayout, leftLayout;

            public MessageViewHolder(View v) {
                super(v);
                leftText = v.findViewById(R.id.item_u_lefttv);
                rightText = v.findViewById(R.id.item_u_righttv);
                leftCover = v.findViewById(R.id.item_u_leftcover);
                rightCover = v.findViewById(R.id.item_u_rightcover);
                rightLayout = v.findViewById(R.id.item_u_rightfl);
                leftLayout = v.findViewById(R.id.item_u_leftll);
            }
        }

        class MessageFooterViewHolder extends RecyclerView.ViewHolder {

            TextView footerText;
            LinearLayout footerLayout;

            public MessageFooterViewHolder(View v) {
                super(v);
                footerText = v.findViewById(R.id.item_footer_text);
                footerLayout = v.findViewById(R.id.item_footer_ll);
            }
        }
    }
}
