/*
 * Shows the home page's newest-post list and pages through it with a HomeListEntity request
 * object, which calls back into handleResult and handleError with a type code: 0 for
 * pull-to-refresh, 1 for the initial load and 2 for load-more. syncUserToken creates homeRequest
 * and sends the first page-1 request, so it must run before the refresh or load-more listeners
 * fire. After each setItems call, the fragment's infos and PostAdapter's items refer to the same
 * ArrayList, so load-more appends in place. Each row shows author, forum, time, avatar and a title
 * that may carry a read-permission prefix, and clicks open the author's profile or the post
 * detail.
 */
package com.rallevel.zuanke8.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.HomeListEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.net.ThumbnailOptionsBuilder;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.util.ImageLoader;
import com.rallevel.zuanke8.util.PermissionFormatter;
import com.rallevel.zuanke8.view.CustomParentLayout;

import java.util.ArrayList;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 首页最新文章列表
 */
@ContentView(R.layout.fragment_common)
public class NewFragment extends BaseFragment {
    /**
     * Page number used by the initial load, by refresh, and as the reset value for page.
     */
    static int firstPage = 1;
    static int noPosition = -1;
    /**
     * Last page whose items are shown. Load-more asks for page + 1 and only increments after a
     * non-empty page arrives, and a refresh or a token sync resets it to 1.
     */
    int page = firstPage;
    int lastPosition = noPosition;
    @ViewInject(R.id.f_c_cparent)
    CustomParentLayout parentLayout;
    PostAdapter adapter;
    /**
     * Rows currently shown; after setItems it is the same list the adapter renders, so addAll in
     * the load-more branch changes what is displayed.
     */
    ArrayList<HomeListEntity.Info> infos;
    /**
     * Created lazily by syncUserToken and reused for every later request; the listeners set in
     * initList dereference it.
     */
    HomeListEntity homeRequest;
    LinearLayoutManager layoutManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initList();
    }

    @Override
    public void syncUserToken() {
        super.syncUserToken();
        // The loading view is shown only when hasLoaded is set, and the null check keeps a sync
        // that arrives before view injection from failing.
        if (hasLoaded&&parentLayout!=null) parentLayout.showLoading();
        if (homeRequest == null) {
            homeRequest = new HomeListEntity(this);
        }
        // 1 = normal load
        page = firstPage;
        // Because page is reset first, the next load-more after a sync asks for page 2 no matter
        // how far the list had been paged.
        homeRequest.requestRecentList(1, page);
    }

    /**
     * Runs once from onViewCreated, after parentLayout has been injected, and gives the adapter an
     * empty list until the first response arrives.
     */
    private void initList() {
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // 0 = refresh
                homeRequest.requestRecentList(0, firstPage);
            }
        });

        infos = new ArrayList<>();
        adapter = new PostAdapter(infos);
        parentLayout.setAdapter(adapter);
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // 2 = load more
                homeRequest.requestRecentList(2, page + 1);
            }
        });
    }

    /**
     * Dispatches on the type code the request was sent with and casts the result to
     * HomeListEntity.Entity in every branch.
     */
    @Override
    public void handleResult(Result result, int type) {
        HomeListEntity.Entity entity;
        switch (type) {
            case 0: // refresh
                parentLayout.refreshComplete();
                entity = (HomeListEntity.Entity) result;
                // Refresh replaces the list wholesale, and a null relist becomes an empty list so
                // the adapter is never given null here.
                infos = entity.data.relist;
                if (infos == null) infos = new ArrayList<>();
                adapter.setItems(infos);
                adapter.notifyDataSetChanged();
                // An empty refresh goes to the type-1 error path, which swaps the list for the
                // error view with a retry.
                if (infos.size() == 0) {
                    Error emptyError = new Error();
                    emptyError.code = -4;
                    emptyError.msg = Error.emptyListText;
                    handleError(emptyError, 1);
                }
                // Back to page 1, so the next load-more asks for page 2.
                page = firstPage;
                Toast.makeText(getActivity(), "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            case 1: // normal load
                entity = (HomeListEntity.Entity) result;
                infos = entity.data.relist;
                // An empty initial load leaves the adapter's previous items in place and shows the
                // error view instead.
                if (infos == null || infos.size() == 0) {
                    Error emptyError = new Error();
                    emptyError.code = -4;
                    emptyError.msg = Error.emptyListText;
                    handleError(emptyError, 1);
                } else {
                    adapter.setItems(infos);
                    adapter.notifyDataSetChanged();
                    parentLayout.showList();
                    parentLayout.loadMoreThreshold = -1;
                }
                break;
            case 2: // load more
                entity = (HomeListEntity.Entity) result;
                // An empty page leaves page unchanged and redraws only the footer row, which sits
                // at index infos.size() because getItemCount adds one row after the data.
                if (entity.data.relist == null || entity.data.relist.size() == 0) {
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(infos.size());
                } else {
                    infos.addAll(entity.data.relist);
                    adapter.setItems(infos);
                    adapter.notifyDataSetChanged();
                    // Page advances only after rows arrive. With page at 1, load-more asks for 2,
                    // and a non-empty answer sets page to 2 so the next request asks for 3. An
                    // empty page is asked for again with the same number.
                    page++;
                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(infos.size());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Here the type names the request that failed. 1 replaces the list with an error view whose
     * click repeats the initial load, 2 sets footer state 4, and 0 ends the refresh spinner and
     * toasts the message; other codes do nothing.
     */
    @Override
    public void handleError(Error error, int type) {
        if (type == 1) {
            parentLayout.showError();
            parentLayout.setError(error);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    // Retries with the current page, which is 1 after a sync or refresh but higher
                    // once load-more pages have arrived.
                    homeRequest.requestRecentList(1, page);
                }
            });
        } else if (type == 2) {
            adapter.setFooterState(4);
            adapter.notifyItemChanged(infos.size());
        } else if (type == 0) {
            parentLayout.refreshComplete();
            Toast.makeText(activity, error.msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds HomeListEntity.Info rows plus one trailing footer row handled by LoadMoreAdapter.
     */
    class PostAdapter extends LoadMoreAdapter {
        private ArrayList<HomeListEntity.Info> items;
        /**
         * Scratch field overwritten on every bind; the click handlers do not use it and re-read
         * items when clicked.
         */
        HomeListEntity.Info item;
        ImageOptions options;

        public PostAdapter(ArrayList<HomeListEntity.Info> items) {
            this.items = items;
            options = new ThumbnailOptionsBuilder().createImageOptions(25, R.mipmap.def);
        }

        /**
         * Stores the reference only, so a notify call must follow, as every caller in handleResult
         * does.
         */
        public void setItems(ArrayList<HomeListEntity.Info> items) {
            this.items = items;
        }


        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            // Inflating with a null parent drops the layout root's params, so full-width,
            // wrap-content RecyclerView params are set by hand.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_newpost, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new PostViewHolder(view);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            item = items.get(position);
            ((PostViewHolder) holder).authorView.setText(item.author);
            ((PostViewHolder) holder).plateView.setText(item.fname);
            ((PostViewHolder) holder).timeView.setText(item.addtime);
            ImageLoader.loadImage(NewFragment.this, 0, item.avatar, ((PostViewHolder) holder).coverView);
            ((PostViewHolder) holder).coverLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up items.get(position) at click time, not at bind time, so it uses
                    // whatever list the adapter holds then.
                    Intent toUserInfo = new Intent(activity, UserInfoActivity.class);
                    toUserInfo.putExtra("uid", items.get(position).authorid);
                    activity.startActivity(toUserInfo);
                }
            });
            // readperm must be non-null. "0" hides the permission row and shows the bare subject;
            // any other value puts PermissionFormatter's text before the subject.
            if (item.readperm.equals("0")) {
                ((PostViewHolder) holder).permLayout.setVisibility(View.GONE);
                ((PostViewHolder) holder).titleView.setText(item.subject);
            } else {
                String permString = PermissionFormatter.format(item.readperm);
                String pString = permString + item.subject;
                SpannableStringBuilder spannableString = new SpannableStringBuilder(pString);
                // Only characters 0 to permString.length() turn white, so the subject keeps the
                // view's own text colour.
                spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, permString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((PostViewHolder) holder).titleView.setText(spannableString);
                ((PostViewHolder) holder).permLayout.setVisibility(View.VISIBLE);
                ((PostViewHolder) holder).permView.setText(item.readperm + "");
            }
            ((PostViewHolder) holder).contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeListEntity.Info info = items.get(position);
                    // readperm must be a decimal string here, since Integer.valueOf throws
                    // NumberFormatException on anything else.
                    int pointRate = Integer.valueOf(items.get(position).readperm);
                    if (UserInfo.getInstance().Readaccess < pointRate) {//判断在权限不足的情况下，是否为作者
                        // Example: with readperm "50" and Readaccess 30, the dialog appears and
                        // navigation stops unless authorid equals UserID as text; with Readaccess
                        // 50 or more the detail page opens.
                        if (!info.authorid.equals(String.valueOf(UserInfo.getInstance().UserID))) {
                            DialogUtil.showInsufficientPointsDialog(activity);
                            return;
                        }
                    }
                    Intent toDetail = new Intent(activity, PostDetailActivity.class);
                    toDetail.putExtra("tid", info.tid);
                    toDetail.putExtra("uid", info.authorid);
                    toDetail.putExtra("title", info.subject);
                    toDetail.putExtra("readNum", info.views);
                    toDetail.putExtra("comments", info.replies);
                    toDetail.putExtra("time", info.addtime);
                    activity.startActivity(toDetail);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra position for the footer: with 20 posts, positions 0 to 19 are rows and 20
            // is the footer that notifyItemChanged(infos.size()) targets.
            return items.size() + 1;
        }

        @Override
        public int getExtraCount() {
            // Counts only the data rows, without the footer.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        class PostViewHolder extends RecyclerView.ViewHolder {
            TextView authorView;
            TextView titleView;
            TextView permView;
            TextView plateView;
            TextView timeView;
            ImageView coverView;
            LinearLayout permLayout;
            LinearLayout contentLayout;
            LinearLayout coverLayout;

            public PostViewHolder(View itemView) {
                super(itemView);
                authorView = itemView.findViewById(R.id.item_c_name);
                titleView = itemView.findViewById(R.id.item_c_title);
                permView = itemView.findViewById(R.id.item_c_tvquanxian);
                plateView = itemView.findViewById(R.id.item_c_plate);
                timeView = itemView.findViewById(R.id.item_c_time);
                coverView = itemView.findViewById(R.id.item_c_cover);
                permLayout = itemView.findViewById(R.id.item_c_llquanxian);
                contentLayout = itemView.findViewById(R.id.item_c_ll);
                coverLayout = itemView.findViewById(R.id.item_c_llcover);
            }
        }

        /**
         * Sets footer state 1 and redraws the footer before asking for page + 1, the same request
         * the fragment's load-more listener sends; handleResult type 2 later sets the footer to 0
         * or 2.
         */
        @Override
        public void loadMore() {
            super.loadMore();
            footerState = 1;
            notifyItemChanged(items.size());
            homeRequest.requestRecentList(2, page + 1);
        }
    }

    @Override
    public void onFinished(int status) {
    }
}
