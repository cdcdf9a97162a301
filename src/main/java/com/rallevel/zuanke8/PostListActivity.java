/*
 * Shows a paged list of posts for one forum board, with pull-to-refresh, load-more and a switch
 * between hot and newest ordering. Every fetch goes through listEntity.request with a load type: 0
 * for a full reload, 1 for pull-to-refresh and 2 for the next page. The results come back to
 * onRequestResult or onRequestError tagged with that same code. The activity and its inner adapter
 * share postList, page, lastDate, topCount and threadCount, so the adapter's rows and the footer
 * position always track the list the activity last built. Tapping a row either opens the post or
 * shows a points dialog, depending on the user's read access.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.PostListEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.util.ImageLoader;
import com.rallevel.zuanke8.util.PermissionFormatter;
import com.rallevel.zuanke8.view.CustomParentLayout;

import java.util.LinkedList;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 主要功能: 帖子列表
 *
 * @see CustomParentLayout
 */

@ContentView(R.layout.activity_postlist)
public class PostListActivity extends BaseActivity {


    /**
     * Filled by xUtils view injection before onCreate's body runs; the title is the board name,
     * sometimes with a sort suffix added by reloadForum.
     */
    @ViewInject(R.id.a_p_title)
    private TextView titleView; //标题

    /**
     * Container that switches between the loading, list and error views and raises the refresh and
     * load-more callbacks.
     */
    @ViewInject(R.id.a_p_cparent)
    CustomParentLayout parentLayout;

    /**
     * The two sort tabs; onSortClick and reloadForum recolour them so the active ordering uses the
     * title colour.
     */
    @ViewInject(R.id.a_p_tvtime)
    TextView timeTab;

    @ViewInject(R.id.a_p_tvhot)
    TextView hotTab;

    /**
     * Rows currently shown, with sticky posts first. onRequestResult replaces this reference on
     * load types 0 and 1, so the adapter must be handed the new list each time.
     */
    public LinkedList<PostListEntity.Info> postList;
    /**
     * Bound to parentLayout in initListeners; its data field is kept pointing at postList.
     */
    PostListAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Issues the requests; it was built with this activity, and results arrive through
     * onRequestResult/onRequestError.
     */
    PostListEntity listEntity;

    /**
     * 当前已加载的页数
     */
    int page = 1;
    /**
     * 总内容父板块id,默认为-1
     */
    String forumId = "-1";
    /**
     * 总内容父板块name,默认为""
     */
    String forumName = "";

    /**
     * 是否按时间排序
     */
    boolean sortByTime = false;

    /**
     * 记录列表最后一个帖子的日期
     */
    public String lastDate = "";

    /**
     * Number of sticky posts at the head of postList. buildList resets it on load types 0 and 1
     * and adds to it on type 2; the adapter's remove-sticky click sets it to 0.
     */
    public int topCount = 0;

