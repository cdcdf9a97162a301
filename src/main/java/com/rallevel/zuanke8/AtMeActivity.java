/*
 * Lists posts where the user was mentioned, in a pull-to-refresh, paged RecyclerView. Requests go
 * through AtMeEntity with a type code: 0 for the first load, 1 for a refresh and 2 for load-more.
 * Results come back through onRequestResult and onRequestError. The activity's infos list, the
 * adapter's list and the page counter must stay consistent across these paths. After each first
 * load, a sign-read call clears the shared mention count.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.AtMeEntity;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.util.ImageLoader;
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

@ContentView(R.layout.activity_atme)
public class AtMeActivity extends BaseActivity {

    @ViewInject(R.id.a_a_cparent)
    CustomParentLayout listView;
    /**
     * Reassigned by first loads and refreshes. The adapter is handed the same list, so addAll
     * during load-more grows both.
     */
    ArrayList<AtMeEntity.Info> infos;
    AtMeAdapter adapter;
    LinearLayoutManager layoutManager;

    /**
     * The last page loaded successfully. It moves ahead only when a load-more returns rows.
     */
    int page = 1;
    AtMeEntity entity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        entity = new AtMeEntity(this);
        entity.request(0, page);
    }

    /**
     * After login or logout elsewhere, reloads page 1 as a first load.
     */
    @Override
    public void onTokenChanged() {
        super.onTokenChanged();
        if (entity == null) {
            entity = new AtMeEntity(this);
        }
        listView.showLoading();
        page = 1;
        entity.request(0, page);
    }

    private void initViews() {
        listView.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always requests page 1, whatever has been loaded so far.
                entity.request(1, 1);
            }
        });

        infos = new ArrayList<>();
        adapter = new AtMeAdapter(this.infos);
        listView.setAdapter(adapter);

        listView.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // This asks for the page after the last one loaded. If that page is empty or
                // fails, page stays the same and a retry asks for the same number again.
                entity.request(2, page + 1);
            }
        });
    }

    /**
     * Posts a sign-read for this message type. The request's errors are ignored.
     */
    public void markAtMeRead() {
        String urlString = ApiConfig.baseUrl + ApiConfig.signRead;
        RequestParams params = new SignedRequestParams(this, urlString);
        params.addQueryStringParameter("SignType", "1");
        params.addQueryStringParameter("TypeID", "3");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleSignRead(result);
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

            public void handleSignRead(String result) {
                Log.v("111", "signRead--" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    int resultCode = object.getInt("ResultCode");
                    // On success the mention count is taken out of the total. For example, All=7
                    // and AtMe=3 become All=4 and AtMe=0.
                    if (resultCode == 1) {
                        App.noReadInfo.All -= App.noReadInfo.AtMe;
                        App.noReadInfo.AtMe = 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Event(R.id.close)
    private void onCloseClick(View view) {
        finish();
    }

    @Override
    public void onRequestResult(Result result, int requestType) {
        switch (requestType) {
            case 0:
                // An empty first page goes through onRequestError type 0 with code -4, showing the
                // empty-list view. markAtMeRead runs either way.
                infos = ((AtMeEntity.Entity)result).data;
                if (infos == null || infos.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    onRequestError(error, 0);
                } else {
                    adapter.setInfos(infos);
                    adapter.notifyDataSetChanged();
                    listView.showList();
                    listView.loadMoreThreshold = -1;
                }
                // Runs even when the page is empty, so the mention count is cleared either way.
                markAtMeRead();
                break;
            case 1:
                listView.refreshComplete();
                infos = ((AtMeEntity.Entity)result).data;
                // A null list becomes an empty one, so the adapter's size calls never meet null.
                if (infos == null) infos = new ArrayList<>();
                adapter.setInfos(infos);
                adapter.notifyDataSetChanged();
                if (infos.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    // Uses type 0, so an empty refresh swaps the list for the full-screen empty
                    // view. The success toast below is still shown.
                    onRequestError(error, 0);
                }
                // Resets paging, so the next load-more asks for page 2.
                page = 1;
                Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:  //加载更多
                AtMeEntity.Entity entity = (AtMeEntity.Entity)result;
                if (entity.data == null || entity.data.size() == 0) {
                    adapter.setFooterState(2);
                    // The footer is the last row, at index infos.size().
                    adapter.notifyItemChanged(infos.size());
                } else {
                    infos.addAll(entity.data);
                    adapter.setInfos(infos);
                    adapter.notifyDataSetChanged();
                    page++;

                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(infos.size());
                }
                break;
        }
        // Keeps the list view's page count in step after every kind of result.
        listView.loadedPages = page;
    }

    @Override
    public void onRequestError(Error error, int requestType) {
        // Only a first-load failure replaces the list with the error view. Tapping that view
        // retries the first load with the current page.
        if (requestType == 0) {
            listView.showError();
            listView.setError(error);
            listView.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    listView.showLoading();
                    entity.request(0, page);
                }
            });
            // Code -1 means the token has expired, so the user is asked to log in again.
            if (error.code == -1) {
                DialogUtil.showReloginDialog(this);
            }
        } else if (requestType == 1) {
            listView.refreshComplete();
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (requestType == 2) {
            // A load-more failure changes only the footer row, so rows already shown stay visible.
            adapter.setFooterState(4);
            adapter.notifyItemChanged(infos.size());
        }
    }

    /**
     * The adapter holds the items plus one extra footer row for load-more status, which is why
     * getItemCount adds one.
     */
    class AtMeAdapter extends LoadMoreAdapter {
        /**
         * Valid only while a row is being bound. The click listener reads infos.get(position)
         * instead, so it does not see a later row.
         */
        AtMeEntity.Info currentInfo;
        private ArrayList<AtMeEntity.Info> infos;

        public AtMeAdapter(ArrayList<AtMeEntity.Info> infos) {
            this.infos = infos;
        }

        public void setInfos(ArrayList<AtMeEntity.Info> infos) {
            this.infos = infos;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_atme, null);
            convertView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new ItemViewHolder(convertView);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            currentInfo = infos.get(position);
            String text = "在 " + currentInfo.Title + " 提到我";
            SpannableStringBuilder style=new SpannableStringBuilder(text);
            //设置标题部分的文字颜色
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_text_primary)),1,currentInfo.Title.length()+2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ((ItemViewHolder) holder).nameView.setText(currentInfo.Author);
            ((ItemViewHolder) holder).contentView.setText(style);
            ((ItemViewHolder) holder).timeView.setText(currentInfo.Time);
            ImageLoader.loadImage(AtMeActivity.this, 0, currentInfo.Avator, ((ItemViewHolder) holder).coverView);
            ((ItemViewHolder) holder).parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AtMeActivity.this, PostDetailActivity.class);
                    // Both ids are passed as strings.
                    intent.putExtra("tid", infos.get(position).Tid + "");
                    intent.putExtra("uid", infos.get(position).AuthorID + "");
                    startActivity(intent);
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
            // Shows the loading footer before the request starts. The result handlers then set it
            // to 0, 2 or 4.
            footerState = 1;
            notifyItemChanged(infos.size());
            entity.request(2, page + 1);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView contentView;
            ImageView coverView;
            LinearLayout parentView;
            TextView timeView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.item_a_name);
                contentView = itemView.findViewById(R.id.item_a_content);
                coverView = itemView.findViewById(R.id.item_a_cover);
                parentView = itemView.findViewById(R.id.item_a_parent);
                timeView = itemView.findViewById(R.id.item_a_time);
            }
        }
    }
}
