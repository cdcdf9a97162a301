/*
 * Shows the followed-posts list inside a CustomParentLayout that switches between loading, error
 * and list views and offers pull-to-refresh and load-more. Every request goes through
 * ConcernPostEntity.requestHomeList(type, page): type 1 is the first load, 0 is a refresh and 2 is
 * load-more. The same type comes back to handleResult or handleError through BaseFragment's
 * callbacks. syncUserToken, run by BaseFragment on first visibility or after a token change,
 * builds requestEntity and starts the first load; the refresh, load-more and retry paths all reuse
 * that entity, so they depend on a sync having run. The posts list is shared with ConcernAdapter:
 * first loads and refreshes replace it, and load-more appends to it.
 */
package com.rallevel.zuanke8.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.PostDetailActivity;
import com.rallevel.zuanke8.R;
import com.rallevel.zuanke8.UserInfoActivity;
import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.ConcernPostEntity;
import com.rallevel.zuanke8.entity.ConcernPostEntity.Entity;
import com.rallevel.zuanke8.entity.ConcernPostEntity.Info;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.net.ThumbnailOptionsBuilder;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.util.PermissionFormatter;
import com.rallevel.zuanke8.view.CustomParentLayout;

import java.util.ArrayList;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_common)
public class ConcernFragment extends BaseFragment{

    /**
     * Page number used for first loads and refreshes; being static, it is shared by every
     * instance.
     */
    static int initialPage = 1;

    @ViewInject(R.id.f_c_cparent)
    CustomParentLayout parentLayout;

    LinearLayoutManager layoutManager;

    /**
     * The same list object the adapter holds after each setItems call; load-more appends to it in
     * place.
     */
    ArrayList<ConcernPostEntity.Info> posts;
    ConcernAdapter adapter;
    ConcernPostEntity requestEntity;

