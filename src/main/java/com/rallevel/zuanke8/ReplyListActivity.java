/*
 * Lists replies to the user, and tapping one opens its thread in PostDetailActivity. ReplyEntity
 * loads pages with action id 0 for the first page, 1 for pull-to-refresh and 2 for the next page,
 * and onRequestResult and onRequestError handle each answer by that id. After every first-page
 * result, markRepliesRead posts a signed request and, on success, removes the reply count from the
 * app-wide unread totals. onTokenChanged reloads from page 1, a first-load error with code -1
 * offers a fresh login, and the layout is told after each result how many pages are loaded.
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
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.ReplyEntity;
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

@ContentView(R.layout.activity_reply)
public class ReplyListActivity extends BaseActivity{
    @ViewInject(R.id.a_r_cparent)
    CustomParentLayout parentLayout;

    ArrayList<ReplyEntity.Info> items;
    LinearLayoutManager layoutManager;
    ReplyAdapter adapter;
    ReplyEntity replyEntity;
    /**
     * Last page appended; both load-more paths request page + 1, and only a non-empty action 2
     * result advances it.
     */
    int page = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupList();
        replyEntity = new ReplyEntity(this);
        replyEntity.request(0,page);
    }

    @Override
    public void onTokenChanged() {
        super.onTokenChanged();
        // The entity is created here if it does not exist yet, so the reload below has something
        // to call.
        if(replyEntity == null){
            replyEntity = new ReplyEntity(this);
        }
        parentLayout.showLoading();
        // Resets paging so the reload starts again from the first page, as after onCreate.
        page = 1;
        replyEntity.request(0,page);
    }

    @Event(R.id.a_r_back)
    private void onBackClick(View view){
        finish();
    }

    private void setupList(){
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                replyEntity.request(1,1);
            }
        });

        items = new ArrayList<>();
        adapter = new ReplyAdapter(items);
        parentLayout.setAdapter(adapter);
        // A second route to the next page, through the layout's own listener; like the adapter's
        // loadMore it asks for page + 1 with action 2.
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                replyEntity.request(2,page + 1);
            }
        });
    }

    public void markRepliesRead(){
        String url =  ApiConfig.baseUrl + ApiConfig.signRead;
        RequestParams params = new SignedRequestParams(this, url);

        // 添加POST的请求参数
        params.addQueryStringParameter("SignType", "1");
        params.addQueryStringParameter("TypeID", "2");
        // 执行请求
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                handleResponse(s);
            }

            // A network failure is ignored, leaving the unread counts as they were.
            @Override
            public void onError(Throwable throwable, boolean b) {

            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }

            private void handleResponse(String s){
                Log.v("111","signRead--" + s);
                try {
                    JSONObject jo = new JSONObject(s);
                    int resultCode = jo.getInt("ResultCode");
                    // The subtraction must come before Reply is zeroed: with All 7 and Reply 3,
                    // All becomes 4 and Reply 0, whereas in the other order All would stay 7.
                    if(resultCode == 1){
                        App.noReadInfo.All -= App.noReadInfo.Reply;
                        App.noReadInfo.Reply = 0;
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }



    @Override
    public void onRequestResult(Result result, int actionId) {
        switch (actionId){
            case 0:
                items = ((ReplyEntity.Entity) result).data;
                // An empty first page goes to the error view, and markRepliesRead below still runs
                // for it.
                if(items == null || items.size() == 0){
                    Error e = new Error();
                    e.code = -4;
                    e.msg = Error.emptyListText;
                    onRequestError(e,0);
                } else {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    parentLayout.showList();
                    parentLayout.loadMoreThreshold = -1;
                }
                // Runs after every first-page result, empty or not, but not after refresh or
                // paging.
                markRepliesRead();
                break;
            case 1:
                parentLayout.refreshComplete();
                items = ((ReplyEntity.Entity) result).data;
                // A missing list becomes an empty one, so the adapter, whose counts use
                // items.size(), is not handed null here.
                if (items == null) items = new ArrayList<>();
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                // An empty refresh shows the error view through the action 0 path, and the success
                // toast still follows.
                if(items.size() == 0){
                    Error e = new Error();
                    e.code = -4;
                    e.msg = Error.emptyListText;
                    onRequestError(e,0);
                }
                page = 1;
                Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                ReplyEntity.Entity entity = (ReplyEntity.Entity) result;
                // An empty next page sets footer state 2 and leaves page unchanged.
                if(entity.data == null || entity.data.size() == 0){
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(items.size());
                } else {
                    items.addAll(entity.data);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    // With page 2 the request was for page 3; entries arrived, so page becomes 3.
                    page ++;
                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(items.size());
                }
                break;
        }
        // Runs after every case, so the layout always receives the page count as it stands after
        // this result, for example 1 after a refresh.
        parentLayout.loadedPages = page;
    }

    @Override
    public void onRequestError(Error e, int actionId) {
        if(actionId == 0 ){
            parentLayout.showError();
            parentLayout.setError(e);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    replyEntity.request(0,page);
                }
            });
            // -1: the session is no longer valid
            if(e.code == -1){
                // Empty lists reach this method with the local code -4, so they show the error
                // view without opening the login dialog.
                DialogUtil.showReloginDialog(this);
            }
        } else if (actionId == 1){
            parentLayout.refreshComplete();
            Toast.makeText(this,e.msg,Toast.LENGTH_SHORT).show();
        } else if (actionId == 2){
            // A failed next page sets footer state 4 on the footer row at position items.size().
            adapter.setFooterState(4);
            adapter.notifyItemChanged(items.size());
        }
    }
