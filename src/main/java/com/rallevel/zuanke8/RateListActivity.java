/*
 * Shows the scores given to one reply of a thread. The thread id, reply id and floor number arrive
 * as intent extras, and the floor number goes into the title. The action ids passed to
 * RateEntity.request are the same 0 (first load), 1 (pull-to-refresh) and 2 (next page) that
 * onRequestResult and onRequestError switch on. Those two handlers decide whether to fill the
 * adapter, append to it, change its footer state or show the error screen.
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
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.RateEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.util.ImageLoader;
import com.rallevel.zuanke8.view.CustomParentLayout;

import java.util.ArrayList;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_rate)
public class RateListActivity extends BaseActivity{
    @ViewInject(R.id.a_r_cparent)
    CustomParentLayout parentLayout;
    @ViewInject(R.id.a_r_title)
    TextView titleView;

    /**
     * After each successful update this is the same list object the adapter holds, so addAll on it
     * grows what the adapter shows.
     */
    ArrayList<RateEntity.Info> infos;
    LinearLayoutManager layoutManager;
    RateAdapter adapter;
    RateEntity rateEntity;
    /**
     * Number of the last page loaded; loadMore asks for page + 1, and this only advances when that
     * page arrives with entries.
     */
    int page = 1;
    String threadId, replyId;
    int position;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        threadId = getIntent().getStringExtra("tid");
        replyId = getIntent().getStringExtra("rid");
        position = getIntent().getIntExtra("position", 0);
        titleView.setText(position + "楼 - 评分");
        // The adapter must exist before the first request, because onRequestResult writes the results
        // into it.
        setupList();
        rateEntity = new RateEntity(this);
        rateEntity.request(threadId, replyId, 0, page);
    }


    private void setupList(){
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always asks for page 1 with action 1; the field page is reset only once
                // the result arrives.
                rateEntity.request(threadId, replyId, 1, 1);
            }
        });

        infos = new ArrayList<>();
        adapter = new RateAdapter(infos);
        parentLayout.setAdapter(adapter);
    }

    @Event(R.id.a_r_back)
    private void onBackClick(View view){
        finish();
    }

    @Override
    public void onRequestResult(Result result, int actionId) {
        switch (actionId){
            case 0:
                RateEntity.Entity firstPage = (RateEntity.Entity) result;
                // An empty or missing first page becomes a local error with code -4 and goes down
                // the action 0 error path, so the screen shows the error view with a retry instead
                // of an empty list.
                infos = firstPage.data.loglist;
                if(infos == null || infos.size() == 0){
                    Error e = new Error();
                    e.code = -4;
                    e.msg = Error.emptyListText;
                    onRequestError(e,0);
                    break;
                }
                adapter.setItems(infos);
                adapter.notifyDataSetChanged();
                parentLayout.showList();
                break;
            case 1:
                // The refresh indicator is stopped first so it also ends when the refreshed list
                // turns out empty.
                parentLayout.refreshComplete();
                RateEntity.Entity refreshed = (RateEntity.Entity) result;
                infos = refreshed.data.loglist;
                adapter.setItems(infos);
                adapter.notifyDataSetChanged();
                // An empty refresh reuses the action 0 error path and swaps the list for the error
                // view, yet the success toast below is still shown.
                if(infos == null || infos.size() == 0){
                    Error e = new Error();
                    e.code = -4;
                    e.msg = Error.emptyListText;
                    onRequestError(e,0);
                }
                page = 1;
                Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                RateEntity.Entity nextPage = (RateEntity.Entity) result;
                // An empty next page sets footer state 2 and leaves page alone.
                if(nextPage.data.loglist == null || nextPage.data.loglist.size() == 0){
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(infos.size());
                } else {
                    infos.addAll(nextPage.data.loglist);
                    adapter.setItems(infos);
                    adapter.notifyDataSetChanged();
                    // Page advances only after entries are appended: with page 3, loadMore asked
                    // for page 4 and page becomes 4 here, while an empty or failed reply leaves it
                    // at 3.
                    page ++;
                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(infos.size());
                }
                break;
        }
    }

    @Override
    public void onRequestError(Error e, int actionId) {
        if(actionId == 0 ){
            parentLayout.showError();
            parentLayout.setError(e);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    // The retry shows the loading view and repeats the first-load request with the
                    // current page value.
                    parentLayout.showLoading();
                    rateEntity.request(threadId, replyId, 0,page);
                }
            });
        } else if (actionId == 1){
            parentLayout.refreshComplete();
            Toast.makeText(this, e.msg, Toast.LENGTH_SHORT).show();
        } else if (actionId == 2){
            // A failed next page sets footer state 4 on the row at position infos.size().
            adapter.setFooterState(4);
            adapter.notifyItemChanged(infos.size());
        }
    }
    // ====================   adapter  ================
    class RateAdapter extends LoadMoreAdapter{
        private ArrayList<RateEntity.Info> items;
        ImageOptions options;
        public RateAdapter(ArrayList<RateEntity.Info> items){
            this.items = items;
        }
        public void setItems(ArrayList<RateEntity.Info> items){
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            // Inflating with no parent drops the XML root's layout parameters, so full width and
            // wrapped height are set by hand.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rate,null);
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RateViewHolder(v);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            RateEntity.Info current = items.get(position);
            ImageLoader.loadImage(RateListActivity.this, 1, current.avatar, ((RateViewHolder)holder).coverView);
            ((RateViewHolder)holder).nameView.setText(current.username);
            ((RateViewHolder)holder).dateView.setText(current.dateline);
            ((RateViewHolder)holder).scoreView.setText(current.score);
            ((RateViewHolder)holder).coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads items when tapped, using the position fixed at bind time, and passes
                    // that rater's uid to UserInfoActivity.
                    Intent i = new Intent(RateListActivity.this, UserInfoActivity.class);
                    i.putExtra("uid", items.get(position).uid);
                    startActivity(i);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Each position maps to one entry of items, which is why bindItemViewHolder can index
            // the list directly.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_ITEM;
        }

        @Override
        public void loadMore(){
            super.loadMore();
            // State 1 is set and its row redrawn before the request goes out, so the footer
            // changes as soon as loading begins; the result later sets it to 0, 2 or 4.
            footerState = 1;
            notifyItemChanged(items.size());
            rateEntity.request(threadId, replyId, 2,page + 1);
        }

        /**
         * Caches the four views of one score row so binding does not search the layout again.
         */
        class RateViewHolder extends RecyclerView.ViewHolder{
            TextView nameView, dateView, scoreView;
            ImageView coverView;
            public RateViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.item_r_name);
                dateView = itemView.findViewById(R.id.item_r_date);
                scoreView = itemView.findViewById(R.id.item_r_score);
                coverView = itemView.findViewById(R.id.item_r_cover);
            }
        }
    }
}