    /**
     * Number of ordinary posts loaded so far, counted the same way as topCount.
     */
    public int threadCount = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entity needs the activity so it can deliver results to the callbacks below.
        listEntity = new PostListEntity(this);
        Intent intent = getIntent();
        forumId = intent.getStringExtra("id");
        forumName = intent.getStringExtra("name");
        titleView.setText(forumName);
        // Must run before the first request: it creates postList, which onRequestResult clears.
        initListeners();
        // First full load, type 0, for page 1 in hot ordering, since sortByTime starts false.
        listEntity.request(forumId, page, 0, sortByTime, lastDate);
    }




    private void initListeners() {
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh asks for page 1 as type 1, so case 1 in onRequestResult replaces
                // the list rather than appending to it.
                listEntity.request(forumId, 1, 1, sortByTime, lastDate);
            }
        });
        postList = new LinkedList<>();
        adapter = new PostListAdapter(postList);
        parentLayout.setAdapter(adapter);
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more asks for the page after the last loaded one as type 2; page only
                // advances when that result actually carries rows.
                listEntity.request(forumId, page + 1, 2, sortByTime, lastDate);
            }

            @Override
            public void onScrolled(LinearLayoutManager manager) {
                super.onScrolled(manager);
            }
        });
    }


    @Event(R.id.a_p_back)
    private void onBackClick(View v) {
        finish();
    }

    @Event(R.id.a_p_toPerm)
    private void onPermClick(View v) {

        // The picker only opens when this returns false; any other result leaves the user in the
        // login prompt.
        if (!DialogUtil.promptLoginIfNeeded(this)) {
            Intent intent = new Intent(this, SelectPermActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fid", forumId);
            intent.putExtra("fname", forumName);
            startActivity(intent);
        }

    }

    @Event({R.id.a_p_tvhot, R.id.a_p_tvtime})
    private void onSortClick(View v) {
        // A tap on the time tab turns time ordering on, and a tap on the hot tab turns it off.
        sortByTime = v.getId() == R.id.a_p_tvtime;
        if (sortByTime) {
            hotTab.setTextColor(getResources().getColor(R.color.color_text_second));
            timeTab.setTextColor(getResources().getColor(R.color.color_common_title));
        } else {
            hotTab.setTextColor(getResources().getColor(R.color.color_common_title));
            timeTab.setTextColor(getResources().getColor(R.color.color_text_second));
        }
        // Shows the loading view at once, because the type 0 result replaces the whole list.
        parentLayout.showLoading();
        page = 1;
        listEntity.request(forumId, page, 0, sortByTime, lastDate);
        // Resets the title to the bare board name, dropping any suffix set by reloadForum.
        titleView.setText(forumName);
    }

    /**
     * Switches the screen to another board in place, forces newest-first ordering and starts a
     * fresh type 0 load.
     */
    public void reloadForum(String fid, String fname) {
        this.forumName = fname;
        this.forumId = fid;
        parentLayout.showLoading();
        sortByTime = true;
        hotTab.setTextColor(getResources().getColor(R.color.color_text_second));
        timeTab.setTextColor(getResources().getColor(R.color.color_common_title));
        page = 1;
        listEntity.request(fid, page, 0, sortByTime, lastDate);
        // sortByTime was set to true a few lines up, so the title always ends with the newest
        // marker here.
        titleView.setText(forumName + "(" + (sortByTime ? "最新" : "最热") + ")");
    }

    /**
     * Merges one response into a single list: sticky posts first, then ordinary threads, and
     * updates the counters by load type.
     */
    public LinkedList<PostListEntity.Info> buildList(PostListEntity.Entity entity, int loadType) {
        LinkedList<PostListEntity.Info> list = new LinkedList<>();
        LinkedList<PostListEntity.Info> topList = entity.data.forum_toplist;
        if (topList != null) {
            for (PostListEntity.Info info : topList) {
                // addFirst reverses the sticky order, so sticky posts [A, B, C] end up in the list
                // as [C, B, A], with the threads appended after them.
                list.addFirst(info);
            }
        }
        list.addAll(entity.data.forum_threadlist);

        switch (loadType) {
            case 2:
                // Load-more adds to the running totals, because its rows are appended to the
                // existing list.
                topCount += topList == null ? 0 : topList.size();
                threadCount += entity.data.forum_threadlist.size();
                break;
            default:
                // Every other load type starts counting afresh, because its list replaces the old
                // one.
                topCount = topList == null ? 0 : topList.size();
                threadCount = entity.data.forum_threadlist.size();
                break;
        }

        return list;
    }

    /**
     * Stores the sort key of the last loaded post in lastDate, which every later request sends
     * back: dbdateline under time ordering and dblastpost under hot ordering. It leaves lastDate
     * unchanged when the list is empty.
     */
    private void updateLastDate() {
        if (postList != null && postList.size() > 0) {
            if (sortByTime) {
                lastDate = postList.getLast().dbdateline;
            } else {
                lastDate = postList.getLast().dblastpost;
            }
        }
        if (postList != null && postList.size() > 0) {
            if (sortByTime) {
                lastDate = postList.getLast().dbdateline;
            } else {
                lastDate = postList.getLast().dblastpost;
            }
        }
    }

    @Override
    public void onRequestResult(Result result, int loadType) {
        switch (loadType) {
            case 0:
                page = 1;
                // A full reload resets the paging state that parentLayout keeps for its load-more
                // trigger.
                parentLayout.loadMoreThreshold = -1;

                // This clears the list the adapter still holds, so no stale rows survive until
                // setData hands over the new one.
                postList.clear();

                postList = buildList((PostListEntity.Entity) result, 0);

                // An empty first page is not shown as an empty list. It goes through
                // onRequestError as a type 0 error with code -4 and the empty-list text, which
                // brings up the error view with a retry.
                if (postList == null || postList.size() == 0) {
                    com.rallevel.zuanke8.entity.Error emptyError = new com.rallevel.zuanke8.entity.Error();
                    emptyError.code = -4;
                    emptyError.msg = com.rallevel.zuanke8.entity.Error.emptyListText;
                    onRequestError(emptyError, 0);
                } else {
                    adapter.setData(postList);
                    adapter.notifyDataSetChanged();
                    if (parentLayout.getRecyclerView() != null)
                        parentLayout.getRecyclerView().scrollToPosition(0);
                    parentLayout.showList();
                    updateLastDate();
                }
                break;
            case 1:

                // Ends the refresh animation before the list is rebuilt, whatever the outcome.
                parentLayout.refreshComplete();

                postList.clear();
                postList = buildList((PostListEntity.Entity) result, 1);
                if (postList == null || postList.size() == 0) {
                    com.rallevel.zuanke8.entity.Error emptyError = new com.rallevel.zuanke8.entity.Error();
                    emptyError.code = -4;
                    emptyError.msg = com.rallevel.zuanke8.entity.Error.emptyListText;
                    // Passes 0, not 1, so an empty refresh shows the full error view instead of a
                    // toast.
                    onRequestError(emptyError, 0);
                } else {
                    updateLastDate();
                }
                // This runs for empty results too, so the adapter never keeps pointing at the
                // cleared list.
                adapter.setData(postList);
                adapter.notifyDataSetChanged();
                page = 1;
                Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:

                LinkedList<PostListEntity.Info> entities = buildList((PostListEntity.Entity) result, 2);

                // An empty next page only changes the footer to state 2; page stays the same, so
                // the next load-more asks for the same page number again.
                if (entities.size() <= 0) {
                    adapter.setFooterState(2);
                    // getItemCount is data.size() + 1, so the footer sits at index
                    // postList.size().
                    adapter.notifyItemChanged(postList.size());
                } else {
                    postList.addAll(entities);
                    adapter.setData(postList);
                    adapter.notifyDataSetChanged();
                    // page counts pages actually received. For example, after pages 1 and 2 it is
                    // 2, and the next load-more requests 3.
                    page++;
                    adapter.setFooterState(0);
                    adapter.notifyItemChanged(postList.size());
                    updateLastDate();
                }
                break;
        }
        // Keeps the layout's page count in step after each successful result of any type.
        parentLayout.loadedPages = page;
    }


    @Override
    public void onRequestError(final com.rallevel.zuanke8.entity.Error error, int loadType) {
        // A type 0 failure swaps in the error view, and tapping it retries the same full load with
        // the current page and sort.
        if (loadType == 0) {
            parentLayout.showError();
            parentLayout.setError(error);
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    listEntity.request(forumId, page, 0, sortByTime, lastDate);
                }
            });
        } else if (loadType == 1) {
            parentLayout.refreshComplete();
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (loadType == 2) {
            // A load-more failure only marks the footer with state 4, and the rows already loaded
            // stay in place.
            adapter.setFooterState(4);
            adapter.notifyItemChanged(postList.size());
        }
    }


    /**
     * Adapter for the post rows plus a trailing footer provided by LoadMoreAdapter; rows map one
     * to one onto data through getDataPosition.
     */
    class PostListAdapter extends LoadMoreAdapter {

        public static final int TYPE_TITLE = 2;

        /**
         * Internal states used only when binding a title row: STATE_TOP for the sticky-posts
         * header at position 0, STATE_NORMAL otherwise.
         */
        public static final int STATE_TOP = 200;
        public static final int STATE_NORMAL = 201;

        private ImageOptions imageOptions;

        public LinkedList<PostListEntity.Info> data;

        /**
         * Overwritten on each bind and each row click, so it only holds the post currently being
         * handled.
         */
        PostListEntity.Info selectedInfo;

        int headerCount = 0;

        public PostListAdapter(LinkedList<PostListEntity.Info> data) {
            this.data = data;
        }

        public void setData(LinkedList<PostListEntity.Info> data) {
            this.data = data;
        }


        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            // Inflated without a parent, which drops the root's XML layout params, so width and
            // height are set here by hand.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_commonpost, null);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            return new PostViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder createOtherViewHolder(ViewGroup parent, int type) {
            RecyclerView.ViewHolder holder;
            if (type == TYPE_TITLE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_postlist_title, null);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(params);
                holder = new TitleViewHolder(view);
            } else
                holder = super.createOtherViewHolder(parent, type);
            return holder;
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof TitleViewHolder) {

                int state = STATE_NORMAL;

                // Only the first row becomes the sticky header, and only while sticky posts are
                // loaded.
                if (topCount > 0 && position == 0) state = STATE_TOP;

                switch (state) {
                    case STATE_TOP:
                        ((TitleViewHolder) holder).showLayout.setVisibility(View.GONE);
                        ((TitleViewHolder) holder).iconView.setBackgroundResource(R.mipmap.icon_del);
                        ((TitleViewHolder) holder).titleText.setText("置顶");
                        ((TitleViewHolder) holder).frameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 置顶帖位于列表开头,逐个移除
                                for (int i = 0; i < topCount; i++)
                                    data.remove(0);
                                // Sticky posts occupy the first topCount entries, so removing
                                // index 0 that many times strips exactly them before the counter
                                // is cleared.
                                topCount = 0;
                                notifyDataSetChanged();
                            }
                        });
                        break;
                    case STATE_NORMAL:
                        ((TitleViewHolder) holder).showLayout.setVisibility(View.VISIBLE);
                        ((TitleViewHolder) holder).iconView.setBackgroundResource(R.mipmap.down3);
                        ((TitleViewHolder) holder).titleText.setText("板块帖子");
                        ((TitleViewHolder) holder).frameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });
                        break;
                }

            } else {
                // Stored on the shared field because the code below reads it many times; click
                // handlers fetch their post again by position.
                selectedInfo = data.get(getDataPosition(position));
                ((PostViewHolder) holder).nameView.setText(selectedInfo.author);
                ((PostViewHolder) holder).plateView.setText(selectedInfo.dateline);
                ((PostViewHolder) holder).commentView.setText(selectedInfo.views + "浏览 · " + selectedInfo.replies + "回帖");
                String quanxian = "";
                // Posts whose displayorder is "1" show the top marker and get a prefix before
                // their title.
                if (selectedInfo.displayorder != null && selectedInfo.displayorder.equals("1")) {
                    ((PostViewHolder) holder).topView.setVisibility(View.VISIBLE);
                    // A prefix that is not empty later turns the title into a span.
                    quanxian = "权限s";
                } else {
                    ((PostViewHolder) holder).topView.setVisibility(View.GONE);
                }

                if(selectedInfo.subject == null)
                    selectedInfo.subject = "";
                // Decodes only the &lt; and &gt; entities. The result is written back to the
                // shared Info object, so the next bind works on the decoded text.
                selectedInfo.subject = selectedInfo.subject.replaceAll("&lt;","<").replaceAll("&gt;",">");

                ImageLoader.loadImage(PostListActivity.this, 0, selectedInfo.avatar, ((PostViewHolder) holder).coverView);

                // A readperm of "0" hides the permission badge; any other value shows the raw
                // value in the badge and adds its formatted text to the prefix.
                if (selectedInfo.readperm.equals("0")) {
                    ((PostViewHolder) holder).permLayout.setVisibility(View.GONE);
                } else {
                    quanxian += PermissionFormatter.format(selectedInfo.readperm);

                    ((PostViewHolder) holder).permLayout.setVisibility(View.VISIBLE);
                    ((PostViewHolder) holder).permView.setText(selectedInfo.readperm);
                }

                // Colours only the prefix white. For example, a 3-character prefix on a
                // 10-character subject gets a span over 0 to 3, and the subject keeps the view's
                // colour.
                if (quanxian.length() > 0) {
                    String text = quanxian + selectedInfo.subject;
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(text);
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.WHITE);
                    spanBuilder.setSpan(span, 0, quanxian.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((PostViewHolder) holder).titleView.setText(spanBuilder);
                } else {
                    ((PostViewHolder) holder).titleView.setText(selectedInfo.subject);
                }

                ((PostViewHolder) holder).contentLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        selectedInfo = data.get(getDataPosition(position));

                        // Blocks the post when the user's access is numerically below readperm and
                        // the user is not its author. For example, access 10 against readperm "20"
                        // on someone else's post shows the points dialog.
                        if (UserInfo.getInstance().Readaccess < Integer.valueOf(selectedInfo.readperm) && !selectedInfo.authorid.equals(String.valueOf(UserInfo.getInstance().UserID)))
                            DialogUtil.showInsufficientPointsDialog(PostListActivity.this);
                        else {
                            // Passes the list values to the detail screen so it can show its
                            // header before its own load finishes.
                            Intent intent = new Intent(PostListActivity.this, PostDetailActivity.class);
                            intent.putExtra("tid", selectedInfo.tid);
                            intent.putExtra("uid", selectedInfo.authorid);
                            intent.putExtra("title", selectedInfo.subject);
                            intent.putExtra("readNum", selectedInfo.views);
                            intent.putExtra("comments", selectedInfo.replies);
                            intent.putExtra("time", selectedInfo.dateline);
                            startActivity(intent);
                        }
                    }
                });
                ((PostViewHolder) holder).coverLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PostListActivity.this, UserInfoActivity.class);
                        PostListEntity.Info info = data.get(getDataPosition(position));
                        intent.putExtra("uid", info.authorid);
                        startActivity(intent);
                    }
                });
            }
        }

        /**
         * Identity mapping: no header rows sit in front of the data.
         */
        public int getDataPosition(int position) {
            return position;
        }

        @Override
        public int getExtraCount() {
            // All rows except the single footer.
            return getItemCount() - 1;
        }

        @Override
        public int getItemCount() {
            // One extra slot for the footer at the end.
            return data.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }


        /**
         * Counts one header for each non-empty group, sticky and ordinary, giving a value from 0
         * to 2.
         */
        private int countHeaders() {
            headerCount = 0;
            if (topCount > 0)
                headerCount++;

            if (threadCount > 0)
                headerCount++;

            return headerCount;
        }

        @Override
        public void loadMore() {
            super.loadMore();
            // Footer state 1 shows loading on the footer row until onRequestResult or onRequestError replaces
            // it.
            footerState = 1;
            // Redraws the footer row at index data.size().
            notifyItemChanged(data.size());
            // Uses the same type 2 request as the layout's load-more listener, so both paths end
            // in case 2 of onRequestResult.
            listEntity.request(forumId, page + 1, 2, sortByTime, lastDate);
        }

        /**
         * Holds the views of one post row, looked up once per inflated item_commonpost view.
         */
        class PostViewHolder extends RecyclerView.ViewHolder {
            TextView nameView, titleView, permView, plateView, commentView, topView;
            ImageView coverView;
            LinearLayout permLayout, contentLayout,coverLayout;

            public PostViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.item_c_name);
                titleView = itemView.findViewById(R.id.item_c_title);
                permView = itemView.findViewById(R.id.item_c_tvquanxian);
                plateView = itemView.findViewById(R.id.item_c_plate);
                commentView = itemView.findViewById(R.id.item_c_comment);
                coverView = itemView.findViewById(R.id.item_c_cover);
                permLayout = itemView.findViewById(R.id.item_c_llquanxian);
                contentLayout = itemView.findViewById(R.id.item_c_ll);
                topView = itemView.findViewById(R.id.item_c_top);
                coverLayout = itemView.findViewById(R.id.item_c_llcover);
            }
        }

        /**
         * Holds the views of one section title row, inflated from item_postlist_title.
         */
        class TitleViewHolder extends RecyclerView.ViewHolder {
            TextView titleText, showText;
            FrameLayout frameLayout;
            ImageView iconView;
            LinearLayout showLayout;

            public TitleViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.item_p_t_title);
                frameLayout = itemView.findViewById(R.id.item_p_t_frame);
                iconView = itemView.findViewById(R.id.item_p_t_iv);
                showText = itemView.findViewById(R.id.item_p_t_tvshow);
                showLayout = itemView.findViewById(R.id.item_p_t_llshow);
            }
        }
    }
}
