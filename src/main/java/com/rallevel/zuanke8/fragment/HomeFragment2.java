package com.rallevel.zuanke8.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.util.ImageLoader;
import com.rallevel.zuanke8.util.PermissionFormatter;
import com.rallevel.zuanke8.view.CustomParentLayout;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 首页热门文章列表; request codes as in NewFragment: 0 = refresh, 1 = normal load, 2 = load more.
 */
@ContentView(R.layout.fragment_common)
public class HomeFragment2 extends BaseFragment {
    int page = 1;
    @ViewInject(R.id.f_c_cparent)
    CustomParentLayout parentLayout;
    PostAdapter adapter;
    ArrayList<HomeListEntity.Info> infos;
    HomeListEntity homeRequest;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initList();
    }

    @Override
    public void syncUserToken() {
        super.syncUserToken();
        if (hasLoaded&&parentLayout!=null) parentLayout.showLoading();
        if (homeRequest == null) {
            homeRequest = new HomeListEntity(this);
        }
        homeRequest.requestHomeList(1, page);
    }

    private void initList() {
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                homeRequest.requestHomeList(0, 1);
            }
        });

        infos = new ArrayList<>();
        adapter = new PostAdapter(infos);
        parentLayout.setAdapter(adapter);
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                homeRequest.requestHomeList(2, page + 1);
            }
        });
    }

    @Override
    public void handleResult(Result result, int type) {
        HomeListEntity.Entity entity;
        switch (type) {
            case 0: // refresh
                parentLayout.refreshComplete();
                entity = (HomeListEntity.Entity) result;
                infos = entity.data.relist;
                adapter.setItems(infos);
                adapter.notifyDataSetChanged();
                if (infos == null || infos.size() == 0) {
                    Error emptyError = new Error();
                    emptyError.code = -4;
                    emptyError.msg = Error.emptyListText;
                    handleError(emptyError, 1);
                }
                page = 1;
                Toast.makeText(getActivity(), "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            case 1: // normal load
                entity = (HomeListEntity.Entity) result;
                infos = entity.data.relist;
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
                if (entity.data.relist == null || entity.data.relist.size() == 0) {
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(infos.size());
                } else {
                    infos.addAll(entity.data.relist);
                    adapter.setItems(infos);
                    adapter.notifyDataSetChanged();
                    page++;
                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(infos.size());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void handleError(Error error, int type) {
        if (type == 1) {
            parentLayout.showContent();
            parentLayout.setError(error);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    homeRequest.requestHomeList(1, page);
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
     * Rows as in NewFragment's adapter, with the footer row at items.size().
     */
    class PostAdapter extends LoadMoreAdapter {
        private ArrayList<HomeListEntity.Info> items;
        HomeListEntity.Info item;

        public PostAdapter(ArrayList<HomeListEntity.Info> items) {
            this.items = items;
        }

        public void setItems(ArrayList<HomeListEntity.Info> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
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
            ImageLoader.loadImage(HomeFragment2.this, 0, item.avatar, ((PostViewHolder) holder).coverView);
            ((PostViewHolder) holder).coverLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent toDetail = new Intent(activity, UserInfoActivity.class);
                    toDetail.putExtra("uid", items.get(position).authorid);
                    activity.startActivity(toDetail);
                }
            });
            if (item.readperm.equals("0")) {
                ((PostViewHolder) holder).permLayout.setVisibility(View.GONE);
                ((PostViewHolder) holder).titleView.setText(item.subject);
            } else {
                String permString = PermissionFormatter.format(item.readperm);
                SpannableStringBuilder spannableString = new SpannableStringBuilder(permString + item.subject);
                spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, permString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((PostViewHolder) holder).titleView.setText(spannableString);
                ((PostViewHolder) holder).permLayout.setVisibility(View.VISIBLE);
                ((PostViewHolder) holder).permView.setText(item.readperm + "");
            }
            ((PostViewHolder) holder).contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeListEntity.Info info = items.get(position);
                    int pointRate = Integer.valueOf(info.readperm);
                    if (UserInfo.getInstance().Readaccess < pointRate) {//判断在权限不足的情况下，是否为作者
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
            return items.size() + 1;
        }

        @Override
        public int getExtraCount() {
            return items.size();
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
                authorView = (TextView) itemView.findViewById(R.id.item_c_name);
                titleView = (TextView) itemView.findViewById(R.id.item_c_title);
                permView = (TextView) itemView.findViewById(R.id.item_c_tvquanxian);
                plateView = (TextView) itemView.findViewById(R.id.item_c_plate);
                timeView = (TextView) itemView.findViewById(R.id.item_c_time);
                coverView = (ImageView) itemView.findViewById(R.id.item_c_cover);
                permLayout = (LinearLayout) itemView.findViewById(R.id.item_c_llquanxian);
                contentLayout = (LinearLayout) itemView.findViewById(R.id.item_c_ll);
                coverLayout = (LinearLayout) itemView.findViewById(R.id.item_c_llcover);
            }
        }

        @Override
        public void loadMore() {
            super.loadMore();
            footerState = 1;
            notifyItemChanged(items.size());
            homeRequest.requestHomeList(2, page + 1);
        }
    }

    @Override
    public void onFinished(int status) {
    }
}
