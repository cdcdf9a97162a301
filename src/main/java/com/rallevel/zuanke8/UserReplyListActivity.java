/*
 * Shows one user's replies in a paged list that supports pull-to-refresh and loading more rows
 * when scrolled to the end. onCreate reads the user id and display name from the launching Intent,
 * builds the list, and asks UserReplyEntity for the first page. Replies arrive in onRequestResult
 * or onRequestError. The fields page and replies, together with the adapter's footer state, carry
 * progress between calls. page advances only when a next page comes back with rows, and footer
 * states 1 and 2 stop a second next-page request while one is pending or after the end was
 * reached.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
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

/**
 * 用户回复列表
 */
@ContentView(R.layout.activity_userreply)
public class UserReplyListActivity extends BaseActivity {

    @ViewInject(R.id.a_u_rview)
    RecyclerView recyclerView;
    @ViewInject(R.id.a_u_cparent)
    CustomParentLayout parentLayout;
    @ViewInject(R.id.a_u_title)
    TextView titleView;

    /**
     * The list being shown: replaced whole on first load and refresh, appended to on load more;
     * the adapter keeps its own reference, updated through setItems.
     */
    ArrayList<UserReplyEntity.Info> replies;
    ReplyAdapter adapter;
    LinearLayoutManager layoutManager;

    /**
     * Last page loaded successfully; next-page requests ask for page + 1.
     */
    int page = 1;
    String userId = "";

    UserReplyEntity replyEntity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userId = getIntent().getStringExtra("uid");
        titleView.setText(getIntent().getStringExtra("name") + "的回复");

        // The list must be built before the request, because both result callbacks use adapter and
        // replies.
        setupRecycler();