    /**
     * currentPage is the last page shown. It starts at 1, is reset to 1 by a refresh result or a
     * token sync, and rises only after a non-empty load-more.
     */
    int currentPage = initialPage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so parentLayout has been injected before listeners are attached to it.
        setupListeners();
    }

    @Override
    public void syncUserToken() {
        super.syncUserToken();
        // The sync can run from setUserVisibleHint before the view exists; then parentLayout is
        // still null and only the request is sent.
        if(parentLayout != null){
            parentLayout.showLoading();
        }
        // A new entity is created with this fragment on every sync and then used by all later
        // requests.
        requestEntity = new ConcernPostEntity(ConcernFragment.this);
        currentPage = initialPage;
        // A type 1 first load of page 1, since currentPage was just reset.
        requestEntity.requestHomeList(1, currentPage);
    }

    private void setupListeners() {
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always asks for the first page; currentPage is reset only when the
                // refresh result arrives.
                requestEntity.requestHomeList(0, initialPage);
            }
        });

        posts = new ArrayList<>();
        adapter = new ConcernAdapter(posts);
        parentLayout.setAdapter(adapter);
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Asks for the page after the last one shown, e.g. currentPage 3 requests page 4.
                // A failed or empty answer leaves currentPage at 3, so the next attempt asks for
                // page 4 again.
                requestEntity.requestHomeList(2, currentPage+1);
            }
        });
    }

    @Override
    public void handleResult(Result result, int requestType) {
        // 1: 首次加载, 0: 下拉刷新, 2: 加载更多
        switch (requestType){
            case 1:
                // The field is pointed at the server's list, which the adapter then shares through
                // setItems.
                posts = ((Entity)result).data.relist;
                // A missing or empty list is shown as the full-page error view, with code -4 and a
                // retry handler.
                if(posts == null || posts.size() == 0){
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    handleError(error, 1);
                    break;
                }
                adapter.setItems(posts);
                adapter.notifyDataSetChanged();
                parentLayout.showList();
                parentLayout.loadMoreThreshold = -1;
                break;
            case 0:
                // Stops the refresh indicator before anything else, so it also stops on an empty
                // answer.
                parentLayout.refreshComplete();
                posts = ((Entity)result).data.relist;
                // A missing list becomes an empty one, so the adapter and posts.size() below never
                // see null.
                if (posts == null) posts = new ArrayList<>();
                adapter.setItems(posts);
                adapter.notifyDataSetChanged();
                // An empty refresh is routed as type 1, so it shows the full-page error view
                // instead of a toast.
                if(posts.size() == 0){
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    handleError(error, 1);
                }
                // After a refresh only page 1 is shown, so the next load-more asks for page 2.
                currentPage = initialPage;
                // The success toast appears even when the refreshed list was empty.
                Toast.makeText(getActivity(), "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                ArrayList<Info> newPosts = ((Entity)result).data.relist;
                // Nothing new arrived, so the footer gets state 2. Only the footer row is redrawn;
                // it sits at position posts.size(), just after the last post.
                if(newPosts == null || newPosts.size() == 0){
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(posts.size());
                    break;
                }
                // posts is already the adapter's list, so setItems passes the same object again;
                // notifyDataSetChanged makes the appended rows appear.
                posts.addAll(newPosts);
                adapter.setItems(posts);
                adapter.notifyDataSetChanged();
                // Counted only after a non-empty page, e.g. loading page 2 moves currentPage from
                // 1 to 2.
                currentPage++;
                // The footer goes back to state 0 once the appended rows are shown.
                adapter.setFooterState(0);
                adapter.notifyItemChanged(posts.size());
                break;
        }
    }

    @Override
    public void handleError(Error error, int requestType) {
        // A first-load failure replaces the list with the error view; tapping it shows loading and
        // repeats the type 1 request for currentPage.
        if (requestType == 1) {
            parentLayout.showError();
            parentLayout.setError(error);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    requestEntity.requestHomeList(1, currentPage);
                }
            });
        }else if (requestType == 2){
            // A failed load-more only sets footer state 4; currentPage is unchanged, so the next
            // attempt asks for the same page.
            adapter.setFooterState(4);
            adapter.notifyItemChanged(posts.size());
        }else if (requestType == 0){
            // A failed refresh keeps the current list and reports the message in a toast.
            parentLayout.refreshComplete();
            Toast.makeText(activity, error.msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overridden with an empty body, so BaseFragment's handleFinished hook is never reached here.
     */
    @Override
    public void onFinished(int requestType) {
    }

    /**
     * Adapter over the posts plus one footer row managed through LoadMoreAdapter; it always reads
     * from items, which setItems swaps.
     */
    class ConcernAdapter extends LoadMoreAdapter {

        private ArrayList<Info> items;
        /**
         * Built once and reused for every avatar this adapter binds.
         */
        ImageOptions imageOptions;
        Info currentItem;

        public ConcernAdapter(ArrayList<Info> items) {
            this.items = items;
            imageOptions = new ThumbnailOptionsBuilder().createImageOptions(45,R.mipmap.def_big);
        }

        public void setItems(ArrayList<Info> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            // Inflated without a parent, so the row's own layout parameters from XML are dropped;
            // the next line sets full width and wrapped height instead.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_concernpost, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new PostViewHolder(view);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // currentItem is a shared field overwritten on every bind, so the click listeners
            // below look the post up again by position.
            currentItem = items.get(position);
            ((PostViewHolder) holder).authorView.setText(currentItem.author);
            ((PostViewHolder) holder).platView.setText(currentItem.fname);
            ((PostViewHolder) holder).timeView.setText(currentItem.addtime);
            ((PostViewHolder) holder).commentView.setText(currentItem.replies);
            ((PostViewHolder) holder).viewsView.setText(currentItem.views);

            x.image().bind(((PostViewHolder) holder).coverView, items.get(position).avatar, imageOptions);

            ((PostViewHolder) holder).coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, UserInfoActivity.class);
                    // Opens the author's profile, passing authorid as uid.
                    intent.putExtra("uid", items.get(position).authorid);
                    activity.startActivity(intent);
                }
            });

            // When readperm is "0" the permission badge is hidden and the title is the bare
            // subject.
            if (currentItem.readperm.equals("0")) {
                ((PostViewHolder) holder).permissionLayout.setVisibility(View.GONE);
                ((PostViewHolder) holder).titleView.setText(currentItem.subject);
            } else {
                // Otherwise the formatted permission text is put before the subject and painted
                // white, e.g. a 4-character prefix gets a span over indexes 0 to 3 while the
                // subject keeps the view's colour. The badge then shows the raw readperm string.
                String str = PermissionFormatter.format(currentItem.readperm);
                String strFormat = str + currentItem.subject;
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(strFormat);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.WHITE);
                spannableStringBuilder.setSpan(colorSpan, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((PostViewHolder) holder).titleView.setText(spannableStringBuilder);
                ((PostViewHolder) holder).permissionLayout.setVisibility(View.VISIBLE);
                ((PostViewHolder) holder).permissionView.setText(currentItem.readperm + "");
            }

            ((PostViewHolder) holder).rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Info postInfo = items.get(position);
                    // readperm is parsed as an int here, so a non-numeric value throws
                    // NumberFormatException on click.
                    int needPoint = Integer.valueOf(items.get(position).readperm);
                    // E.g. readperm "50" with Readaccess 30 shows the insufficient-points dialog
                    // and stops; readperm "0" passes for any Readaccess of 0 or more.
                    if(UserInfo.getInstance().Readaccess < needPoint) {
                        DialogUtil.showInsufficientPointsDialog(activity);
                        return;
                    }
                    // Passes the post's tid and author id plus its title, view count, reply count
                    // and time as extras.
                    Intent intent = new Intent(activity, PostDetailActivity.class);
                    intent.putExtra("tid", postInfo.tid);
                    intent.putExtra("uid", postInfo.authorid);
                    intent.putExtra("title", postInfo.subject);
                    intent.putExtra("readNum", postInfo.views);
                    intent.putExtra("comments", postInfo.replies);
                    intent.putExtra("time", postInfo.addtime);
                    activity.startActivity(intent);
                }
            });
        }

        /**
         * With no posts the count is 1, the footer alone.
         */
        @Override
        public int getItemCount() {
            // 列表项加上底部加载栏
            return items.size() + 1;
        }

        @Override
        public int getExtraCount() {
            // Number of posts without the footer, which is also the footer's position.
            return items.size();
        }

        @Override
        public void loadMore() {
            super.loadMore();
            // The footer switches to state 1 and is redrawn before the request. Then the same type
            // 2 request as the LoadMoreListener is sent for currentPage + 1.
            footerState = 1;
            notifyItemChanged(items.size());
            requestEntity.requestHomeList(2, currentPage + 1);
        }

        class PostViewHolder extends RecyclerView.ViewHolder {

            TextView titleView, authorView, platView, timeView, commentView, permissionView, viewsView;
            ImageView coverView;
            LinearLayout rootLayout, permissionLayout;

            /**
             * Looks up each row's views once per holder, so binding does not search the view tree
             * again.
             */
            public PostViewHolder(View itemView) {
                super(itemView);
                authorView = itemView.findViewById(R.id.item_c_name);
                titleView = itemView.findViewById(R.id.item_c_title);
                permissionView = itemView.findViewById(R.id.item_c_tvquanxian);
                platView = itemView.findViewById(R.id.item_c_plat);
                timeView = itemView.findViewById(R.id.item_c_time);
                commentView = itemView.findViewById(R.id.item_c_comment);
                viewsView = itemView.findViewById(R.id.item_c_lookup);
                coverView = itemView.findViewById(R.id.item_c_cover);
                rootLayout = itemView.findViewById(R.id.item_c_parent);
                permissionLayout = itemView.findViewById(R.id.item_c_llquanxian);
            }
        }

    }

}
