/*
 * Base for holders used by MultiTypeAdapter. Each instance carries a view type and can serve as a
 * prototype that creates and binds holders of that type.
 */
package com.rallevel.zuanke8.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

abstract public class BaseViewHolder extends RecyclerView.ViewHolder {
    public int position;
    public int viewType;

    public BaseViewHolder(View view) {
        super(view);
    }

    public BaseViewHolder(View view, int type) {
        super(view);
        viewType = type;
    }

    /**
     * Called on the registered prototype to build a new holder under the given parent.
     */
    public abstract BaseViewHolder createViewHolder(ViewGroup parent);

    public abstract void bindViewHolder(BaseViewHolder holder, int position);

    public int getViewType() {
        return viewType;
    }

}
