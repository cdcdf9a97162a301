/*
 * Base adapter that adds one footer row after the subclass's items and shows loading progress in
 * it. Subclasses supply item holders and must count the footer in getItemCount, since
 * getItemViewType marks only the last position as the footer. footerState picks the footer's look:
 * 0 hidden, 1 loading, 2 end reached, 4 failed. Callers set it, then redraw the footer row. In
 * state 4 a tap on the footer calls loadMore, which subclasses override to fetch the next page.
 */
package com.rallevel.zuanke8.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallevel.zuanke8.R;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * 加载更多
 */

public abstract class LoadMoreAdapter extends RecyclerView.Adapter {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_FOOTER = 1;
    /**
     * Public and read directly by subclasses; a change shows only after the footer row is redrawn.
     */
    public int footerState = 0;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Types other than item and footer go to createOtherViewHolder, which subclasses override
        // to add row kinds.
        if (viewType == TYPE_ITEM)
            holder = createItemViewHolder(parent);
        else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_footer, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            holder = new FooterViewHolder(view);
        } else holder = createOtherViewHolder(parent, viewType);
        return holder;
    }

    public RecyclerView.ViewHolder createOtherViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer and item rows are told apart by holder class, not by position.
        if (holder instanceof FooterViewHolder) {
            switch (footerState) {
                case 0:
                    ((FooterViewHolder) holder).footerContainer.setVisibility(View.GONE);
                    break;
                case 1:
                    ((FooterViewHolder) holder).footerContainer.setVisibility(View.VISIBLE);
                    ((FooterViewHolder) holder).loadingView.setVisibility(View.VISIBLE);
                    ((FooterViewHolder) holder).messageView.setText("加载中...");
                    break;
                case 2: {
                    ((FooterViewHolder) holder).footerContainer.setVisibility(View.VISIBLE);
                    ((FooterViewHolder) holder).messageView.setText("已经到底啦");
                    ((FooterViewHolder) holder).loadingView.setVisibility(View.GONE);
                }
                break;
                // State 3 and any other value match no case, so the footer stays as it was last
                // drawn.
                case 4: {
                    ((FooterViewHolder) holder).footerContainer.setVisibility(View.VISIBLE);
                    ((FooterViewHolder) holder).loadingView.setVisibility(View.GONE);
                    ((FooterViewHolder) holder).messageView.setText("加载失败,点击重新加载");

                    ((FooterViewHolder) holder).footerContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (footerState == 4) loadMore();
                        }
                    });
                }
                break;
            }
        } else bindItemViewHolder(holder, position);
    }

    public int getExtraCount() {
        return 0;
    }


    public void loadMore() {

    }

    @Override
    public int getItemViewType(int position) {
        // With getItemCount 21, position 20 is the footer and positions 0 to 19 are items; with a
        // count of 1 the only row is the footer.
        return position + 1 == getItemCount() ? TYPE_FOOTER : TYPE_ITEM;
    }

    public void setFooterState(int footerState) {
        this.footerState = footerState;
    }

    public int getFooterState() {
        return footerState;
    }

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent);

    public abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView messageView;
        LinearLayout footerContainer;
        AVLoadingIndicatorView loadingView;

        public FooterViewHolder(View view) {
            super(view);
            messageView = view.findViewById(R.id.item_footer_text);
            footerContainer = view.findViewById(R.id.item_footer_ll);
            loadingView = view.findViewById(R.id.item_footer_view);
        }
    }
}
