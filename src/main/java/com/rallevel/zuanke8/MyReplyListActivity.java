/*
 * Shows a user's replies as a paged list. The uid from the launching intent goes to a
 * UserReplyEntity, which answers through onRequestResult and onRequestError with the request id it
 * was given. First load, pull-to-refresh and load more all use the page field, and only a load
 * more that returns rows moves it forward. The activity and ReplyAdapter hold the same list
 * reference through setItems. The adapter's extra last position is a footer whose state changes
 * after each load-more answer. Tapping a row opens the thread only when the user's read access is
 * at least the row's readperm.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.entity.UserReplyEntity;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.view.CustomParentLayout;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_myreply)
public class MyReplyListActivity extends BaseActivity {
    @ViewInject(R.id.a_m_cparent)
    CustomParentLayout parentLayout;

    /**
     * Number of the last page merged into the list. Load more asks for page + 1, and a refresh or
     * a token change puts it back to 1.
     */
    int page = 1;
    ReplyAdapter adapter;
    ArrayList<UserReplyEntity.Info> replies;
    UserReplyEntity replyEntity;
    /**
     * Read from the "uid" extra in onCreate and sent with every request. If the extra is missing,
     * getStringExtra leaves it null.
     */
    String userId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent().getStringExtra("uid");
        // The adapter and listeners are set up before the entity exists and before the first
        // request is sent, so they are in place when the first answer arrives.
        initList();
        replyEntity = new UserReplyEntity(this);
        replyEntity.request(userId, page, 0);
    }

    @Override
    public void onTokenChanged() {
        super.onTokenChanged();
        if (replyEntity == null) {
            replyEntity = new UserReplyEntity(this);
            super.onTokenChanged();
            if (replyEntity == null) {
                replyEntity = new UserReplyEntity(this);
            }
            parentLayout.showLoading();
            replyEntity.request(userId, page, 0);
        }
        // A token change reloads the list from page 1 under request id 0, so the answer replaces
        // the list just as a first load does.
        parentLayout.showLoading();
        page = 1;
        replyEntity.request(userId, page, 0);
    }

    private void initList() {
        // Refresh always asks for page 1 with request id 1, so onRequestResult replaces the list instead
        // of appending to it.
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                replyEntity.request(userId, 1, 1);
            }
        });
        // The activity and the adapter start out sharing this empty list. Later results swap both
        // references through setItems.
        replies = new ArrayList<>();
        adapter = new ReplyAdapter(replies);
        parentLayout.setAdapter(adapter);
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load more asks for the page after the last merged one, tagged 2. page itself
                // changes only once the answer holds rows.
                replyEntity.request(userId, page + 1, 2);
            }
        });
    }

    @Event(R.id.a_m_back)
    private void onBackClick(View v) {
        finish();
    }

    // requestId: 0 first load, 1 pull-to-refresh, 2 load more
    @Override
    public void onRequestResult(Result result, int requestId) {
        switch (requestId) {
            case 0:
                // On a first load, the rows from data.data replace the activity's list outright
                // and may be null.
                replies = ((UserReplyEntity.Entity) result).data.data;
                // An empty first page is passed to onRequestError with code -4, so the content area
                // shows the empty-list text instead of a blank list.
                if (replies == null || replies.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    onRequestError(error, 0);
                } else {
                    adapter.setItems(replies);
                    adapter.notifyDataSetChanged();
                    parentLayout.showList();
                    parentLayout.loadMoreThreshold = -1;//reset the loadMoreThreshold
                }
                break;
            case 1:
                // The refresh spinner is stopped first, so it stops even when the new page is
                // empty. A null row list is turned into an empty one, so the adapter never holds
                // null.
                parentLayout.refreshComplete();
                replies = ((UserReplyEntity.Entity) result).data.data;
                if (replies == null) replies = new ArrayList<>();
                adapter.setItems(replies);
                adapter.notifyDataSetChanged();
                if (replies.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    // An empty refresh reuses the first-load error path, which swaps the content
                    // area for the empty-list view.
                    onRequestError(error, 0);
                }
                // page goes back to 1 because the list now holds only the first page again.
                page = 1;
                Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                UserReplyEntity.Entity entity = (UserReplyEntity.Entity) result;
                // An empty or null next page only changes the footer and leaves page as it is, so
                // the next load more asks for that same page again.
                if (entity.data.data == null || entity.data.data.size() == 0) {
                    adapter.setFooterState(2);
                    // The footer is at position replies.size(), one past the last row, because
                    // getItemCount adds one. With 20 rows the footer is position 20.
                    adapter.notifyItemChanged(replies.size());
                } else {
                    // New rows are appended to the same list and page rises by one. After pages 1
                    // and 2, a load more asks for 3, and if that page has rows, page becomes 3.
                    replies.addAll(entity.data.data);
                    adapter.setItems(replies);
                    adapter.notifyDataSetChanged();
                    page++;
                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(replies.size());
                }
                break;
        }
        // Every result, whatever its id, passes the current page count to the parent layout.
        parentLayout.loadedPages = page;
    }

    @Override
    public void onRequestError(Error error, int requestId) {
        // Only a failed first load replaces the content with the error view. Its retry click shows
        // loading and sends the first-load request again for the current page.
        if (requestId == 0) {
            parentLayout.showError();
            parentLayout.setError(error);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    replyEntity.request(userId, page, 0);
                }
            });
            if (error.code == -1) {//登录过期
                DialogUtil.showReloginDialog(MyReplyListActivity.this);
            }
        } else if (requestId == 1) {
            // A failed refresh keeps the rows already shown; it only ends the spinner and shows
            // the error text.
            parentLayout.refreshComplete();
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (requestId == 2) {
            // A failed load more only changes the footer state and redraws the footer position.
            // page is unchanged, so the next attempt asks for the same page.
            adapter.setFooterState(4);
            adapter.notifyItemChanged(replies.size());
        }
    }

    /**
     * Adapter over the reply rows plus one trailing footer position handled by LoadMoreAdapter.
     * setItems only swaps the reference, so callers notify the adapter themselves afterwards.
     */
    class ReplyAdapter extends LoadMoreAdapter {
        class ReplyViewHolder extends RecyclerView.ViewHolder {
            TextView timeView, titleView;
            LinearLayout parentView;

            public ReplyViewHolder(View itemView) {
                super(itemView);
                timeView = itemView.findViewById(R.id.item_m_time);
                titleView = itemView.findViewById(R.id.item_m_title);
                parentView = itemView.findViewById(R.id.item_m_parent);
            }
        }

        private ArrayList<UserReplyEntity.Info> items;
        /**
         * Shared by every row and overwritten on each bind, so it holds the most recently bound
         * row, not necessarily the clicked one.
         */
        UserReplyEntity.Info currentItem;

        public ReplyAdapter(ArrayList<UserReplyEntity.Info> items) {
            this.items = items;
        }

        public void setItems(ArrayList<UserReplyEntity.Info> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            // The row is inflated without a parent, so explicit layout params give it full width
            // and wrap-content height.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_myreply, null);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(lp);
            return new ReplyViewHolder(itemView);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            currentItem = items.get(position);
            ((ReplyViewHolder) holder).titleView.setText(currentItem.subject);
            ((ReplyViewHolder) holder).timeView.setText(currentItem.dateline + "\r回复了");
            ((ReplyViewHolder) holder).parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked row is read again from items at the captured position, because
                    // later binds may have overwritten currentItem.
                    currentItem = items.get(position);
                    // readperm is a string and is parsed on each click. A value that is not a
                    // number makes Integer.valueOf throw NumberFormatException.
                    if (UserInfo.getInstance().Readaccess >= Integer.valueOf(currentItem.readperm)) {
                        // The thread screen receives the thread id, author id, title, view count,
                        // reply count and last-post time as extras.
                        Intent intent = new Intent(MyReplyListActivity.this, PostDetailActivity.class);
                        intent.putExtra("tid", currentItem.tid);
                        intent.putExtra("uid", currentItem.authorid);
                        intent.putExtra("title", currentItem.subject);
                        intent.putExtra("readNum", currentItem.views);
                        intent.putExtra("comments", currentItem.replies);
                        intent.putExtra("time", currentItem.lastpost);
                        startActivity(intent);
                    } else {
                        DialogUtil.showInsufficientPointsDialog(MyReplyListActivity.this);
                    }
                }
            });
        }

        @Override
        public int getExtraCount() {
            // Counts only the rows, without the footer.
            return items.size();
        }

        @Override
        public int getItemCount() {
            // One more than the rows, to leave room for the footer at the end.
            return items.size() + 1;
        }

        @Override
        public void loadMore() {
            // Sets footerState to 1 and redraws the footer, then sends the same page + 1 request,
            // tagged 2, that the layout's load-more listener sends.
            super.loadMore();
            footerState = 1;
            notifyItemChanged(items.size());
            replyEntity.request(userId, page + 1, 2);
        }
    }
}
