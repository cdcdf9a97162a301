/*
 * Shows the paged comments on one reply of a thread, with the reply's floor number in the title,
 * and opens the author's profile when an avatar is tapped. onCreate reads the thread id, reply id
 * and floor from the intent, builds the views, then asks CommentEntity for page 1. Results and
 * errors come back through onRequestResult and onRequestError, keyed by the method code passed to
 * request: 0 for the first load and retry, 1 for a refresh of page 1, and 2 for the next page.
 * Those callbacks share the comments list and the page counter with the refresh, load-more and
 * retry listeners.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.CommentEntity;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.util.ImageLoader;
import com.rallevel.zuanke8.view.CustomParentLayout;

import java.util.ArrayList;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_comment)
public class CommentListActivity extends BaseActivity {
    @ViewInject(R.id.a_c_cparent)
    CustomParentLayout parentLayout;
    @ViewInject(R.id.a_c_title)
    TextView titleView;

    /**
     * Replaced by first-load and refresh results and grown by load-more; its size is the footer's
     * index.
     */
    ArrayList<CommentEntity.Info> comments;
    LinearLayoutManager layoutManager;
    CommentListAdapter adapter;
    CommentEntity commentEntity;
    String threadId;
    String replyId;
    int floor;
    /**
     * Last page that loaded with data. Load-more requests page + 1, so after page 2 it asks for 3.
     */
    int page = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        threadId = getIntent().getStringExtra("tid");
        replyId = getIntent().getStringExtra("rid");
        // Defaults to 0 when no position extra is given, which puts 0 at the start of the title.
        floor = getIntent().getIntExtra("position", 0);
        titleView.setText(floor + "楼 - 点评");

        // Must run before the request below, because the request's callbacks use parentLayout and
        // adapter.
        initViews();

        commentEntity = new CommentEntity(this);
        commentEntity.request(threadId, replyId, page, 0);
    }

    private void initViews() {
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Both ids go with every request; refresh always asks for page 1 and leaves page
                // to be reset when the answer arrives.
                commentEntity.request(threadId, replyId, 1, 1);
            }
        });

        comments = new ArrayList<>();
        // The adapter starts on this same list; later results give it a new one through
        // setComments.
        adapter = new CommentListAdapter(comments);
        parentLayout.setAdapter(adapter);

        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // page is advanced only when this request returns comments, so a failed load asks
                // for the same page again.
                commentEntity.request(threadId, replyId, page + 1, 2);
            }
        });
    }

    @Event(R.id.headerBack)
    private void onBackClick(View v) {
        finish();
    }

    @Override
    public void onRequestResult(Result result, int method) {
        switch (method) {
            case 0:
                // A null or empty first page becomes an error with code -4 and goes to the method
                // 0 error path, which shows the error view with retry.
                comments = ((CommentEntity.Entity)result).data.comments;
                if (comments == null || comments.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    onRequestError(error, 0);
                    break;
                }

                adapter.setComments(comments);
                adapter.notifyDataSetChanged();
                parentLayout.showList();
                parentLayout.loadMoreThreshold = -1;
                break;

            case 1:
                // Ends the pull indicator before looking at the data, so it stops even on an empty
                // answer.
                parentLayout.refreshComplete();
                comments = ((CommentEntity.Entity)result).data.comments;
                // Turning null into an empty list keeps getItemCount from failing.
                if (comments == null) comments = new ArrayList<>();
                adapter.setComments(comments);
                adapter.notifyDataSetChanged();
                // An empty refresh swaps in the error view with retry through the first-load error
                // path.
                if (comments.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    onRequestError(error, 0);
                }
                // Only page 1 is shown now, so the next load-more asks for page 2.
                page = 1;
                Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
                break;

            case 2:
                CommentEntity.Entity entity = (CommentEntity.Entity)result;
                // No further comments: the footer shows the end state and page stays as it is.
                if (entity.data.comments == null || entity.data.comments.size() == 0) {
                    // footer: nothing more to load
                    adapter.setFooterState(2);
                    // The footer is at index comments.size(), one past the last comment.
                    adapter.notifyItemChanged(comments.size());
                    break;
                }

                comments.addAll(entity.data.comments);
                adapter.setComments(comments);
                adapter.notifyDataSetChanged();
                // Advanced only after appending a non-empty page.
                page++;
                adapter.setFooterState(0);
                adapter.notifyItemChanged(comments.size());
                break;

            default:
                break;
        }

        // Reported after every method code, including the early break on an empty first load.
        parentLayout.loadedPages = page;
    }

    @Override
    public void onRequestError(Error e, int method) {
        if (method == 0) {
            parentLayout.showError();
            parentLayout.setError(e);
            // Retry shows loading and asks again with method 0 for the current page value.
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    commentEntity.request(threadId, replyId, page, 0);
                }
            });
        } else if (method == 1) {
            // A failed refresh keeps the shown comments; only the indicator ends and the message
            // is shown.
            parentLayout.refreshComplete();
            Toast.makeText(this,e.msg,Toast.LENGTH_SHORT).show();
        } else if (method == 2) {
            // footer: loading failed
            adapter.setFooterState(4);
            adapter.notifyItemChanged(comments.size());
        }
    }

    /**
     * Adapter over the comments, with one extra row after the data that this file treats as the
     * footer.
     */
    class CommentListAdapter extends LoadMoreAdapter {
        private ArrayList<CommentEntity.Info> comments;
        ImageOptions imageOptions;

        public CommentListAdapter(ArrayList<CommentEntity.Info> comments) {
            this.comments = comments;
        }

        /**
         * Swaps the list reference only; callers notify the adapter afterwards.
         */
        public void setComments(ArrayList<CommentEntity.Info> comments) {
            this.comments = comments;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, null);
            v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            return new CommentViewHolder(v);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // position indexes the comment list directly.
            CommentEntity.Info item = comments.get(position);
            ImageLoader.loadImage(CommentListActivity.this, 1, item.avatar, ((CommentViewHolder)holder).avatarView);
            ((CommentViewHolder)holder).nameView.setText(item.author);
            ((CommentViewHolder)holder).contentView.setText(item.comment);
            ((CommentViewHolder)holder).dateView.setText(item.dateline);

            ((CommentViewHolder)holder).avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the author id in the adapter's current list by the bound position
                    // when the avatar is tapped, not through item, so it follows whichever list
                    // the adapter holds at that moment.
                    Intent intent = new Intent(CommentListActivity.this, UserInfoActivity.class);
                    intent.putExtra("uid", comments.get(position).authorid);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getExtraCount() {
            return comments.size();
        }

        @Override
        public int getItemCount() {
            // One row more than there are comments, for the footer: 20 comments give 21 rows.
            return comments.size() + 1;
        }

        @Override
        public void loadMore() {
            // Sets the footer to loading, refreshes that row, then requests the next page, as
            // onLoadMore also does.
            super.loadMore();
            // footer: loading
            footerState = 1;
            notifyItemChanged(comments.size());

            commentEntity.request(threadId, replyId, page + 1, 2);
        }

        class CommentViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView dateView;
            TextView contentView;
            ImageView avatarView;

            public CommentViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.item_c_name);
                dateView = itemView.findViewById(R.id.item_c_date);
                contentView = itemView.findViewById(R.id.item_c_title);
                avatarView = itemView.findViewById(R.id.item_c_cover);
            }
        }
    }
}
