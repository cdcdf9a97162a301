/*
 * Shows, in a paged list, the people that a given user follows, and lets each row open that
 * person's profile or unfollow them. onCreate reads the uid extra, builds the views, then asks
 * ConcernEntity for page 1. Every later request goes through the same entity with uid, a page
 * number and a tag, and the answer comes back to onRequestResult or onRequestError with that tag.
 * The page field counts pages merged into the list and is copied to parentLayout.loadedPages after
 * every result. The adapter holds its own reference to the list, so each replacement must be
 * handed over through setData.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.ConcernEntity;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.util.ImageLoader;
import com.rallevel.zuanke8.view.CustomParentLayout;
import com.rallevel.zuanke8.view.LoadingDialog;

import java.util.ArrayList;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Lists the users followed by the user whose uid came in the intent, with refresh, paging and
 * unfollow. The tag passed to each request (0 first load, 1 refresh, 2 load more, 3 unfollow)
 * selects the branch in onRequestResult and onRequestError.
 */
@ContentView(R.layout.activity_concern)
public class ConcernListActivity extends BaseActivity {
    @ViewInject(R.id.a_c_cparent) CustomParentLayout parentLayout;
    /**
     * Rows currently shown; the adapter keeps a separate reference, so after this field is
     * replaced the activity must call adapter.setData or the two lists diverge.
     */
    ArrayList<ConcernEntity.Info> concerns;
    ConcernAdapter adapter;
    ConcernEntity concernEntity;
    String uid;
    /**
     * Number of pages merged into the list so far; load more asks for page + 1, and only a
     * non-empty answer advances it.
     */
    int page = 1;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null if the starting intent has no uid extra; it is passed unchanged to every
        // list request.
        uid = getIntent().getStringExtra("uid");
        initViews();
        concernEntity = new ConcernEntity(this);
        // First load with tag 0, so success fills the list and failure shows the error view.
        concernEntity.request(uid,page,0);
    }

    @Override
    public void onTokenChanged() {
        super.onTokenChanged();
        // Creates the entity if it is still null, so the reload below has something to call.
        if(concernEntity==null){
            concernEntity = new ConcernEntity(this);
        }
        parentLayout.showLoading();
        // Tag 0 replaces the whole list, so reloading page 1 does not duplicate rows.
        page = 1;
        concernEntity.request(uid,page,0);
    }

    private void initViews() {
        // Pull-to-refresh always asks for page 1 with tag 1; the page field itself is reset only
        // when the result arrives.
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                concernEntity.request(uid,1, 1);
            }
        });
        // Starts empty so the adapter can report one item, the footer, before the first response.
        concerns = new ArrayList<>();
        adapter = new ConcernAdapter(concerns);
        parentLayout.setAdapter(adapter);
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Asks for the page after the last one loaded, for example page 3 when page is 2.
                concernEntity.request(uid,page+1, 2);
            }
        });
    }

    @Event(value = R.id.tb_back)
    private void onBackClick(View view){
        finish();
    }


    // tag: 0 first load, 1 refresh, 2 load more, 3 cancel follow
    @Override
    public void onRequestResult(Result result, int tag) {
        switch (tag){
            case 0:
                // Replaces the list with the server's page; a null or empty page is routed to the
                // tag 0 error path with code -4, so the empty-list message shows instead of the
                // list.
                concerns = ((ConcernEntity.Entity)result).data.data;
                if(concerns==null||concerns.size()==0){
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    onRequestError(error,0);
                    break;
                }
                adapter.setData(concerns);
                adapter.notifyDataSetChanged();
                parentLayout.showList();
                parentLayout.loadMoreThreshold = -1;
                break;
            case 1:
                // Stops the refresh indicator first, so it also ends when the new list turns out
                // empty.
                parentLayout.refreshComplete();
                concerns = ((ConcernEntity.Entity)result).data.data;
                // A null list becomes an empty one, so setData and size() below never see null.
                if (concerns == null) concerns = new ArrayList<>();
                adapter.setData(concerns);
                adapter.notifyDataSetChanged();
                if(concerns.size()==0){
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    // An empty refresh reuses the tag 0 error path to replace the list with the
                    // empty-list error view.
                    onRequestError(error,0);
                }
                // Refresh returned page 1, so paging restarts from it; with page 5 loaded before,
                // the next load more asks for page 2.
                page = 1;
                Toast.makeText(this,"刷新成功",Toast.LENGTH_SHORT).show();
                break;
            case 2:
                ConcernEntity.Entity entity = ((ConcernEntity.Entity)result);
                // An empty page means nothing more to load: footer state 2 is set and only the
                // footer, which sits at index concerns.size(), is redrawn.
                if(entity.data.data==null||entity.data.data.size()==0){
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(concerns.size());
                }else{
                    // New rows go into the same list the adapter holds; page advances only here,
                    // e.g. from 2 to 3, and footer state 0 returns the footer to its idle look.
                    concerns.addAll(entity.data.data);
                    adapter.setData(concerns);
                    adapter.notifyDataSetChanged();
                    page ++;
                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(concerns.size());
                }
                break;
            case 3:
                // Removes the row whose unfollow button was pressed; its index was stored by that
                // button's click handler before the request was sent.
                concerns.remove(position);
                adapter.setData(concerns);
                adapter.notifyDataSetChanged();
                Toast.makeText(this,result.ResultMessage,Toast.LENGTH_SHORT).show();
                break;
        }
        // Runs after every tag, so the layout always learns the current page count.
        parentLayout.loadedPages = page;
    }

    @Override
    public void onRequestError(Error error, int tag) {
       // Tag 0 covers the first load, its retry, and the empty-list cases forwarded from
       // onRequestResult; the error click handler retries with the current page and tag 0.
       if(tag == 0){
           parentLayout.showError();
           parentLayout.setError(error);
           parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
               @Override
               public void onErrorClick() {
                   parentLayout.showLoading();
                   concernEntity.request(uid,page,0);
               }
           });
           // Code -1 also opens the relogin dialog on top of the error view.
           if(error.code==-1){
               DialogUtil.showReloginDialog(this);
           }
       }else if(tag ==1){
           parentLayout.refreshComplete();
           Toast.makeText(this,error.msg,Toast.LENGTH_SHORT).show();
       }else if(tag ==2){
           // A failed load more leaves page and the list unchanged and only sets footer state 4 on
           // the footer row.
           adapter.setFooterState(4);
           adapter.notifyItemChanged(concerns.size());
       }else if(tag==3){
           Toast.makeText(this,error.msg,Toast.LENGTH_SHORT).show();
       }
    }

    /**
     * Created by the first unfollow click and reused by later ones.
     */
    LoadingDialog dialog = null;
    /**
     * Adapter index of the row being unfollowed, written just before the unfollow request and read
     * by the tag 3 result branch.
     */
    int position = -1;
    @Override
    public void onRequestFinished(int requestID) {
        super.onRequestFinished(requestID);
        // Dismisses the loading dialog only for request ID 3, and only once an unfollow click has
        // created it.
        if(requestID==3&&dialog!=null){
            dialog.dismiss();
        }
    }

    /**
     * Rows occupy positions 0 to size - 1 and one extra position, index size, holds the footer,
     * which is why footer updates call notifyItemChanged(size).
     */
    class ConcernAdapter extends LoadMoreAdapter {
        private static final int ITEM_TYPE = 0;
        private static final int FOOTER_TYPE = 1;
        private int loadingMore = 0;

        private ArrayList<ConcernEntity.Info> concerns;
        public ConcernAdapter(ArrayList<ConcernEntity.Info> concerns){
            this.concerns = concerns;
        }
        public void setData(ArrayList<ConcernEntity.Info> concerns){
            this.concerns = concerns;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            // Inflated without a parent, so layout params are set by hand to span the list width.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_concern,null);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ConcernViewHolder(view);
        }
        ImageOptions imageOptions;
        ConcernEntity.Info currentItem;
        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Kept in a field shared by all bindings; the click handlers below read
            // concerns.get(position) instead, so they use the list as it is at click time.
            currentItem = concerns.get(position);
            ((ConcernViewHolder)holder).nameView.setText(currentItem.fusername);
            ImageLoader.loadImage(ConcernListActivity.this,1,currentItem.avatar,((ConcernViewHolder)holder).coverView);
            ((ConcernViewHolder)holder).timeView.setText(currentItem.dateline);
            ((ConcernViewHolder)holder).parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ConcernListActivity.this,UserInfoActivity.class);
                    // Opens the profile of the followed person through followuid, not the uid of
                    // the list owner.
                    intent.putExtra("uid",concerns.get(position).followuid);
                    startActivity(intent);
                }
            });
            ((ConcernViewHolder)holder).cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One loading dialog is shared by all rows and shown until onRequestFinished
                    // dismisses it.
                    if(dialog==null){
                        dialog = new LoadingDialog(ConcernListActivity.this);
                    }
                    dialog.show();
                    // Stores the row index for the tag 3 result branch before the request can
                    // answer.
                    ConcernListActivity.this.position = position;
                    concernEntity.requestConcern(concerns.get(position).followuid,false,3);
                }
            });
        }

        @Override
        public int getExtraCount() {
            // Counts only data rows, leaving out the footer.
            return concerns.size();
        }

        @Override
        public int getItemCount() {
            // One more than the rows, for the footer; an empty list still has one item.
            return concerns.size()+1;
        }

        class ConcernViewHolder extends RecyclerView.ViewHolder{
            TextView timeView;
            TextView nameView;
            ImageView coverView;
            TextView cancelView;
            LinearLayout parentView;
            public ConcernViewHolder(View itemView) {
                super(itemView);
                timeView = itemView.findViewById(R.id.item_c_time);
                nameView = itemView.findViewById(R.id.item_c_name);
                coverView = itemView.findViewById(R.id.item_c_cover);
                cancelView = itemView.findViewById(R.id.item_c_cancel);
                parentView = itemView.findViewById(R.id.item_c_parent);
            }
        }

        @Override
        public void loadMore() {
            super.loadMore();
            // Sets footer state 1 and redraws the footer before asking for the next page with tag
            // 2, the same request the layout's load-more listener sends.
            footerState = 1;
            notifyItemChanged(concerns.size());
            concernEntity.request(uid,page+1, 2);
        }
    }
}
