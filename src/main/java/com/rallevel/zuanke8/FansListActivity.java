/*
 * Shows a paged list of the fans of the user whose uid arrives in the launching intent, with a
 * follow or unfollow button on each row. A FansEntity requester fetches pages and a ConcernEntity
 * sends follow changes; both report back through onRequestResult or onRequestError with a request
 * id: 0 for a first load, 1 for pull-to-refresh, 2 for the next page, 3 for a follow and 4 for an
 * unfollow. Those callbacks share the infos list, the page counter and the tapped row index with
 * the adapter's click handlers. initList must run before the first request so the adapter and
 * listeners exist when results arrive.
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
import com.rallevel.zuanke8.entity.FansEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.net.ThumbnailOptionsBuilder;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.util.ImageLoader;
import com.rallevel.zuanke8.view.CustomParentLayout;
import com.rallevel.zuanke8.view.LoadingDialog;

import java.util.ArrayList;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_fans)
public class FansListActivity extends BaseActivity {
    @ViewInject(R.id.a_f_cparent)
    CustomParentLayout parentLayout;

    /**
     * Replaced by each id-0 or id-1 result and appended to by id-2 results; every change is passed
     * to the adapter through setItems so the adapter and the activity index the same rows.
     */
    ArrayList<FansEntity.Info> infos;
    FansAdapter adapter;
    FansEntity entity;
    String uid;
    /**
     * Last page shown; set to 1 on refresh and token change, and raised by one only when an id-2
     * result brings rows.
     */
    int page =1;
    /**
     * Row index of the last follow button tap; the id-3 and id-4 results use it to pick the row to
     * flip.
     */
    int position=0;
    /**
     * Built on the first follow tap and reused after that; onRequestFinished dismisses it after
     * any request ends.
     */
    LoadingDialog loadingDialog=null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every fans request below sends this uid.
        uid=getIntent().getStringExtra("uid");
        initList();
        entity=new FansEntity(this);
        // The last argument is the request id that comes back in the callbacks; 0 marks a first
        // load, so failures replace the list with the error view.
        entity.request(uid,page ,0);
    }

    @Override
    public void onTokenChanged() {
        super.onTokenChanged();
        if(entity==null){
            entity=new FansEntity(this);
        }
        parentLayout.showLoading();
        page = 1;
        entity.request(uid,page ,0);
    }

    private void initList(){
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always asks for page 1; page itself is reset only when the id-1 result
                // arrives.
                entity.request(uid,1,1);
            }
        });

        infos = new ArrayList<>();
        adapter = new FansAdapter(infos);
        parentLayout.setAdapter(adapter);
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Asks for the page after the last one shown; page only rises in the id-2 result,
                // so after page 3 this asks for 4, and an empty page 4 leaves page at 3.
                entity.request(uid,page +1,2);
            }
        });
    }

    @Event(value= R.id.header_back,type= View.OnClickListener.class)
    private void onBackClicked(View v){
        finish();
    }

    @Override
    public void onRequestResult(Result result, int requestId) {
        switch (requestId){
            case 0:{
                infos=((FansEntity.Entity)result).data.data;
                // An empty or missing first page goes to the error path with id 0; code -4 is not
                // -1, so no relogin dialog appears.
                if(infos==null||infos.size()==0){
                    Error error=new Error();
                    error.code= -4;
                    error.msg=Error.emptyListText;
                    onRequestError(error,0);
                }else {
                    adapter.setItems(infos);
                    adapter.notifyDataSetChanged();
                    parentLayout.showList();
                    parentLayout.loadMoreThreshold=-1;
                }
            }break;
            case 1:{
                parentLayout.refreshComplete();
                infos=((FansEntity.Entity)result).data.data;
                // A missing list is treated as empty so the adapter's size calls below work.
                if (infos==null) infos=new ArrayList<>();
                adapter.setItems(infos);
                adapter.notifyDataSetChanged();
                if(infos.size()==0){
                    Error error=new Error();
                    error.code= -4;
                    error.msg=Error.emptyListText;
                    // Id 0 is passed so an empty refresh shows the error view instead of only a
                    // toast.
                    onRequestError(error,0);
                }
                page =1;
                Toast.makeText(this,"刷新成功",Toast.LENGTH_SHORT).show();
            }break;
            case 2:{
                FansEntity.Entity response=(FansEntity.Entity)result;
                if(response.data.data==null||response.data.data.size()==0){
                    // no more pages
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(infos.size());
                }else {
                    // New rows go onto the same list the adapter holds, then page moves to the
                    // page just shown and the footer goes back to state 0.
                    infos.addAll(response.data.data);
                    adapter.setItems(infos);
                    adapter.notifyDataSetChanged();
                    page ++;
                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(infos.size());
                }
            }break;
            case 3:{
                // Follow succeeded: mutual becomes "1", so the rebind hides the icon and shows the
                // unfollow text.
                infos.get(position).mutual="1";
                adapter.setItems(infos);
                adapter.notifyItemChanged(position);
                Toast.makeText(this,"关注成功",Toast.LENGTH_SHORT).show();
            }break;
            case 4:{
                // Unfollow succeeded: mutual back to "0" brings back the icon and the follow text.
                infos.get(position).mutual="0";
                adapter.setItems(infos);
                adapter.notifyItemChanged(position);
                Toast.makeText(this,"已取消关注",Toast.LENGTH_SHORT).show();
            }break;
        }
        // Runs after every id, including 3 and 4, which leave page unchanged.
        parentLayout.loadedPages = page;
    }

    @Override
    public void onRequestError(Error error,int requestId){
        // A failed first load swaps the list for the error view; tapping it shows the loading view
        // again and repeats a first load of the current page.
        if(requestId==0){
            parentLayout.showError();
            parentLayout.setError(error);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    entity.request(uid, page, 0);
                }
            });
            // Error code -1 also opens the relogin dialog.
            if(error.code==-1){
                DialogUtil.showReloginDialog(this);
            }
        }else if(requestId==1){
            parentLayout.refreshComplete();
            Toast.makeText(this,error.msg,Toast.LENGTH_SHORT).show();
        }else if(requestId==2){
            // Footer state 4 marks a failed next-page load; infos and page stay as they were.
            adapter.setFooterState(4);
            adapter.notifyItemChanged(infos.size());
        }else if(requestId==3||requestId==4){
            // A failed follow change only shows the message; the row's mutual value is left
            // unchanged.
            Toast.makeText(this,error.msg,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestFinished(int requestId) {
        // Runs for every request id, but the dialog is only shown before follow requests, so for
        // the other ids this usually does nothing.
        if(loadingDialog!=null&& loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    /**
     * Binds one row per fan, plus the footer row that LoadMoreAdapter manages.
     */
    class FansAdapter extends LoadMoreAdapter {
        private ArrayList<FansEntity.Info> items;
        /**
         * Holds the row bound most recently and is overwritten on each bind; the click handlers
         * read items.get(position) instead.
         */
        FansEntity.Info current;
        ImageOptions options;

        public FansAdapter(ArrayList<FansEntity.Info> items){
            this.items = items;
            ThumbnailOptionsBuilder builder = new ThumbnailOptionsBuilder();
            options=builder.createImageOptions(70,R.mipmap.def_big);
        }

        public void setItems(ArrayList<FansEntity.Info> items){
            this.items = items;
        }

        // one extra row for the load-more footer
        @Override
        public int getItemCount() {
            return items.size()+1;
        }

        @Override
        public int getExtraCount() {
            // Count of data rows only, without the footer row.
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent){
            // Inflated without a parent, so the layout's root parameters are not applied; the
            // explicit params make each row full width and as tall as its content.
            View view= LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.item_fans,null);
            RecyclerView.LayoutParams lp=new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            return new FansViewHolder(view);
        }

        class FansViewHolder extends RecyclerView.ViewHolder {
            TextView timeView;
            TextView concernText;
            TextView nameView;
            LinearLayout concernLayout;
            LinearLayout parentLayout;
            ImageView coverView;
            ImageView concernIcon;

            public FansViewHolder(View view) {
                super(view);
                timeView = view.findViewById(R.id.item_f_time);
                nameView = view.findViewById(R.id.item_f_name);
                coverView = view.findViewById(R.id.item_f_cover);
                concernLayout = view.findViewById(R.id.item_f_llconcern);
                concernText = view.findViewById(R.id.item_f_tvconcern);
                parentLayout= view.findViewById(R.id.item_f_parent);
                concernIcon= view.findViewById(R.id.item_f_ivconcern);
            }
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            current=items.get(position);
            ((FansViewHolder)holder).nameView.setText(current.username);
            // mutual "0" shows the icon with the follow text; any other value hides the icon and
            // shows the unfollow text.
            if(current.mutual.equals("0")){
                ((FansViewHolder)holder).concernIcon.setVisibility(View.VISIBLE);
                ((FansViewHolder)holder).concernText.setText("关注");
            }else {
                ((FansViewHolder)holder).concernIcon.setVisibility(View.GONE);
                ((FansViewHolder)holder).concernText.setText("取消关注");
            }
            ImageLoader.loadImage(FansListActivity.this,1,
                    current.avatar,((FansViewHolder)holder).coverView);

            ((FansViewHolder)holder).parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(FansListActivity.this,UserInfoActivity.class);
                    // Opens the profile of the fan in this row.
                    intent.putExtra("uid",items.get(position).uid);
                    startActivity(intent);
                }
            });

           ((FansViewHolder)holder).concernLayout.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // remember the row so the result can update it
                   FansListActivity.this.position=position;
                   // The row's mutual value picks the request: "0" sends requestConcern with true
                   // and id 3, anything else sends false and id 4; the matching result then flips
                   // the value.
                   if(items.get(position).mutual.equals("0")){
                       if(loadingDialog==null){
                           loadingDialog=new LoadingDialog(FansListActivity.this);
                       }
                       loadingDialog.show();
                       new ConcernEntity(FansListActivity.this).requestConcern(items.get(position).uid,true,3);
                   }else {
                       if(loadingDialog==null){
                           loadingDialog=new LoadingDialog(FansListActivity.this);
                       }
                       loadingDialog.show();
                       new ConcernEntity(FansListActivity.this).requestConcern(items.get(position).uid,false,4);
                   }
               }
           });
        }

        @Override
        public void loadMore() {
            super.loadMore();
            // Sets the footer to state 1 and redraws it, then asks for page+1 with id 2, the same
            // request the load-more listener sends.
            this.footerState=1;
            notifyItemChanged(items.size());
            entity.request(uid ,page +1,2);
        }
    }
}
