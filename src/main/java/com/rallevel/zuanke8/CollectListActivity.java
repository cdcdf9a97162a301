/*
 * Shows a paged list of the user's collected posts inside a CustomParentLayout and opens a post's
 * detail screen when a row is tapped. onCreate builds the views, then asks CollectEntity for page
 * 1. The entity answers through onRequestResult or onRequestError with the method code it was
 * given, and those callbacks put the shared infoList into the adapter, move page and set the
 * footer. The refresh, load-more and retry paths all read the same page field: it advances only
 * after a non-empty next page, and refresh and token change set it back to 1.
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
import com.rallevel.zuanke8.entity.CollectEntity;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.view.CustomParentLayout;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Lists the user's collected posts. Request method codes: 0 is the first load, also used by retry
 * and token change; 1 is pull-to-refresh of page 1; 2 is the next page. onRequestResult and onRequestError
 * branch on the same codes.
 */
@ContentView(R.layout.activity_collect)
public class CollectListActivity extends BaseActivity {
    @ViewInject(R.id.a_c_cparent)
    CustomParentLayout parentLayout;

    /**
     * Replaced by first-load and refresh results and appended to by load-more; the load-more and
     * error paths use its size to find the footer row.
     */
    ArrayList<CollectEntity.Info> infoList;
    CollectListAdapter adapter;
    CollectEntity collectEntity;
    String userId;
    /**
     * Last page loaded with data. Load-more asks for page + 1, so with page 3 the next request is
     * for page 4.
     */
    int page = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The uid extra picks whose collection is requested and is passed unchanged to every
        // request.
        userId = getIntent().getStringExtra("uid");

        // The views and adapter must exist before the first request, because its callbacks write
        // to parentLayout and adapter.
        initViews();

