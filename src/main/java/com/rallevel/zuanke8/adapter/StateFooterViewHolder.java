/*
 * Footer holder that draws one of four states: hidden, loading, end of list, or failed with a tap
 * prompt. An instance built with a type serves as the prototype. Its createViewHolder inflates the
 * footer layout and returns a one-argument holder that looks up the message, container and loading
 * views. bindViewHolder draws from this holder's own fields and state and ignores the holder
 * argument, so it has to run on a holder made by the one-argument constructor.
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

public class StateFooterViewHolder extends BaseViewHolder {
    TextView messageView;
    LinearLayout container;
    AVLoadingIndicatorView loadingView;
    /**
     * Starts hidden and is changed through setState; the row has to be bound again for the change
     * to show.
     */
    FooterState state = FooterState.STATE_HIDEN;

    public StateFooterViewHolder(View view) {
        super(view);
        this.position = position;
        messageView = view.findViewById(R.id.item_footer_text);
        container = view.findViewById(R.id.item_footer_ll);
        loadingView = view.findViewById(R.id.item_footer_view);
    }

    /**
     * Keeps only the view type and looks up no child views, so it suits the prototype role only.
     */
    public StateFooterViewHolder(View view, int type) {
        super(view, type);
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, int position) {
        switch (state) {
            // Hides only the container; the text and indicator are left as they were.
            case STATE_HIDEN: {
                container.setVisibility(View.GONE);
            }
            break;
            case STATE_LOADING: {
                container.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                messageView.setText("加载中...");
            }
            break;
            case STATE_NONE: {
                container.setVisibility(View.VISIBLE);
                messageView.setText("已经到底啦");
                loadingView.setVisibility(View.GONE);
            }
            break;
            case STATE_ERROR: {
                container.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                messageView.setText("加载失败,点击重新加载");

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (state == FooterState.STATE_ERROR) {
                        }
                    }
                });
            }
            break;
        }
    }

    @Override
    public BaseViewHolder createViewHolder(ViewGroup parent) {
        // Inflated without a parent, so full-width params are set by hand; the new holder is built
        // with the one-argument constructor, so its viewType stays at the int default of 0.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_footer, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new StateFooterViewHolder(view);
    }

    public void setState(FooterState state) {
        this.state = state;
    }

    /**
     * Constants in order: hidden, loading, end of list, load failed.
     */
    enum FooterState {
        STATE_HIDEN, STATE_LOADING, STATE_NONE, STATE_ERROR
    }
}