// ======================    Adapter    =========
    class ReplyAdapter extends LoadMoreAdapter{
        /**
         * Same object as the activity's items after each update, so appending there changes this
         * list too.
         */
        private ArrayList<ReplyEntity.Info> items;
        /**
         * Overwritten on every bind, which is why the click handler looks the entry up by position
         * instead of using this.
         */
        ReplyEntity.Info current;
        public ReplyAdapter(ArrayList<ReplyEntity.Info> items){
            this.items = items;
        }
        public void setItems(ArrayList<ReplyEntity.Info> items){
            this.items = items;
        }

        @Override
        public int getExtraCount() {
            // Hands LoadMoreAdapter the number of reply entries, without the footer.
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            // Inflated without a parent, so the XML root's layout parameters are lost, and full
            // width with wrapped height is set explicitly.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reply,null);
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ReplyViewHolder(v);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            current = items.get(position);
            ((ReplyViewHolder)holder).contentView.setText(current.Title);
            ((ReplyViewHolder)holder).timeView.setText(current.Time);
            ((ReplyViewHolder)holder).nameView.setText(current.Author);

            ImageLoader.loadImage(ReplyListActivity.this, 0, current.Avator, ((ReplyViewHolder)holder).coverView);
            ((ReplyViewHolder)holder).parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row opens the thread, reading the entry from items
                    // at click time.
                    Intent i = new Intent(ReplyListActivity.this, PostDetailActivity.class);
                    // Tid and AuthorID are turned into String extras.
                    i.putExtra("tid", items.get(position).Tid + "");
                    i.putExtra("uid", items.get(position).AuthorID + "");
                    startActivity(i);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra slot for the footer at position items.size(), the position the footer
            // updates notify; 20 replies give 21 rows with the footer at 20.
            return items.size() + 1;
        }


        @Override
        public void loadMore(){
            super.loadMore();
            // Footer state 1 is shown before the request goes out; the result later sets it to 0,
            // 2 or 4.
            footerState = 1;
            notifyItemChanged(items.size());
            replyEntity.request(2,page + 1);
        }

        class ReplyViewHolder extends RecyclerView.ViewHolder{
            /**
             * parentLayout here is the row's own LinearLayout, which takes the row click, not the
             * activity's CustomParentLayout of the same name.
             */
            LinearLayout coverLayout, parentLayout;
            TextView contentView, nameView, timeView;
            ImageView coverView;
            public ReplyViewHolder(View itemView) {
                super(itemView);
                timeView = itemView.findViewById(R.id.item_r_time);
                nameView = itemView.findViewById(R.id.item_r_name);
                contentView = itemView.findViewById(R.id.item_r_content);
                coverView = itemView.findViewById(R.id.item_r_cover);
                coverLayout = itemView.findViewById(R.id.item_r_llcover);
                parentLayout = itemView.findViewById(R.id.item_r_parent);
            }
        }
    }
}
