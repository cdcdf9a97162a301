/*
 * Shows system notifications as a paged list and tells the server they were read after each first
 * load. SystemNotifyEntity answers through onRequestResult and onRequestError with the request id
 * it was given, and the page field counts the pages merged so far. NotifyAdapter shares the
 * activity's list reference and uses one extra last position as a load-more footer. markAllRead
 * sends its own signed HTTP post and, when the server reports success, lowers the app-wide unread
 * counters in App.noReadInfo.
 */
package com.rallevel.zuanke8;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.SystemNotifyEntity;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.view.CustomParentLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_notify)
public class NotifyListActivity extends BaseActivity {
    @ViewInject(R.id.a_n_cparent)
    CustomParentLayout parentLayout;

    /**
     * Last page merged into the list. Refresh and token change reset it to 1, and only a load more
     * that returns rows increments it.
     */
    int page = 1;
    NotifyAdapter adapter;
    ArrayList<SystemNotifyEntity.Info> notifications;
    SystemNotifyEntity notifyEntity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
        notifyEntity = new SystemNotifyEntity(this);
        // The first load is request id 0 for page 1.
        notifyEntity.request(0, page);
    }

    @Override
    public void onTokenChanged() {
        super.onTokenChanged();
        if (notifyEntity == null) {
            notifyEntity = new SystemNotifyEntity(this);
        }
        // After a token change, the loading view is shown, page goes back to 1, and a first-load
        // request is sent whose answer replaces the list.
        parentLayout.showLoading();
        page = 1;
        notifyEntity.request(0, page);
    }

    private void initList() {
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // As in the reply list, the entity takes the request id first and the page
                // second. Here a refresh asks for page 1 with id 1.
                notifyEntity.request(1, 1);
            }
        });
        notifications = new ArrayList<>();
        adapter = new NotifyAdapter(notifications);
        parentLayout.setAdapter(adapter);
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load more is request id 2 for the page after the last merged one.
                notifyEntity.request(2, page + 1);
            }
        });
    }

    @Event(R.id.a_n_back)
    private void onBackClick(View v) {
        finish();
    }

    /**
     * Posts a signed request to the signRead endpoint with SignType and TypeID both set to 1. The
     * answer arrives on the xUtils callback below, not through onRequestResult.
     */
    public void markAllRead() {
        String url = ApiConfig.baseUrl + ApiConfig.signRead;
        RequestParams requestParams = new SignedRequestParams(this, url);
        requestParams.addQueryStringParameter("SignType", "1");
        requestParams.addQueryStringParameter("TypeID", "1");
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleSignResponse(result);
            }

            // Errors, cancellation and completion do nothing here, so on any failure the unread
            // counters keep their values.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

            public void handleSignResponse(String response){
                Log.v("111","signRead--"+response);
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // getInt throws JSONException when ResultCode is missing or not a number. That
                    // is caught below and the counters stay unchanged.
                    int resultCode = responseObj.getInt("ResultCode");
                    if (resultCode == 1) {
                        // The system-notification count is taken out of the total before it is
                        // zeroed. With All 7 and SysNote 3, the counters become 4 and 0.
                        App.noReadInfo.All = App.noReadInfo.All - App.noReadInfo.SysNote;
                        App.noReadInfo.SysNote = 0;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // requestId: 0 first load, 1 pull-to-refresh, 2 load more
    @Override
    public void onRequestResult(Result result, int requestId) {
        switch (requestId) {
            case 0:
                // On a first load, the rows from data.list replace the activity's list and may be
                // null.
                notifications = ((SystemNotifyEntity.Entity) result).data.list;
                // An empty first page is passed to onRequestError with code -4, so the content area
                // shows the empty-list text instead of a blank list.
                if (notifications == null || notifications.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    onRequestError(error, 0);
                } else {
                    adapter.setItems(notifications);
                    adapter.notifyDataSetChanged();
                    parentLayout.showList();
                    parentLayout.loadMoreThreshold = -1;//reset the loadMoreThreshold
                }

                // The read mark is sent after every first load, whether or not it found
                // notifications, and whatever the mark-read reply says, the list itself is
                // unaffected.
                markAllRead();


                break;
            case 1:
                // The spinner stops before anything else, and a null list becomes empty so the
                // adapter is never given null.
                parentLayout.refreshComplete();
                notifications = ((SystemNotifyEntity.Entity) result).data.list;
                if (notifications == null) notifications = new ArrayList<>();
                adapter.setItems(notifications);
                adapter.notifyDataSetChanged();
                if (notifications.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    // An empty refresh goes through the first-load error path, so the content area
                    // shows the empty-list text.
                    onRequestError(error, 0);
                }
                // The list now holds only the first page, so page returns to 1.
                page = 1;
                Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                SystemNotifyEntity.Entity entity = (SystemNotifyEntity.Entity) result;
                // A null or empty next page only changes the footer state. page does not move, so
                // the next load more repeats the same page number.
                if (entity.data.list == null || entity.data.list.size() == 0) {
                    adapter.setFooterState(2);
                    // The footer is at position notifications.size(), one past the last row. With
                    // 15 rows it is position 15.
                    adapter.notifyItemChanged(notifications.size());
                } else {
                    // Rows are appended to the shared list before page rises. After pages 1 to 3,
                    // a non-empty load more of page 4 sets page to 4.
                    notifications.addAll(entity.data.list);
                    adapter.setItems(notifications);
                    adapter.notifyDataSetChanged();
                    page++;
                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(notifications.size());
                }
                break;
        }
        // The parent layout receives the page count after every result, whatever the request id.
        parentLayout.loadedPages = page;
    }

    @Override
    public void onRequestError(Error error, int requestId) {
        // Only a failed first load shows the error view. Tapping it shows loading and repeats the
        // first-load request for the current page.
        if (requestId == 0) {
            parentLayout.showError();
            parentLayout.setError(error);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    notifyEntity.request(0, page);
                }
            });
            // Code -1 also opens the re-login dialog on top of the error view.
            if (error.code == -1) {//登录过期
                DialogUtil.showReloginDialog(NotifyListActivity.this);
            }
        } else if (requestId == 2) {
            // A failed load more only changes the footer state and redraws that last position,
            // leaving the rows and page untouched.
            adapter.setFooterState(4);
            adapter.notifyItemChanged(notifications.size());
        } else if (requestId == 1) {
            // A failed refresh keeps the current rows, ends the spinner and toasts the error text.
            parentLayout.refreshComplete();
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adapter over the notification rows plus a trailing footer handled by LoadMoreAdapter.
     * setItems swaps the reference and leaves the notify call to the caller.
     */
    class NotifyAdapter extends LoadMoreAdapter {
        class NotifyViewHolder extends RecyclerView.ViewHolder {
            TextView timeView, titleView;

            public NotifyViewHolder(View itemView) {
                super(itemView);
                timeView = itemView.findViewById(R.id.item_n_time);
                titleView = itemView.findViewById(R.id.item_n_title);
            }
        }

        private ArrayList<SystemNotifyEntity.Info> items;

        public NotifyAdapter(ArrayList<SystemNotifyEntity.Info> items) {
            this.items = items;
        }

        public void setItems(ArrayList<SystemNotifyEntity.Info> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            // The row is inflated without a parent, so explicit params make it full width and
            // wrap-content tall.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notify, null);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(lp);
            return new NotifyViewHolder(itemView);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each row shows the note text as its title and the dateline as its time.
            SystemNotifyEntity.Info info = items.get(position);
            ((NotifyViewHolder) holder).titleView.setText(info.note);
            ((NotifyViewHolder) holder).timeView.setText(info.dateline);
        }

        @Override
        public int getExtraCount() {
            // Counts only the rows, excluding the footer.
            return items.size();
        }

        @Override
        public int getItemCount() {
            // Rows plus one for the footer, which is why the footer is always at items.size().
            return items.size() + 1;
        }

        @Override
        public void loadMore() {
            // Sets footerState to 1 and redraws the footer before sending the same page + 1
            // request, tagged 2, as the layout's listener.
            super.loadMore();
            footerState = 1;
            notifyItemChanged(items.size());
            notifyEntity.request(2, page + 1);
        }
    }
}
