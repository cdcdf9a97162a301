/*
 * Adapter base that maps view types to prototype BaseViewHolders in a SparseArray and passes both
 * creation and binding to them. The constructor registers the subclass's default holder under that
 * holder's own view type, and registerHolder adds or replaces entries. onCreateViewHolder finds
 * the prototype for the asked-for type and has it make a new holder; onBindViewHolder lets that
 * holder bind itself.
 */
package com.rallevel.zuanke8.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * 多种ViewType处理
 */

public abstract class MultiTypeAdapter<T extends BaseViewHolder> extends RecyclerView.Adapter {

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_CONTENT = 2;
    public static final int TYPE_FOOTER = 3;

    private SparseArray<BaseViewHolder> holderTypes = new SparseArray<>();

    Context context;

    public abstract T createDefaultHolder(Context context);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public MultiTypeAdapter(Context context) {
        this.context = context;
        // Calls createDefaultHolder twice, once for the key and once for the stored value. It runs
        // inside the superclass constructor, so a subclass's createDefaultHolder must not depend
        // on that subclass's own fields.
        holderTypes.put(createDefaultHolder(context).getViewType(), createDefaultHolder(context));
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        // The type must already be registered, since get returns null for an unknown key.
        return holderTypes.get(viewType).createViewHolder(parent);
    }

    public void bindHolder(BaseViewHolder holder, int position) {
        holder.bindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Gives the RecyclerView default type (0) unless a subclass overrides it.
        return super.getItemViewType(position);
    }

    /**
     * Null holders are ignored; a holder with a type already registered replaces the earlier
     * entry.
     */
    public void registerHolder(BaseViewHolder holder) {
        if (holder != null) {
            holderTypes.put(holder.getViewType(), holder);
        }
    }

    public SparseArray<BaseViewHolder> getHolderTypes() {
        return holderTypes;
    }
}