        collectEntity = new CollectEntity(this);
        collectEntity.request(userId, page, 0);
    }

    @Override
    public void onTokenChanged() {
        super.onTokenChanged();
        // Creates the entity if none exists yet, so the reload below has something to call.
        if (collectEntity == null) {
            collectEntity = new CollectEntity(this);
        }
        parentLayout.showLoading();
        // Repeats the first load from page 1 with method 0, so results replace the list rather
        // than append.
        page = 1;
        collectEntity.request(userId, page, 0);
    }

    private void initViews() {
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always asks for page 1 however many pages are shown; page itself is
                // reset only when the answer arrives.
                collectEntity.request(userId, 1, 1);
            }
        });

        infoList = new ArrayList<>();
        // The adapter starts with this same list object; later results hand it a new one through
        // setItems.
        adapter = new CollectListAdapter(infoList);
        parentLayout.setAdapter(adapter);

        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Asks for the page after the last one that loaded.
                collectEntity.request(userId, page + 1, 2);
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
                // An empty or missing list becomes an error with code -4 and the empty-list text.
                // It goes to the method 0 error path, which shows the error view with a retry
                // instead of the list.
                infoList = ((CollectEntity.Entity)result).data.list;
                if (infoList == null || infoList.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    onRequestError(error, 0);
                    break;
                }

                adapter.setItems(infoList);
                adapter.notifyDataSetChanged();
                parentLayout.showList();
                parentLayout.loadMoreThreshold = -1;
                break;

            case 1:
                // The pull indicator is stopped first, so it ends even when the answer is empty.
                parentLayout.refreshComplete();
                infoList = ((CollectEntity.Entity)result).data.list;
                // A null list becomes empty, so the adapter's size calls below do not fail.
                if (infoList == null) infoList = new ArrayList<>();
                adapter.setItems(infoList);
                adapter.notifyDataSetChanged();
                // An empty refresh reuses the first-load error path, so the error view with retry
                // replaces the now empty list.
                if (infoList.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    onRequestError(error, 0);
                }
                // Only page 1 is shown after a refresh, so the next load-more asks for page 2.
                page = 1;
                Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
                break;

            case 2:
                CollectEntity.Entity entity = (CollectEntity.Entity)result;
                // An empty page marks the end; page is not advanced, so it is not skipped.
                if (entity.data.list == null || entity.data.list.size() == 0) {
                    // footer: nothing more to load
                    adapter.setFooterState(2);
                    // The footer sits at index infoList.size(), one past the last post, because
                    // getItemCount adds one row.
                    adapter.notifyItemChanged(infoList.size());
                    break;
                }

                infoList.addAll(entity.data.list);
                adapter.setItems(infoList);
                adapter.notifyDataSetChanged();
                // Advanced only here. With page 2 just loaded, page becomes 2 and the next request
                // asks for 3; a failed or empty load-more asks for the same page again.
                page++;
                adapter.setFooterState(0);
                adapter.notifyItemChanged(infoList.size());
                break;

            default:
                break;
        }

        // Runs after every method code, including after an empty first load that broke out early.
        parentLayout.loadedPages = page;
    }

    @Override
    public void onRequestError(Error e, int method) {
        if (method == 0) {
            parentLayout.showError();
            parentLayout.setError(e);
            // Retry shows loading and repeats method 0 with the current page value.
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    collectEntity.request(userId, page, 0);
                }
            });
            // Code -1 also opens the re-login dialog over the error view.
            if (e.code == -1) {
                DialogUtil.showReloginDialog(this);
            }
        } else if (method == 1) {
            // A failed refresh keeps the list on screen and only ends the indicator and shows the
            // message.
            parentLayout.refreshComplete();
            Toast.makeText(this,e.msg,Toast.LENGTH_SHORT).show();
        } else if (method == 2) {
            // footer: loading failed
            adapter.setFooterState(4);
            adapter.notifyItemChanged(infoList.size());
        }
    }

    /**
     * Adapter over the collected posts, with one extra row after the data that this file uses as
     * the footer; the footer states set here are 0, 1, 2 and 4.
     */
    class CollectListAdapter extends LoadMoreAdapter {
        private ArrayList<CollectEntity.Info> items;

        public CollectListAdapter(ArrayList<CollectEntity.Info> items) {
            this.items = items;
        }

        /**
         * Only swaps the reference, so callers must notify the adapter themselves.
         */
        public void setItems(ArrayList<CollectEntity.Info> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collect, null);
            // The view is inflated without a parent, so its params are set here.
            v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new CollectViewHolder(v);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // position indexes the data list directly.
            final CollectEntity.Info info = items.get(position);
            ((CollectViewHolder)holder).titleText.setText(info.title);
            ((CollectViewHolder)holder).timeText.setText(info.dateline + "\r收藏了");

            ((CollectViewHolder)holder).parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the post's fields so the detail screen can show them before loading;
                    // the uid extra carries favid.
                    Intent intent = new Intent(CollectListActivity.this, PostDetailActivity.class);
                    intent.putExtra("tid", info.id);
                    intent.putExtra("uid", info.favid);
                    intent.putExtra("title", info.title);
                    intent.putExtra("readNum", info.views);
                    intent.putExtra("comments", info.replies);
                    intent.putExtra("time", info.dateline);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getExtraCount() {
            return items.size();
        }

        @Override
        public int getItemCount() {
            // Counts one more row than there are posts, to leave room for the footer: 10 posts
            // give 11 rows, with the footer at index 10.
            return items.size() + 1;
        }

        @Override
        public void loadMore() {
            // Marks the footer as loading and then requests the next page itself, the same request
            // onLoadMore makes.
            super.loadMore();

            // footer: loading
            footerState = 1;
            notifyItemChanged(items.size());
            collectEntity.request(userId, page + 1, 2);
        }

        class CollectViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            TextView timeText;
            LinearLayout parentLayout;

            public CollectViewHolder(View itemView) {
                super(itemView);
                timeText = itemView.findViewById(R.id.item_c_time);
                titleText = itemView.findViewById(R.id.item_c_title);
                parentLayout = itemView.findViewById(R.id.item_c_parent);
            }
        }
    }
}
