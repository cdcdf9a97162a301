/*
 * Shows a paged list of threads for the user id passed as "uid", inside a CustomParentLayout that
 * switches between its loading, list and error views. Each ThemeEntity request carries a tag: 0
 * for the initial load, 1 for pull-to-refresh and 2 for load more. onRequestResult and
 * onRequestError branch on that tag. pageIndex records the last page loaded: load more asks for
 * pageIndex + 1 and only increments on a non-empty page, while refresh and token changes go back
 * to page 1. ThemeAdapter draws the threads plus one footer row at position themes.size(), whose
 * state the result and error handlers set.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.ThemeEntity;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.view.CustomParentLayout;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_theme)
public class ThemeListActivity extends BaseActivity
{
    
    @ViewInject(R.id.a_t_cparent)
    CustomParentLayout parentLayout;
    
    ThemeAdapter adapter;
    
    ArrayList<ThemeEntity.Info> themes;
    
    /**
     * The last page successfully loaded; onRequestResult copies it into parentLayout.loadedPages
     * after every result.
     */
    int pageIndex = 1;
    
    String userId;
    
    ThemeEntity themeEntity;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        userId = getIntent().getStringExtra("uid");
        
        initViews();
        
        themeEntity = new ThemeEntity(this);
        // The entity is created after initViews, which is safe because the listeners only read
        // themeEntity when a refresh or load more actually fires.
        themeEntity.request(userId, 0, pageIndex);
        
    }
    
    @Override
    public void onTokenChanged()
    {
        super.onTokenChanged();
        
        // Builds the entity if it is still null, then reloads page 1 as an initial load.
        if(themeEntity == null)
            themeEntity = new ThemeEntity(ThemeListActivity.this);
        
        parentLayout.showLoading();
        pageIndex = 1;
        themeEntity.request(userId, 0, pageIndex);
    }

    private void initViews()
    {
        
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A refresh always requests page 1 with tag 1, and pageIndex is reset to 1 when
                // that result arrives.
                themeEntity.request(userId, 1, 1);
            }
        });
        
        themes = new ArrayList<>();
        adapter = new ThemeAdapter(themes);
        parentLayout.setAdapter(adapter);
        
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                // Asks for the page after the last loaded one. ThemeAdapter.loadMore issues the
                // same request and also switches the footer to its loading state.
                themeEntity.request(userId, 2, pageIndex + 1);
            }
        });
    }
    
    @Event(R.id.a_t_back)
    private void onBackClick(View view)
    {
        finish();
    }
    
    // from: 0 initial load, 1 pull-to-refresh, 2 load more
    @Override
    public void onRequestResult(Result result, int from)
    {

        switch(from)
        {
            case 0:
                
                // The page replaces the whole list, and a null or empty page takes the error path
                // below instead.
                themes = ((ThemeEntity.Entity) result).data.data;
                // An empty first page goes to onRequestError with from 0 and code -4, so the error view
                // with its retry shows instead of an empty list.
                if(themes == null || themes.size() == 0)
                {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    onRequestError(error, 0);
                    
                    break;
                }
                
                adapter.setThemes(themes);
                adapter.notifyDataSetChanged();
                
                parentLayout.showList();
                // Runs only once a non-empty first page has been shown.
                parentLayout.loadMoreThreshold = -1;
                
                break;
            case 1:
                
                parentLayout.refreshComplete();
                
                themes = ((ThemeEntity.Entity) result).data.data;
                // A null page becomes an empty list so the adapter's size calls keep working.
                if (themes == null) themes = new ArrayList<>();
                adapter.setThemes(themes);
                adapter.notifyDataSetChanged();
                
                if(themes.size() == 0)
                {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    // Tag 0 is passed so an empty refresh shows the full error view with its
                    // retry, rather than the toast used for refresh errors.
                    onRequestError(error, 0);
                }
                
                pageIndex = 1;
                
                Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
                
                break;

            case 2:
                
                ThemeEntity.Entity entity = (ThemeEntity.Entity) result;
                
                // An empty next page sets footer state 2 and leaves pageIndex unchanged. The
                // footer sits at index themes.size(): with 20 threads the rows are 0..19 and the
                // footer is 20.
                if(entity.data.data == null || entity.data.data.size() == 0)
                {
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(themes.size());
                    
                    break;
                }

                // New threads are appended to the current list and the adapter is pointed at it
                // again before the redraw.
                themes.addAll(entity.data.data);
                
                adapter.setThemes(themes);
                adapter.notifyDataSetChanged();
                
                // For example, after page 1 a load more requests page 2, and only this success
                // moves pageIndex from 1 to 2.
                pageIndex++;
                
                adapter.setFooterState(0);
                adapter.notifyItemChanged(themes.size());
                
                break;
        }

        
        // Runs after every branch, including the empty-page ones that break early.
        parentLayout.loadedPages = pageIndex;
    }
    
    @Override
    public void onRequestError(Error error, int from)
    {
        
        // Tag 0 errors replace the screen with the error view, whose retry shows loading and
        // requests pageIndex again with tag 0, so a success replaces the list.
        if(from == 0)
        {
            parentLayout.showError();
            parentLayout.setError(error);
            
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener()
            {
                @Override
                public void onErrorClick()
                {
                    parentLayout.showLoading();
                    themeEntity.request(userId, 0, pageIndex);
                }
            });
            
            // Error code -1 also opens the relogin dialog on top of the error view.
            if(error.code == -1)
            {
                DialogUtil.showReloginDialog(this);
            }
        }
        else if(from == 1)
        {
            parentLayout.refreshComplete();
            
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        }
        else if(from == 2)
        {
            // A failed load more sets footer state 4 and leaves pageIndex as it was, so the next
            // attempt asks for the same page.
            adapter.setFooterState(4);
            adapter.notifyItemChanged(themes.size());
            
        }
    }

    class ThemeAdapter extends LoadMoreAdapter
    {
        
        /**
         * Overwritten by every bind, so at click time it holds whichever row was bound last. The
         * click handler therefore reads the row again by position.
         */
        ThemeEntity.Info currentItem;
        
        private ArrayList<ThemeEntity.Info> themes;
        
        public ThemeAdapter(ArrayList<ThemeEntity.Info> themes)
        {
            this.themes = themes;
        }
        
        public void setThemes(ArrayList<ThemeEntity.Info> themes)
        {
            this.themes = themes;
        }
        
        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent)
        {
            // Each data row is inflated from item_theme, while the footer row is left to
            // LoadMoreAdapter.
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_theme, null);
            
            // The params are set here because inflating with a null parent drops the layout's
            // root params.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            
            return new ThemeViewHolder(view);
        }
        
        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            // position is captured as final for the click listener, which reads
            // themes.get(position) from whatever list the adapter holds when the tap happens.
            currentItem = themes.get(position);
            ((ThemeViewHolder) holder).platView.setText(currentItem.forumname);
            ((ThemeViewHolder) holder).timeView.setText(currentItem.lastpost);
            ((ThemeViewHolder) holder).commentView.setText(currentItem.replies);
            ((ThemeViewHolder) holder).lookupView.setText(currentItem.views);
            ((ThemeViewHolder) holder).titleView.setText(currentItem.subject);

            ((ThemeViewHolder) holder).permissionLayout.setVisibility(View.GONE);
            
            ((ThemeViewHolder) holder).itemLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    currentItem = themes.get(position);

                    Intent intent = new Intent(ThemeListActivity.this, PostDetailActivity.class);
                    // The thread id and author id are converted to Strings, while views, replies
                    // and lastpost are passed as they are.
                    intent.putExtra("tid", String.valueOf(currentItem.tid));
                    intent.putExtra("uid", String.valueOf(currentItem.authorid));
                    intent.putExtra("title", currentItem.subject);
                    intent.putExtra("readNum", currentItem.views);
                    intent.putExtra("comments", currentItem.replies);
                    intent.putExtra("time", currentItem.lastpost);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getExtraCount()
        {
            // The count of data rows only. getItemCount adds one for the footer.
            return themes.size();
        }

        @Override
        public int getItemCount()
        {
            return themes.size() + 1;
        }
        
        @Override
        public void loadMore()
        {
            super.loadMore();
            
            // The footer switches to state 1 and is redrawn before the request goes out, so it
            // shows loading during the fetch. The handlers later set it to 0, 2 or 4.
            footerState = 1;
            notifyItemChanged(themes.size());
            
            themeEntity.request(userId, 2, pageIndex + 1);
        }
        
        class ThemeViewHolder extends RecyclerView.ViewHolder
        {
            
            TextView titleView, commentView, lookupView, platView, permissionText, timeView;
            
            LinearLayout itemLayout, permissionLayout;
            
            public ThemeViewHolder(View itemView)
            {
                super(itemView);
                
                titleView = itemView.findViewById(R.id.item_t_title);
                commentView = itemView.findViewById(R.id.item_t_comment);
                lookupView = itemView.findViewById(R.id.item_t_lookup);
                // The click listener is attached to item_t_parent, so taps on that layout open
                // PostDetailActivity for the row.
                itemLayout = itemView.findViewById(R.id.item_t_parent);
                permissionLayout = itemView.findViewById(R.id.item_t_llquanxian);
                permissionText = itemView.findViewById(R.id.item_t_tvquanxian);
                platView = itemView.findViewById(R.id.item_t_plat);
                timeView = itemView.findViewById(R.id.item_t_time);
            }
        }
        
    }
    
}
