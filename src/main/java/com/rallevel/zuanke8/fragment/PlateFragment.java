/*
 * Shows the forum board list grouped by category, loaded through a PlatListEntity that calls back
 * into handleResult and handleError with a type code. Here 0 is the initial load and 1 is
 * pull-to-refresh, the reverse of NewFragment's numbering. syncUserToken creates platList and
 * sends the first request, so it must run before any refresh. On each setTypes the adapter
 * flattens the groups into title rows and board rows, and a board click opens PostListActivity
 * with its id and name. There is no paging; each response replaces the whole list.
 */
package com.rallevel.zuanke8.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.PostListActivity;
import com.rallevel.zuanke8.R;
import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.PlatListEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.util.ImageLoader;
import com.rallevel.zuanke8.view.CustomParentLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 板块列表Fragment
 */
@ContentView(R.layout.fragment_listplat)
public class PlateFragment extends BaseFragment {
    @ViewInject(R.id.f_l_cparent)
    CustomParentLayout parentLayout;
    PlateAdapter adapter;
    /**
     * Groups from the last response; the adapter keeps this reference and builds its own flattened
     * items from it.
     */
    ArrayList<PlatListEntity.Type> types;
    /**
     * Created lazily in syncUserToken; buildItems also uses it as the outer instance when it
     * creates title entries.
     */
    PlatListEntity platList;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initList();
    }

    private void initList() {
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // 1 = refresh
                platList.request(1);
            }
        });
        types = new ArrayList<>();
        adapter = new PlateAdapter(types);
        parentLayout.setAdapter(adapter);
    }

    @Override
    public void syncUserToken() {
        super.syncUserToken();
        // The loading view appears only when hasLoaded is set, and the null check covers a sync
        // that comes before view injection.
        if (hasLoaded && parentLayout != null) parentLayout.showLoading();
        if (platList == null) {
            platList = new PlatListEntity(this);
        }
        // 0 = normal load
        platList.request(0);
    }

    @Override
    public void handleResult(Result result, int type) {
        PlatListEntity.Entity entity;
        switch (type) {
            case 0: // normal load
                entity = (PlatListEntity.Entity) result;
                types = entity.data;
                // An empty initial result leaves the adapter unchanged and shows the error view
                // with a retry.
                if (types == null || types.size() == 0) {
                    Error emptyError = new Error();
                    emptyError.code = -4;
                    emptyError.msg = Error.emptyListText;
                    handleError(emptyError, 0);
                } else {
                    adapter.setTypes(types);
                    adapter.notifyDataSetChanged();
                    parentLayout.showList();
                }
                break;
            case 1: // refresh
                parentLayout.refreshComplete();
                entity = (PlatListEntity.Entity) result;
                types = entity.data;
                // A null response becomes an empty list so buildItems can iterate it.
                if (types == null) types = new ArrayList<>();
                adapter.setTypes(types);
                adapter.notifyDataSetChanged();
                if (types.size() == 0) {
                    Error emptyError = new Error();
                    emptyError.code = -4;
                    emptyError.msg = Error.emptyListText;
                    // Error type 0 puts up the full error view, whose retry sends the initial-load
                    // request rather than another refresh.
                    handleError(emptyError, 0);
                }
                Toast.makeText(getActivity(), "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Type 0 replaces the list with an error view whose click reloads with request(0); type 1 only
     * ends the refresh spinner and toasts the message; other codes do nothing.
     */
    @Override
    public void handleError(Error error, int type) {
        if (type == 0) {
            parentLayout.showError();
            parentLayout.setError(error);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    platList.request(0);
                }
            });
        } else if (type == 1) {
            parentLayout.refreshComplete();
            Toast.makeText(activity, error.msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Title entries (tag -1) get view type IMAGE_TYPE and board entries view type 0; unlike
     * PostAdapter, no footer row is added to the count.
     */
    class PlateAdapter extends LoadMoreAdapter {
        /**
         * Serves as the view type of group title rows and is also passed to ImageLoader.loadImage as
         * its type argument.
         */
        public static final int IMAGE_TYPE = 2;
        PlatListEntity.Info item;
        ArrayList<PlatListEntity.Type> types;
        /**
         * Flattened rows rebuilt by buildItems; cleared and refilled in place, so the list object
         * never changes.
         */
        ArrayList<PlatListEntity.Info> items;
        ArrayList<HashMap<String, Object>> extras;
        ImageOptions options;

        public PlateAdapter(ArrayList<PlatListEntity.Type> types) {
            this.types = types;
            items = new ArrayList<>();
            extras = new ArrayList<>();
            // The constructor gets an empty list, so no title entries are built and platList is
            // not needed yet.
            buildItems(this.types);
        }

        public void setTypes(ArrayList<PlatListEntity.Type> types) {
            this.types = types;
            buildItems(this.types);
        }

        // flattens the groups into one list, each non-empty group preceded by a title entry (tag -1)
        public void buildItems(ArrayList<PlatListEntity.Type> types) {
            // Example: groups A with 3 boards, B with none and C with 2 give A's title, 3 boards,
            // C's title and 2 boards, 7 rows in all, with B left out.
            items.clear();
            for (PlatListEntity.Type type : types) {
                ArrayList<PlatListEntity.Info> list = type.ItemList;
                // Each ItemList must be non-null, and an empty group gets no title row.
                if (list.size() > 0) {
                    // Creating the inner Info needs platList to be set, which is true by the time
                    // a response reaches setTypes because platList sent that request.
                    PlatListEntity.Info titleItem = platList.new Info();
                    titleItem.tag = -1;
                    titleItem.Title = type.Title;
                    items.add(titleItem);
                    items.addAll(list);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plate, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new PlateViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder createOtherViewHolder(ViewGroup parent, int viewType) {
            // Builds the holder for title rows; like the item holder, it is inflated with a null
            // parent, so its params are set by hand.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plat_title, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new PlatTitleViewHolder(view);
        }

        @Override
        public void bindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The holder's class, chosen through getItemViewType, decides whether the row shows a
            // group title or a board.
            if (holder instanceof PlatTitleViewHolder) {
                ((PlatTitleViewHolder) holder).titleView.setText(items.get(position).Title);
            } else if (holder instanceof PlateViewHolder) {
                item = items.get(position);
                ((PlateViewHolder) holder).nameView.setText(item.Title);
                ImageLoader.loadImage(PlateFragment.this, IMAGE_TYPE, item.Icon, ((PlateViewHolder) holder).coverView);
                ((PlateViewHolder) holder).descripView.setText(item.Mark);
                ((PlateViewHolder) holder).itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent toList = new Intent(activity, PostListActivity.class);
                        // Reads the row at click time from the current items and sends its numeric
                        // ID as a string extra.
                        toList.putExtra("id", String.valueOf(items.get(position).ID));
                        toList.putExtra("name", items.get(position).Title);
                        activity.startActivity(toList);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only entries created in buildItems are given tag -1; any other tag value is bound as
            // a board row.
            if (items.get(position).tag == -1) {
                return IMAGE_TYPE;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // Both lists add to the row count, with items taking positions first.
            return items.size() + extras.size();
        }

        class PlateViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView descripView;
            ImageView coverView;
            LinearLayout itemLayout;

            public PlateViewHolder(View itemView) {
                super(itemView);
                coverView = itemView.findViewById(R.id.item_p_cover);
                nameView = itemView.findViewById(R.id.item_p_name);
                descripView = itemView.findViewById(R.id.item_p_descrip);
                itemLayout = itemView.findViewById(R.id.item_p_ll);
            }
        }

        class PlatTitleViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            public PlatTitleViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.item_p_t_title);
            }
        }
    }
}