        replyEntity = new UserReplyEntity(this);
        // The last argument picks the case in onRequestResult and onRequestError: 0 first load, 1
        // pull-to-refresh, 2 load more.
        replyEntity.request(userId, page, 0);
    }

    /**
     * Wires pull-to-refresh, swaps in the parent layout's RecyclerView and starts the scroll watch
     * that asks for the next page.
     */
    private void setupRecycler() {
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // The footer row sits at index replies.size(), since the adapter counts one row
                // past the items; hiding it here clears any end or error message before page 1 is
                // fetched again.
                adapter.setFooterState(0);
                adapter.notifyItemChanged(replies.size());
                replyEntity.request(userId, 1, 1);
            }
        });

        // Replaces the injected view with the one the parent layout owns; the cast that follows
        // needs that view to already have a LinearLayoutManager.
        recyclerView = parentLayout.getRecyclerView();
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // The adapter starts on an empty list, so it shows just the footer row at position 0.
        replies = new ArrayList<>();
        adapter = new ReplyAdapter(replies);
        recyclerView.setAdapter(adapter);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires once scrolling settles after a real move, with the footer row in view; for
                // example, with 20 replies the footer is at 20, so a last visible position of 20
                // triggers. The > 0 test skips the case where the empty list shows only the
                // footer.
                if (lastVisiblePosition > 0 && newState == RecyclerView.SCROLL_STATE_IDLE && scrollDy != 0 && lastVisiblePosition >= replies.size()) {
                    // State 2 means the end was reached and state 1 that a page is on its way, so
                    // no further pages are requested.
                    if (adapter.getFooterState() == 2 || adapter.getFooterState() == 1)
                        return;
                    // Set to loading before the request so that further idle events return early
                    // at the check above.
                    adapter.setFooterState(1);
                    adapter.notifyItemChanged(replies.size());
                    replyEntity.request(userId, page + 1, 2);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Kept for the idle check: the last scroll delta and the last visible position.
                scrollDy = dy;
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * xUtils binds this to the toolbar back button's click.
     */
    @Event(R.id.toolbar_back)
    private void onBackClick(View v) {
        finish();
    }

    @Override
    public void onRequestResult(Result result, int type) {
        switch (type) {
            case 0:
                // An empty or missing first page is shown as the error screen with code -4,
                // through the type 0 error path that also installs a retry.
                replies = ((UserReplyEntity.Entity) result).data.data;
                if (replies == null || replies.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    onRequestError(error, 0);
                } else {
                    // setItems is needed because the adapter still points at the list object from
                    // before this assignment.
                    adapter.setItems(replies);
                    adapter.notifyDataSetChanged();
                    parentLayout.showList();
                }
                break;
            case 1:
                // Ended first so the pull indicator stops whatever the result holds; a null list
                // becomes empty so the adapter never reads null.
                parentLayout.refreshComplete();
                replies = ((UserReplyEntity.Entity) result).data.data;
                if (replies == null) replies = new ArrayList<>();
                adapter.setItems(replies);
                adapter.notifyDataSetChanged();
                if (replies.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    // An empty refresh goes to the full error screen (type 0), not to the
                    // refresh-error toast.
                    onRequestError(error, 0);
                }
                // Reset so the next load-more asks for page 2; the success toast below appears
                // even when the list came back empty.
                page = 1;
                Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                UserReplyEntity.Entity entity = (UserReplyEntity.Entity) result;
                // An empty next page means the end was reached: the footer switches to state 2 and
                // page stays as it was. Otherwise, for example, with page 3 loaded and 20 new
                // rows, 60 rows show and the next request asks for page 4.
                if (entity.data.data == null || entity.data.data.size() == 0) {
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(replies.size());
                } else {
                    replies.addAll(entity.data.data);
                    adapter.setItems(replies);
                    adapter.notifyDataSetChanged();
                    page++;
                    adapter.setFooterState(0);
                    // The footer index is read after the append, so it points at the new last row.
                    adapter.notifyItemChanged(replies.size());
                }
                break;
        }
    }

    @Override
    public void onRequestError(Error error, int type) {
        // Type 0 shows the error screen, and a tap on it shows loading and asks again for the
        // current page. Type 1 ends the refresh and toasts the message. Type 2 sets footer state
        // 4, the tap-to-retry state that calls loadMore.
        if (type == 0) {
            parentLayout.showError();
            parentLayout.setError(error);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    replyEntity.request(userId, page, 0);
                }
            });
        } else if (type == 1) {
            parentLayout.refreshComplete();
            Toast.makeText(UserReplyListActivity.this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (type == 2) {
            adapter.setFooterState(4);
            adapter.notifyItemChanged(replies.size());
        }
    }

    /**
     * Reply rows plus one trailing footer row; the footer's index always equals items.size().
     */
    class ReplyAdapter extends LoadMoreAdapter {
        private ArrayList<UserReplyEntity.Info> items;

        public ReplyAdapter(ArrayList<UserReplyEntity.Info> items) {
            this.items = items;
        }

        public void setItems(ArrayList<UserReplyEntity.Info> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            // Inflated without a parent, so full-width layout params are set by hand.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_userreply, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new ReplyViewHolder(view);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            UserReplyEntity.Info info = items.get(position);
            ((ReplyViewHolder) holder).titleView.setText(info.subject);
            ((ReplyViewHolder) holder).timeView.setText(info.lastpost);
            ((ReplyViewHolder) holder).plateView.setText(info.forumname);

            ((ReplyViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the row again at click time, using the position captured when the
                    // row was bound.
                    UserReplyEntity.Info info = items.get(position);
                    // readperm must be numeric text, since Integer.valueOf throws on anything
                    // else. The post opens only if the user's Readaccess is at least that value;
                    // otherwise a dialog about insufficient points is shown.
                    if (UserInfo.getInstance().Readaccess >= Integer.valueOf(info.readperm)) {
                        // Passes the thread id, author id, title, view count, reply count and last
                        // post time on to the post detail screen.
                        Intent intent = new Intent(UserReplyListActivity.this, PostDetailActivity.class);
                        intent.putExtra("tid", info.tid);
                        intent.putExtra("uid", info.authorid);
                        intent.putExtra("title", info.subject);
                        intent.putExtra("readNum", info.views);
                        intent.putExtra("comments", info.replies);
                        intent.putExtra("time", info.lastpost);
                        startActivity(intent);
                    } else DialogUtil.showInsufficientPointsDialog(UserReplyListActivity.this);
                }
            });
        }

        @Override
        public int getItemCount() {
            // one extra row for the footer
            return items.size() + 1;
        }

        @Override
        public void loadMore() {
            // Reached from a tap on the footer in state 4; it takes the same path as the scroll
            // trigger, marking loading and requesting page + 1 as type 2.
            super.loadMore();
            footerState = 1;
            notifyItemChanged(items.size());
            replyEntity.request(userId, page + 1, 2);
        }

        /**
         * Caches the row's title, forum, time and clickable container views.
         */
        class ReplyViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView plateView;
            TextView timeView;
            LinearLayout container;

            public ReplyViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.item_u_title);
                plateView = view.findViewById(R.id.item_u_plate);
                timeView = view.findViewById(R.id.item_u_time);
                container = view.findViewById(R.id.item_u_parent);
            }
        }
    }
}
