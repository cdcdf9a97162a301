/*
 * Shows a paged feed of posts by followed users and, after the first load, tells the server those
 * messages are read. Requests go through AttentionEntity.request(tag, page), with the tag first,
 * and return to onRequestResult or onRequestError, where tag 0 is first load, 1 refresh and 2 load
 * more. The page field counts merged pages and is copied to parentLayout.loadedPages after each
 * result. loadSignRead posts a signed request and, on ResultCode 1, moves the Concern unread count
 * out of App.noReadInfo. Tapping a row opens PostDetailActivity for that post.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.AttentionEntity;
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

@ContentView(R.layout.activity_concernmsg)
public class ConcernMsgActivity extends BaseActivity {
    /**
     * Gets its layout manager in initViews, while the adapter itself is handed to parentLayout.
     */
    @ViewInject(R.id.a_c_rview) RecyclerView recyclerView;
    @ViewInject(R.id.a_c_cparent) CustomParentLayout parentLayout;
    /**
     * Rows currently shown; after this field is replaced it must be passed to adapter.setData,
     * since the adapter holds its own reference.
     */
    ArrayList<AttentionEntity.Info> attentions;
    AttentionAdapter adapter;
    LinearLayoutManager layoutManager;
    AttentionEntity attentionEntity;
    /**
     * Pages merged into the list so far; only a non-empty load-more answer advances it.
     */
    int page = 1;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        attentionEntity = new AttentionEntity(this);
        // Argument order is tag then page, the reverse of the page-then-tag calls in
        // ConcernListActivity.
        attentionEntity.request(0,page);
    }


    @Override
    public void onTokenChanged() {
        super.onTokenChanged();
        if(attentionEntity==null){
            attentionEntity = new AttentionEntity(this);
        }
        parentLayout.showLoading();
        // Tag 0 replaces the list, so reloading page 1 does not append duplicates.
        page = 1;
        // Tag 0 success also calls loadSignRead, so a token change marks the messages read again.
        attentionEntity.request(0,page);
    }

    private void initViews() {
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always asks for page 1 with tag 1; page is reset when the result
                // arrives.
                attentionEntity.request(1, 1);
            }
        });
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        attentions = new ArrayList<>();
        adapter = new AttentionAdapter(attentions);
        parentLayout.setAdapter(adapter);
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Asks for the page after the last loaded one, e.g. page 4 when page is 3.
                attentionEntity.request(2,page+1);
            }
        });
    }

    // marks the followed-user messages as read on the server
    public void loadSignRead() {
        // SignedRequestParams builds the request for this URL; SignType 1 and TypeID 4 are sent as
        // query parameters.
        String url = ApiConfig.baseUrl + ApiConfig.signRead;
        RequestParams params = new SignedRequestParams(this, url);
        params.addQueryStringParameter("SignType", "1");
        params.addQueryStringParameter("TypeID", "4");
        // Only onSuccess acts; the error, cancel and finish callbacks are empty, so a failed call
        // leaves the unread counts as they were.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }
            public void handleResponse(String result) {
                Log.v("111","signRead--"+result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if(jsonObject.getInt("ResultCode")==1){
                        // Subtracts this category from the total before zeroing it: All 7 with
                        // Concern 3 becomes All 4 and Concern 0; zeroing first would subtract
                        // nothing.
                        App.noReadInfo.All-=App.noReadInfo.Concern;
                        App.noReadInfo.Concern=0;
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON or lacks ResultCode is only printed, and the counts
                    // stay unchanged.
                    e.printStackTrace();
                }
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

    @Event(value = R.id.tb_back)
    private void onBackClick(View view){
        finish();
    }

    // tag: 0 first load, 1 refresh, 2 load more
    @Override
    public void onRequestResult(Result result, int tag) {
        switch (tag){
            case 0:
                // Replaces the list with the server's page; a null or empty page goes to the tag 0
                // error path with code -4.
                attentions = ((AttentionEntity.Entity)result).data;
                if(attentions==null||attentions.size()==0){
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    onRequestError(error,0);
                    // Messages are marked read even when the list is empty, before leaving the
                    // switch.
                    loadSignRead();
                    break;
                }
                adapter.setData(attentions);
                adapter.notifyDataSetChanged();
                parentLayout.showList();
                parentLayout.loadMoreThreshold = -1;
                // Only tag 0 results call loadSignRead; refresh and load more never do.
                loadSignRead();
                break;
            case 1:
                // Stops the refresh indicator first, so it also ends when the list comes back
                // empty.
                parentLayout.refreshComplete();
                attentions = ((AttentionEntity.Entity)result).data;
                // A null list becomes empty so setData and size() never see null.
                if (attentions == null) attentions = new ArrayList<>();
                adapter.setData(attentions);
                adapter.notifyDataSetChanged();
                if(attentions.size()==0){
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    // An empty refresh reuses the tag 0 error path to show the empty-list view.
                    onRequestError(error,0);
                }
                // Refresh returned page 1, so the next load more asks for page 2 whatever was
                // loaded before.
                page = 1;
                Toast.makeText(this,"刷新成功",Toast.LENGTH_SHORT).show();
                break;
            case 2:
                AttentionEntity.Entity entity = ((AttentionEntity.Entity)result);
                // An empty page sets footer state 2 and redraws only the footer at index
                // attentions.size().
                if(entity.data==null||entity.data.size()==0){
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(attentions.size());
                }else{
                    // Appends into the list the adapter already holds, then advances page, e.g.
                    // from 1 to 2, and returns the footer to state 0.
                    attentions.addAll(entity.data);
                    adapter.setData(attentions);
                    adapter.notifyDataSetChanged();
                    page ++;
                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(attentions.size());
                }
                break;
        }
        // Runs after every tag, so the layout always knows how many pages are loaded.
        parentLayout.loadedPages = page;
    }

    @Override
    public void onRequestError(Error error, int tag) {
        // Tag 0 shows the error view with a retry that reloads the current page with tag 0.
        if(tag == 0){
            parentLayout.showError();
            parentLayout.setError(error);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    attentionEntity.request(0,page);
                }
            });
            // Code -1 also opens the relogin dialog.
            if(error.code==-1){
                DialogUtil.showReloginDialog(this);
            }
        }else if(tag ==1){
            parentLayout.refreshComplete();
            Toast.makeText(this,error.msg,Toast.LENGTH_SHORT).show();
        }else if(tag ==2){
            // A failed load more leaves the list and page as they were and only sets footer state
            // 4.
            adapter.setFooterState(4);
            adapter.notifyItemChanged(attentions.size());
        }
    }

    /**
     * Rows fill positions 0 to size - 1 and the footer takes index size, which is what the footer
     * updates redraw.
     */
    class AttentionAdapter extends LoadMoreAdapter {
        private ArrayList<AttentionEntity.Info> attentions;
        public AttentionAdapter(ArrayList<AttentionEntity.Info> attentions){
            this.attentions = attentions;
        }
        public void setData(ArrayList<AttentionEntity.Info> attentions){
            this.attentions = attentions;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            // Inflated without a parent, so layout params are set by hand to span the list width.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attention,null);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new AttentionViewHolder(view);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Final, so the click handler below uses the item bound here rather than looking it up
            // again at click time.
            final AttentionEntity.Info info = attentions.get(position);
            ((AttentionViewHolder)holder).nameView.setText(info.Author);
            ((AttentionViewHolder)holder).contentView.setText(info.Title);
            ((AttentionViewHolder)holder).timeView.setText(info.Time);
            ((AttentionViewHolder)holder).platView.setText(info.Ftitle);
            ImageLoader.loadImage(ConcernMsgActivity.this,1,info.Avator,((AttentionViewHolder)holder).coverView);
            ((AttentionViewHolder)holder).parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ConcernMsgActivity.this,PostDetailActivity.class);
                    // Tid and AuthorID are joined to an empty string, so both extras are sent as
                    // Strings.
                    intent.putExtra("tid",""+info.Tid);
                    intent.putExtra("uid",info.AuthorID+"");
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getExtraCount() {
            // Counts only data rows, not the footer.
            return attentions.size();
        }

        @Override
        public int getItemCount() {
            // One extra item for the footer; an empty list still reports one.
            return attentions.size()+1;
        }

        class AttentionViewHolder extends RecyclerView.ViewHolder{
            TextView nameView;
            TextView contentView;
            ImageView coverView;
            TextView platView;
            TextView timeView;
            LinearLayout parentView;
            public AttentionViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.item_a_name);
                contentView = itemView.findViewById(R.id.item_a_content);
                coverView = itemView.findViewById(R.id.item_a_cover);
                platView = itemView.findViewById(R.id.item_a_plat);
                timeView = itemView.findViewById(R.id.item_a_time);
                parentView = itemView.findViewById(R.id.item_a_parent);
            }
        }

        @Override
        public void loadMore() {
            super.loadMore();
            // Sets footer state 1 and redraws the footer before asking for the next page with tag
            // 2, the same call the layout's listener makes.
            footerState = 1;
            notifyItemChanged(attentions.size());
            attentionEntity.request(2,page+1);
        }
    }
}
