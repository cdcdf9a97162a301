/*
 * Shows the user's private-letter conversations in a paged list and keeps the app-wide unread
 * counters in App.noReadInfo in step with what the user opens. PrivateLetterEntity.request(code,
 * page) fetches a page and answers through onRequestResult or onRequestError. Code 0 is the first
 * load, 1 is pull-to-refresh and 2 is load-more, and the same code decides how the reply is
 * merged. Opening a row starts UserMessageActivity for result 100; on return the counters are
 * lowered and a signed read-mark request is posted.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.PrivateLetterEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.util.ImageLoader;
import com.rallevel.zuanke8.view.CustomParentLayout;

import java.util.ArrayList;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_privateletter)
public class PrivateLetterActivity extends BaseActivity {
    @ViewInject(R.id.a_p_rview)
    RecyclerView recyclerView;
    @ViewInject(R.id.a_p_cparent)
    CustomParentLayout parentLayout;

    /**
     * Holds the same list object as the adapter after each setData call, so the addAll in case 2
     * also grows what the adapter shows.
     */
    ArrayList<PrivateLetterEntity.Info> infos;
    PrivateLetterAdapter adapter;
    LinearLayoutManager layoutManager;
    PrivateLetterEntity entity;
    /**
     * Last page loaded successfully. Load-more asks for page + 1 and only a non-empty reply
     * advances it, so a failed or empty load-more asks for the same page again next time.
     */
    int page = 1;
    /**
     * Index of the row last opened, or -1 before any click. onActivityResult and markOneRead read
     * it, and the row bound at this index always hides its badge.
     */
    int selectedPosition = -1;
    int unreadFlag = 0;
    String unreadText = "0";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupList();
        entity = new PrivateLetterEntity(this);
        entity.request(0, page);
    }

    @Override
    public void onTokenChanged() {
        super.onTokenChanged();

        // entity can still be null if the token changes before onCreate builds it. Otherwise the
        // existing entity is reused and the list restarts from page 1 behind the loading view.
        if (entity == null) {
            entity = new PrivateLetterEntity(this);
        }
        parentLayout.showLoading();
        page = 1;
        entity.request(0, page);
    }

    private void setupList() {
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always asks for page 1 with code 1. page is reset only when that reply
                // arrives, so a failed refresh leaves the loaded pages as they were.
                entity.request(1, 1);
            }
        });

        infos = new ArrayList<>();
        adapter = new PrivateLetterAdapter(infos);
        parentLayout.setAdapter(adapter);
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                entity.request(2, page + 1);
            }
        });
    }

    private void updateUnreadBadge() {
        // Runs after a first load whose rows all fit on screen, or when load-more returns an empty
        // page. With Msg=3, All=7 and unreadFlag 0, the second branch sets All=4 and Msg=0 and
        // posts one mark-all request; a null noReadInfo skips both branches.
        if (App.noReadInfo != null && App.noReadInfo.Msg <= 0 && unreadFlag > 0) {
            unreadFlag = 0;
            markAllRead();
        }//从有未读到没有未读
        else if (App.noReadInfo != null && App.noReadInfo.Msg > 0 && unreadFlag == 0) {
            App.noReadInfo.All -= App.noReadInfo.Msg;
            App.noReadInfo.Msg = 0;
            markAllRead();
        }//从无到有
    }

    @Event(R.id.v2_c_back)
    private void onBackClick(View view) {
        finish();
    }

    private void markAllRead() {
        // Sends SignType 0 with TypeID 5 and no target. All four callbacks are empty, so the
        // server's answer never reaches the UI, and the local counters have already been changed
        // by the caller.
        String url = ApiConfig.baseUrl + ApiConfig.signRead;
        RequestParams params = new SignedRequestParams(this, url);
        params.addQueryStringParameter("SignType", "0");
        params.addQueryStringParameter("TypeID", "5");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    public void markOneRead() {
        // Same request with SignType 1 and TargetID set to the plid of the row at
        // selectedPosition, which must be a valid index here.
        String url = ApiConfig.baseUrl + ApiConfig.signRead;
        RequestParams params = new SignedRequestParams(this, url);
        params.addQueryStringParameter("SignType", "1");
        params.addQueryStringParameter("TypeID", "5");
        params.addQueryStringParameter("TargetID", "" + infos.get(selectedPosition).plid);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from request 100 with RESULT_OK and a still-valid row index counts as a
        // read. A row whose noread is null or "0" changes nothing.
        if (requestCode == 100 && resultCode == RESULT_OK && selectedPosition >= 0 && selectedPosition < infos.size()) {
            unreadText = infos.get(selectedPosition).noread;
            if (unreadText != null && !unreadText.equals("0")) {
                // For example, noread "2" with Msg=3 and All=5 gives Msg=2 and All=4 and sends a
                // single-row mark; had Msg been 1, it drops to 0 and everything is marked read.
                // Counters already at zero also fall back to mark-all, and the counters drop by
                // one per conversation, not by its noread value.
                if (App.noReadInfo.All > 0 && App.noReadInfo.Msg > 0) {
                    App.noReadInfo.Msg--;
                    App.noReadInfo.All--;
                    if (App.noReadInfo.Msg == 0) {
                        markAllRead();
                    } else {
                        markOneRead();
                    }
                } else {
                    markAllRead();
                }
                // Clearing noread hides this row's badge on rebind and stops a later return from
                // lowering the counters again.
                infos.get(selectedPosition).noread = null;
                adapter.notifyDataSetChanged();
            }
        }
    }

    // requestCode: 0 = first load, 1 = pull to refresh, 2 = load more
    @Override
    public void onRequestResult(Result result, int requestCode) {
        // After the switch, loadedPages mirrors page whatever the outcome.
        switch (requestCode) {
            case 0:
                infos = ((PrivateLetterEntity.Entity) result).data.list;

                // A missing or empty first page becomes an error with code -4 and the empty-list
                // text, shown through the type 0 error view with its retry.
                if (infos == null || infos.size() == 0) {
                    com.rallevel.zuanke8.entity.Error error = new com.rallevel.zuanke8.entity.Error();
                    error.code = -4;
                    error.msg = com.rallevel.zuanke8.entity.Error.emptyListText;
                    onRequestError(error, 0);
                } else {
                    adapter.setData(infos);
                    adapter.notifyDataSetChanged();
                    parentLayout.showList();
                    parentLayout.loadMoreThreshold = -1;
                }

                // getExtraCount is the adapter's data-row count, so this holds when the last
                // visible position does not pass the data rows.
                if (parentLayout.getLastVisibleItem() <= adapter.getExtraCount()) {
                    updateUnreadBadge();
                }

                break;
            case 1:
                parentLayout.refreshComplete();
                infos = ((PrivateLetterEntity.Entity) result).data.list;
                // A null list becomes an empty one, so setData and the size check never see null.
                // An empty refresh also goes to the type 0 error view.
                if (infos == null) infos = new ArrayList<>();
                adapter.setData(infos);
                adapter.notifyDataSetChanged();

                if (infos.size() == 0) {
                    com.rallevel.zuanke8.entity.Error error = new com.rallevel.zuanke8.entity.Error();
                    error.code = -4;
                    error.msg = com.rallevel.zuanke8.entity.Error.emptyListText;
                    onRequestError(error, 0);
                }
                page = 1;
                Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                PrivateLetterEntity.Entity privateLetterEntity = (PrivateLetterEntity.Entity) result;
                // An empty page sets footer state 2 and settles the badge. A non-empty page is
                // appended, page advances and the footer returns to state 0; the footer row is
                // always at index infos.size().
                if (privateLetterEntity.data.list == null || privateLetterEntity.data.list.size() == 0) {
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(infos.size());
                    updateUnreadBadge();
                } else {
                    infos.addAll(privateLetterEntity.data.list);
                    adapter.setData(infos);
                    adapter.notifyDataSetChanged();
                    page++;
                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(infos.size());
                }
                break;
        }
        parentLayout.loadedPages = page;
    }

    @Override
    public void onRequestError(com.rallevel.zuanke8.entity.Error error, int requestType) {
        // A type 0 failure shows the error view, whose click retries the first load at the current
        // page, and code -1 also opens the relogin dialog. A refresh failure ends the spinner and
        // shows the message; a load-more failure sets footer state 4.
        if (requestType == 0) {
            parentLayout.showError();
            parentLayout.setError(error);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    entity.request(0, page);
                }
            });
            if (error.code == -1) {
                DialogUtil.showReloginDialog(this);
            }
        } else if (requestType == 1) {
            parentLayout.refreshComplete();
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (requestType == 2) {
            adapter.setFooterState(4);
            adapter.notifyItemChanged(infos.size());
        }
    }

    /**
     * Adds one footer row after the data rows, so getItemCount is infos.size() + 1, while
     * getExtraCount counts data rows only.
     */
    class PrivateLetterAdapter extends LoadMoreAdapter {
        private ArrayList<PrivateLetterEntity.Info> infos;
        PrivateLetterEntity.Info currentInfo;

        public PrivateLetterAdapter(ArrayList<PrivateLetterEntity.Info> infos) {
            this.infos = infos;
        }

        public void setData(ArrayList<PrivateLetterEntity.Info> infos) {
            this.infos = infos;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            // Inflating without a parent drops the layout's own params, so full-width and
            // wrap-height params are set by hand.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_private, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new PrivateLetterViewHolder(view);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            currentInfo = infos.get(position);
            ((PrivateLetterViewHolder) holder).nameView.setText(currentInfo.tousername);
            ((PrivateLetterViewHolder) holder).contentView.setText(currentInfo.message);

            ImageLoader.loadImage(PrivateLetterActivity.this, 1, currentInfo.toavatar, ((PrivateLetterViewHolder) holder).avatarView);

            // The count badge shows only while the global Msg is positive and the row's noread is
            // a positive number. The row last opened always hides it.
            if (position == selectedPosition) {
                ((PrivateLetterViewHolder) holder).badgeView.setVisibility(View.GONE);
            } else if (App.noReadInfo.Msg > 0 && currentInfo.noread != null && !currentInfo.noread.equals("") && Integer.valueOf(currentInfo.noread) > 0) {
                ((PrivateLetterViewHolder) holder).badgeView.setText(currentInfo.noread);
                ((PrivateLetterViewHolder) holder).badgeView.setVisibility(View.VISIBLE);
            } else {
                ((PrivateLetterViewHolder) holder).badgeView.setVisibility(View.GONE);
            }

            ((PrivateLetterViewHolder) holder).itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is fixed at bind time, and onActivityResult and markOneRead later
                    // use the same index to pick the row.
                    selectedPosition = position;
                    Intent intent = new Intent(PrivateLetterActivity.this, UserMessageActivity.class);
                    intent.putExtra("uid", infos.get(position).touid);
                    intent.putExtra("name", infos.get(position).tousername);
                    intent.putExtra("plid", infos.get(position).plid);
                    startActivityForResult(intent, 100);
                }
            });
        }

        @Override
        public int getExtraCount() {
            return infos.size();
        }

        @Override
        public int getItemCount() {
            return infos.size() + 1;
        }

        @Override
        public void loadMore() {
            super.loadMore();
            // State 1 is set and the footer redrawn before the request. The reply later moves the
            // footer to 0, 2 or 4.
            footerState = 1;
            notifyItemChanged(infos.size());
            entity.request(2, page + 1);
        }

        class PrivateLetterViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView contentView;
            ImageView avatarView;
            LinearLayout itemLayout;
            TextView badgeView;

            public PrivateLetterViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.item_p_name);
                contentView = itemView.findViewById(R.id.item_p_content);
                avatarView = itemView.findViewById(R.id.item_p_cover);
                itemLayout = itemView.findViewById(R.id.item_p_parent);
                badgeView = itemView.findViewById(R.id.item_p_point);
            }
        }
    }
}
