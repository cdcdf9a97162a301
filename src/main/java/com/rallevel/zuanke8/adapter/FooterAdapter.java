/*
 * Multi-type adapter whose default holder type is the state footer, registered during construction
 * through createDefaultHolder. getItemCount returns 0, so the RecyclerView gets no rows from it.
 */
package com.rallevel.zuanke8.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.rallevel.zuanke8.R;

public class FooterAdapter extends MultiTypeAdapter {
    @Override
    public BaseViewHolder createDefaultHolder(Context context) {
        return createFooter(context);
    }

    public FooterAdapter(Context context) {
        super(context);
    }

    /**
     * Inflated without a parent, so full-width params are set by hand; the TYPE_FOOTER tag (3)
     * becomes the holder's key in the adapter's map.
     */
    public StateFooterViewHolder createFooter(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_footer, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new StateFooterViewHolder(view, TYPE_FOOTER);
    }

    public void onReset() {

    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
