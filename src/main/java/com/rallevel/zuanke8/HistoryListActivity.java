/*
 * Shows a paged list of posts returned by HistoryEntity, with the same request ids as the fans
 * list: 0 for a first load, 1 for pull-to-refresh and 2 for the next page. The result and error
 * callbacks replace or extend the shared items list and the page counter, then point the adapter
 * at that list. Each row shows author, time, reply and read counts, and a title that may start
 * with a colored permission prefix. Tapping the avatar opens the author's profile; tapping the row
 * opens the post only if the user's read access is at least the post's read permission, and
 * otherwise shows the insufficient-points dialog.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.HistoryEntity;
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
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_history)
public class HistoryListActivity extends BaseActivity {
    @ViewInject(R.id.a_h_cparent)
    CustomParentLayout parentLayout;
    /**
     * Replaced by each id-0 or id-1 result and appended to by id-2 results; it is passed to the
     * adapter through setItems after each change.
     */
    ArrayList<HistoryEntity.Info> items;
    HistoryAdapter adapter;
    HistoryEntity entity;
    /**
     * Last page shown; set to 1 on refresh and token change, and raised by one only by a non-empty
     * id-2 result.
     */
    int page=1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter and listeners must exist before the first result arrives.
        initList();
        entity=new HistoryEntity(this);
        // Arguments are the page and the request id that comes back in the callbacks.
        entity.request(page,0);
    }

    @Override
    public void onTokenChanged() {
        super.onTokenChanged();
        if(entity==null){
            entity=new HistoryEntity(this);
        }
        parentLayout.showLoading();
        // Reloads page 1 as a first load (id 0). It creates the requester first if none
        // exists yet.
        page = 1;
        entity.request(page,0);
    }

    private void initList(){
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always asks for page 1 with id 1; page is reset only when that result
                // arrives.
                entity.request(1,1);
            }
        });

        items = new ArrayList<>();
        adapter = new HistoryAdapter(items);
        parentLayout.setAdapter(adapter);
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load more asks for page+1. The counter is only raised in the id-2 result.
                entity.request(page+1,2);
            }
        });
    }

    @Event(value= R.id.a_h_back,type= View.OnClickListener.class)
    private void onBackClicked(View v){
        finish();
    }

    @Override
    public void onRequestResult(Result result, int requestId) {
        switch (requestId){
            case 0:{
                // The result's data list becomes the list directly.
                items=((HistoryEntity.Entity)result).data;
                // An empty or missing first page goes to the error path with id 0; code -4 is not
                // -1, so no relogin dialog appears.
                if(items==null||items.size()==0){
                    Error error=new Error();
                    error.code= -4;
                    error.msg=Error.emptyListText;
                    onRequestError(error,0);
                }else {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    parentLayout.showList();
                    parentLayout.loadMoreThreshold=-1;
                }
            }break;
            case 1:{
                parentLayout.refreshComplete();
                items=((HistoryEntity.Entity)result).data;
                // A missing list is treated as empty so the adapter's size calls work.
                if (items==null) items=new ArrayList<>();
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                if(items.size()==0){
                    Error error=new Error();
                    error.code= -4;
                    error.msg=Error.emptyListText;
                    // Id 0 makes an empty refresh show the error view instead of only a toast.
                    onRequestError(error,0);
                }
                // Resets page after the refresh, so the next load more asks for page 2.
                page =1;
                Toast.makeText(this,"刷新成功",Toast.LENGTH_SHORT).show();
            }break;
            case 2:{
                HistoryEntity.Entity response=(HistoryEntity.Entity)result;
                // An empty next page sets footer state 2; the footer row is at index items.size(),
                // one past the last post.
                if(response.data==null||response.data.size()==0){
                    // no more pages
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(items.size());
                }else {
                    // For example, with page 2 shown and 20 posts returned, the list grows by 20,
                    // page becomes 3 and the footer, now 20 rows further down, goes back to state
                    // 0.
                    items.addAll(response.data);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    page ++;
                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(items.size());
                }
            }break;
        }
        // Runs after every result so the layout's page count matches page.
        parentLayout.loadedPages = page;
    }

    @Override
    public void onRequestError(Error error,int requestId){
        // A failed first load shows the error view; tapping it shows the loading view and repeats
        // a first load of the current page.
        if(requestId==0){
            parentLayout.showError();
            parentLayout.setError(error);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    entity.request(page, 0);
                }
            });
            // Error code -1 also opens the relogin dialog.
            if(error.code==-1){
                DialogUtil.showReloginDialog(this);
            }
        }else if(requestId==1){
            // A failed refresh ends the refresh animation and keeps the rows already shown.
            parentLayout.refreshComplete();
            Toast.makeText(this,error.msg,Toast.LENGTH_SHORT).show();
        }else if(requestId==2){
            // Footer state 4 marks a failed next-page load; items and page stay unchanged.
            adapter.setFooterState(4);
            adapter.notifyItemChanged(items.size());
        }
    }

    /**
     * Binds one row per post, plus the footer row that LoadMoreAdapter manages.
     */
    class HistoryAdapter extends LoadMoreAdapter {
        private ArrayList<HistoryEntity.Info> items;
        /**
         * Holds the row bound or tapped most recently and is overwritten each time; every handler
         * reloads it before use.
         */
        HistoryEntity.Info current;
        ImageOptions options;

        public HistoryAdapter(ArrayList<HistoryEntity.Info> items){
            this.items = items;
            ThumbnailOptionsBuilder builder = new ThumbnailOptionsBuilder();
            options=builder.createImageOptions(25,R.mipmap.def);
        }

        public void setItems(ArrayList<HistoryEntity.Info> items){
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
            // Inflated without a parent, so the root layout parameters are set explicitly to full
            // width and content height.
            View view= LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.item_commonpost,null);
            ViewGroup.LayoutParams lp=new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            return new HistoryViewHolder(view);
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView permView;
            TextView authorView;
            TextView readView;
            TextView replyView;
            TextView timeView;
            TextView titleView;
            LinearLayout permLayout;
            LinearLayout rowLayout;
            ImageView coverView;

            public HistoryViewHolder(View view) {
                super(view);
                authorView = view.findViewById(R.id.item_c_name);
                titleView = view.findViewById(R.id.item_c_title);
                permView = view.findViewById(R.id.item_c_tvquanxian);
                timeView = view.findViewById(R.id.item_c_plate);
                replyView = view.findViewById(R.id.item_c_comment);
                readView = view.findViewById(R.id.item_c_lookup);
                coverView = view.findViewById(R.id.item_c_cover);
                permLayout = view.findViewById(R.id.item_c_llquanxian);
                rowLayout= view.findViewById(R.id.item_c_ll);
            }
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            current=items.get(position);
            ((HistoryViewHolder)holder).authorView.setText(current.Author);
            ((HistoryViewHolder)holder).timeView.setText(current.ForumTime);
            ((HistoryViewHolder)holder).replyView.setText(""+current.ReplyNum);
            ((HistoryViewHolder)holder).readView.setText(""+current.ReadNum);
            ((HistoryViewHolder)holder).titleView.setText(current.Title);

            ImageLoader.loadImage(HistoryListActivity.this,0,
                    current.Avatar,((HistoryViewHolder)holder).coverView);

            ((HistoryViewHolder)holder).coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(HistoryListActivity.this,UserInfoActivity.class);
                    intent.putExtra("uid",String.valueOf(items.get(position).AuthorID));
                    startActivity(intent);
                }
            });

            // A read permission of 0 or less hides the permission badge and keeps the plain title
            // set above.
            if(current.Readperm<=0){
                ((HistoryViewHolder)holder).permLayout.setVisibility(View.GONE);
                ((HistoryViewHolder)holder).titleView.setText(current.Title);
            }else {
                SpannableStringBuilder style;
                // The title gets the formatted permission as a prefix; the white span covers only
                // that prefix, so for a five-character prefix characters 0 to 4 are white and the
                // title keeps the default color.
                String prefix= PermissionFormatter.format(String.valueOf(current.Readperm));
                String text=prefix+current.Title;
                style=new SpannableStringBuilder(text);
                ForegroundColorSpan fc=new ForegroundColorSpan(Color.WHITE);//前景色
                style.setSpan(fc,0,prefix.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((HistoryViewHolder)holder).titleView.setText(style);
                ((HistoryViewHolder)holder).permLayout.setVisibility(View.VISIBLE);
                ((HistoryViewHolder)holder).permView.setText(""+current.Readperm);
            }

            ((HistoryViewHolder)holder).rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reloads the row at click time, because current may by now hold a different
                    // row.
                    current=items.get(position);
                    // Compares the user's read access with the post's permission: with access 50,
                    // a post needing 100 shows the insufficient-points dialog, and one needing 50
                    // opens.
                    if(UserInfo.getInstance().Readaccess>=current.Readperm){
                        Intent intent=new Intent(HistoryListActivity.this,PostDetailActivity.class);
                        // Each extra is passed as a string.
                        intent.putExtra("tid",String.valueOf(current.Tid));
                        intent.putExtra("uid",String.valueOf(current.AuthorID));
                        intent.putExtra("title",current.Title);
                        intent.putExtra("readNum",String.valueOf(current.ReadNum));
                        intent.putExtra("comments",String.valueOf(current.ReplyNum));
                        intent.putExtra("time",String.valueOf(current.ForumTime));
                        startActivity(intent);
                    }else {
                        DialogUtil.showInsufficientPointsDialog(HistoryListActivity.this);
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
            entity.request(page+1,2);
        }
    }
}
