/*
 * Displays another member's profile as the first row of a scrolling list, followed by that
 * member's threads and a load-more footer. onCreate and onTokenChanged both start the profile
 * request, and only a usable profile result resets paging and reloads thread page one, so a token
 * change rebuilds the whole screen. The themes field and the adapter's items must refer to the
 * same list, because paging appends to themes and then hands it back to the adapter. Until the
 * profile arrives, userSpace stays null and followState stays -1, so the message and follow
 * buttons do nothing.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.ConcernEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.ThemeEntity;
import com.rallevel.zuanke8.entity.UserCenterEntity;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.util.ImageLoader;
import com.rallevel.zuanke8.util.PermissionFormatter;
import com.rallevel.zuanke8.view.CustomParentLayout;
import com.rallevel.zuanke8.view.LoadingDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Shows another user's profile header above that user's theme list. The profile loads first (type
 * 0), and only its result triggers the first theme page (type 1). Further pages use type 2, and
 * follow and unfollow use types 3 and 4. All results come back through onRequestResult keyed by these
 * numbers.
 */
@ContentView(R.layout.activity_user)
public class UserInfoActivity extends BaseActivity {

    @ViewInject(R.id.a_u_cparent)
    CustomParentLayout parentLayout;
    @ViewInject(R.id.a_u_title)
    TextView titleView;
    @ViewInject(R.id.a_u_btnconcern)
    TextView concernButton;
    @ViewInject(R.id.a_u_lltop)
    LinearLayout topLayout;
    @ViewInject(R.id.a_u_rltop)
    RelativeLayout topRelativeLayout;
    @ViewInject(R.id.a_u_divider)
    View dividerView;

    /**
     * Backing list for the thread rows: the first page replaces it with the response list and
     * later pages append to it, so after either change the adapter is given the list again and
     * notified.
     */
    ArrayList<ThemeEntity.Info> themes;
    LinearLayoutManager layoutManager;
    ThemeListAdapter adapter;
    String uid, uname, avatar;
    UserCenterEntity userCenterEntity;
    UserCenterEntity.Info userSpace;
    ThemeEntity themeEntity;
    LoadingDialog loadingDialog = null;
    /**
     * -1 until the profile supplies an integer follow flag; 0 means not followed and 1 followed,
     * and only these two values change the button text or let a click send a request.
     */
    int followState = -1;
    // 主题列表下的页码
    int page = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read without checks; a missing uid is passed as null to the profile,
        // thread and follow requests.
        uid = getIntent().getStringExtra("uid");
        uname = getIntent().getStringExtra("uname");
        avatar = getIntent().getStringExtra("avatar");
        initViews();
        userCenterEntity = new UserCenterEntity(this);
        // Only the profile is requested here; the first thread page is requested from the type 0
        // branch of onRequestResult.
        userCenterEntity.request(uid, 0);
        // themeEntity must exist before the profile result is handled, because that branch uses it
        // to fetch page one.
        themeEntity = new ThemeEntity(this);
    }
    @Override
    public void onTokenChanged(){
        super.onTokenChanged();
        // Requests the profile again under the new token; a usable result resets page to 1 and
        // fetches the first thread page again.
        if(userCenterEntity==null) userCenterEntity = new UserCenterEntity(this);
        userCenterEntity.request(uid,0);
    }

    private void initViews() {
        parentLayout.pullEnabled = false;
        themes = new ArrayList<>();
        adapter = new ThemeListAdapter(themes);
        parentLayout.setAdapter(adapter);

        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Asks for the page after the last loaded one as type 2; page only advances when
                // that page comes back non-empty, so a failed or empty load asks for the same
                // number next time.
                themeEntity.request(uid, 2, page + 1);
            }

            @Override
            public void onScrolled(LinearLayoutManager layoutManager) {
                super.onScrolled(layoutManager);
                // Fades the title bar and divider in as the header row scrolls away: alpha is the
                // header's scrolled-off distance over 300 pixels, capped at 1, e.g. 150 px gives
                // 0.5 and 450 px gives 1. Once the header is no longer the first visible row, the
                // last alpha set stays in place.
                int firstPosition = layoutManager.findFirstVisibleItemPosition();
                if (firstPosition == 0) {
                    View view = layoutManager.findViewByPosition(firstPosition);
                    float offsetTop = Math.abs(view.getTop());
                    float alpha = offsetTop / 300.0f;
                    if (alpha > 1f) alpha = 1.0f;
                    if (alpha <= 1) {
                        topRelativeLayout.setAlpha(alpha);
                        dividerView.setAlpha(alpha);
                    }
                }
            }
        });
    }

    /**
     * Sets the button label from followState; any value other than 0 or 1 leaves the current text.
     */
    public void updateFollowButton() {
        if (followState == 0)
            concernButton.setText("加关注");
        else if (followState == 1)
            concernButton.setText("取消关注");
    }

    /**
     * 根据秒数格式化注册天数
     */
    private String formatRegisterAge(long seconds) {
        String text;
        // Months here are fixed 30-day blocks and years are 360 days (12 such months), not
        // calendar units. Example: 400 days is 34,560,000 s, giving 13 months, so the year branch
        // runs with years = 1 and 40 days left, printing 1年1个月赚龄; 365 days leaves 5 days and
        // prints 1年5天赚龄.
        long days = seconds / (60 * 60 * 24);
        if (days < 30) {
            text = days + "天赚龄";
        } else {
            long months = seconds / (60 * 60 * 24 * 30);
            if (months < 12) {
                text = months + "个月赚龄";
            } else {
                long years, rest, day;
                // years is a long, so the later years * ... product is evaluated in long
                // arithmetic; the int constant alone is 31,104,000 and fits in int.
                years = seconds / (60 * 60 * 24 * 30 * 12);
                // 扣除整年后剩余的秒数
                rest = seconds - years * 60 * 60 * 24 * 30 * 12;
                day = rest / (60 * 60 * 24);
                // Less than one leftover day after the whole years still prints as one day.
                if (day < 1) {
                    text = years + "年1天赚龄";
                } else {
                    if (day < 30) {
                        text = years + "年" + day + "天赚龄";
                    } else {
                        // Thirty or more leftover days switch to whole leftover months, and the
                        // days beyond them are dropped.
                        text = years + "年" + rest / (60 * 60 * 24 * 30) + "个月赚龄";
                    }
                }
            }
        }
        return text;
    }

    @Event(R.id.a_u_back)
    private void onBackClick(View v) {
        finish();
    }

    @Event(R.id.a_u_more)
    private void onMoreClick(View v) {
        Intent intent = new Intent(this, UserMoreActivity.class);
        startActivity(intent);
    }

    @Event(R.id.a_u_btnmsg)
    private void onMessageClick(View v) {
        // A false return from promptLoginIfNeeded lets the action proceed. The message screen then
        // gets its uid and name from the loaded profile, not from this screen's launch intent.
        if (!DialogUtil.promptLoginIfNeeded(this))
            if (userSpace != null) {
                Intent intent = new Intent(this, UserMessageActivity.class);
                intent.putExtra("uid", userSpace.uid);
                intent.putExtra("name", userSpace.username);
                startActivity(intent);
            }
    }

    @Event(R.id.a_u_btnconcern)
    private void onConcernClick(View v) {
        if (!DialogUtil.promptLoginIfNeeded(this))
            if (userSpace != null) {
                // The request sent depends on followState, so with -1 (no flag parsed yet) a click
                // does nothing.
                if (followState == 0)
                    follow();
                else if (followState == 1)
                    unfollow();
            }
    }

    public void follow() {
        // The loading dialog is created once and reused; onRequestFinished dismisses it for any
        // request type.
        if (this.loadingDialog == null) loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // Type 3 routes the result to the follow branch of onRequestResult; a new ConcernEntity is
        // created on each click.
        new ConcernEntity(this).requestConcern(uid, true, 3);
    }

    public void unfollow() {
        if (this.loadingDialog == null) loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        new ConcernEntity(this).requestConcern(uid, false, 4);
    }

    @Override
    public void onRequestResult(Result result, int type) {
        switch (type) {
            case 0:// 用户信息
                // showList runs on every profile callback, even when the entity, its data or its
                // space is null; in those cases nothing else changes and no thread page is
                // requested.
                parentLayout.showList();
                UserCenterEntity.Entity entity = (UserCenterEntity.Entity) result;
                if (entity != null) {
                    if (entity.data != null) {
                        if (entity.data.space != null) {
                            try {
                                // A followed value that is not an integer throws, the exception is
                                // swallowed, and the previous followState is kept.
                                this.followState = Integer.valueOf(entity.data.space.followed);
                            } catch (Exception e) {
                            }
                            updateFollowButton();
                            userSpace = entity.data.space;
                            // Position 0 is the header row, so only that row is rebound with the
                            // new userSpace.
                            adapter.notifyItemChanged(0);
                            // page is reset before the request, so the next load-more asks for
                            // page 2.
                            page = 1;
                            themeEntity.request(uid, 1, page);
                        }
                    }
                }
                break;
            case 1: //主题列表
                // The response list itself becomes both themes and the adapter's items, so later
                // appends through themes are visible to the adapter.
                themes = ((ThemeEntity.Entity) result).data.data;
                adapter.setItems(themes);
                adapter.notifyDataSetChanged();
                parentLayout.loadMoreThreshold = -1;
                break;
            case 2://主题上拉加载
                ThemeEntity.Entity theme = (ThemeEntity.Entity) result;
                // An empty page sets footer state 2 and leaves page unchanged; a non-empty one
                // appends, advances page and sets footer state 0. In both cases the footer row is
                // at themes.size() + 1, matching getItemViewType.
                if (theme.data.data.size() == 0) {
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(themes.size() + 1);
                } else {
                    themes.addAll(theme.data.data);
                    adapter.setItems(themes);
                    adapter.notifyDataSetChanged();
                    page++;
                    adapter
                            .setFooterState(0);
                    adapter.notifyItemChanged(themes.size() + 1);
                }
                break;
            case 3: //关注
                // The button flips only on a success callback; a failure shows the server message
                // from onRequestError instead.
                followState = 1;
                updateFollowButton();
                Toast.makeText(this, "关注成功", Toast.LENGTH_SHORT).show();
                break;
            case 4://取关
                followState = 0;
                updateFollowButton();
                Toast.makeText(this, "已取消关注", Toast.LENGTH_SHORT).show();
                break;
        }
        // Runs after every result type, follow results included, so parentLayout always holds the
        // current page count.
        parentLayout.loadedPages = page;
    }

    @Override
    public void onRequestError(com.rallevel.zuanke8.entity.Error error, int type) {
        super.onRequestError(error, type);
        // Only a type 1 failure with code -1 prompts re-login; profile and load-more failures get
        // only the base handling.
        if (type == 1) {
            if (error.code == -1)
                DialogUtil.showReloginDialog(this);
        } else if (type == 3 || type == 4) {
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestFinished(int type) {
        super.onRequestFinished(type);
        // Runs for every finished request, including profile and thread loads that never showed
        // the dialog.
        if (this.loadingDialog != null)
            this.loadingDialog.dismiss();
    }

    /**
     * Row layout: position 0 is the profile header, 1 to items.size() are threads
     * (items.get(position - 1)), and items.size() + 1 is the footer. For example, 3 threads give 5
     * rows with the footer at position 4.
     */
    class ThemeListAdapter extends LoadMoreAdapter {
        private ArrayList<ThemeEntity.Info> items;
        private static final int TYPE_HEADER = 2;
        ThemeEntity.Info currentItem;

        public ThemeListAdapter(ArrayList<ThemeEntity.Info> items) {
            this.items = items;
        }

        /**
         * Only swaps the reference; callers must notify the change themselves.
         */
        public void setItems(ArrayList<ThemeEntity.Info> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_ITEM) {
                // Views are inflated without a parent, so explicit RecyclerView.LayoutParams give
                // each row full width and wrapped height.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, null);
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ThemeViewHolder(view);
            } else if (viewType == TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_header, null);
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new UserHeaderViewHolder(view);
            } else if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_footer, null);
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new FooterViewHolder(view);
            }
            return holder;
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ThemeViewHolder) {
                currentItem = items.get(position - 1);
                ((ThemeViewHolder) holder).platText.setText(currentItem.forumname);
                ((ThemeViewHolder) holder).timeText.setText(currentItem.lastpost);
                ((ThemeViewHolder) holder).commentCount.setText(currentItem.replies);
                ((ThemeViewHolder) holder).lookupCount.setText(currentItem.views);
                // When readperm is "0" the badge is hidden and the plain subject is shown.
                // Otherwise the formatted prefix is put before the subject and coloured white, and
                // the badge shows the raw readperm value.
                if (currentItem.readperm.equals("0")) {
                    ((ThemeViewHolder) holder).permissionLayout.setVisibility(View.GONE);
                    ((ThemeViewHolder) holder).title.setText(currentItem.subject);
                } else {
                    String prefix = PermissionFormatter.format(currentItem.readperm);
                    String title = prefix + currentItem.subject;
                    SpannableStringBuilder style = new SpannableStringBuilder(title);
                    style.setSpan(new ForegroundColorSpan(Color.WHITE), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((ThemeViewHolder) holder).title.setText(style);
                    ((ThemeViewHolder) holder).permissionLayout.setVisibility(View.VISIBLE);
                    ((ThemeViewHolder) holder).permissionText.setText(currentItem.readperm + "");
                }
                ((ThemeViewHolder) holder).parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is looked up again at click time from the bound position, so it
                        // reads whatever list items refers to then.
                        currentItem = items.get(position - 1);
                        Intent intent = new Intent(UserInfoActivity.this, PostDetailActivity.class);
                        intent.putExtra("tid", String.valueOf(currentItem.tid));
                        intent.putExtra("uid", String.valueOf(currentItem.authorid));
                        intent.putExtra("title", currentItem.subject);
                        intent.putExtra("readNum", currentItem.views);
                        intent.putExtra("comments", currentItem.replies);
                        intent.putExtra("time", currentItem.lastpost);
                        startActivity(intent);
                    }
                });
            } else if (holder instanceof UserHeaderViewHolder) {
                // Until the profile arrives the header keeps its layout defaults;
                // notifyItemChanged(0) in the profile branch rebinds it.
                if (userSpace != null) {
                    ImageLoader.loadImage(UserInfoActivity.this, 1, userSpace.avatar, ((UserHeaderViewHolder) holder).coverImage);
                    ((UserHeaderViewHolder) holder).nameText.setText(userSpace.username);
                    if (userSpace.group == null)
                        ((UserHeaderViewHolder) holder).levelText.setText("*****");
                    else
                        ((UserHeaderViewHolder) holder).levelText.setText(userSpace.group.grouptitle);
                    if (userSpace.regdate == null)
                        ((UserHeaderViewHolder) holder).timeText.setText("*****");
                    else {
                        // regdate is parsed as yyyy-MM-dd HH:mm in the device's default time zone,
                        // and the millisecond difference from now is divided by 1000 before
                        // formatting; a date that fails to parse shows 0 days.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        try {
                            Date date = format.parse(userSpace.regdate);
                            long regLong = date.getTime();
                            Log.v("111", "time--" + regLong + "..." + System.currentTimeMillis());
                            long age = System.currentTimeMillis() - regLong;
                            ((UserHeaderViewHolder) holder).timeText.setText(formatRegisterAge(age / 1000));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            ((UserHeaderViewHolder) holder).timeText.setText("0天赚龄");
                        }
                    }
                }
            }
        }

        @Override
        public int getExtraCount() {
            // Header plus thread rows, without the footer.
            return items.size() + 1;
        }

        @Override
        public int getItemCount() {
            // Header, thread rows and footer.
            return items.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return TYPE_HEADER;
            else if (position == items.size() + 1)
                return TYPE_FOOTER;
            else
                return TYPE_ITEM;
        }

        class ThemeViewHolder extends RecyclerView.ViewHolder {
            // 主题标题
            TextView title;
            // 帖子
            TextView commentCount;
            // 查看
            TextView lookupCount;
            // 主题领取的权限
            TextView permissionText;
            LinearLayout permissionLayout;
            // 主题发布的平台
            TextView platText;
            /**
             * Shows the thread's lastpost value.
             */
            TextView timeText;
            // 主题父控件，用于响应点击
            LinearLayout parentLayout;

            public ThemeViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.item_t_title);
                commentCount = itemView.findViewById(R.id.item_t_comment);
                lookupCount = itemView.findViewById(R.id.item_t_lookup);
                parentLayout = itemView.findViewById(R.id.item_t_parent);
                permissionLayout = itemView.findViewById(R.id.item_t_llquanxian);
                permissionText = itemView.findViewById(R.id.item_t_tvquanxian);
                platText = itemView.findViewById(R.id.item_t_plat);
                timeText = itemView.findViewById(R.id.item_t_time);
            }
        }

        class UserHeaderViewHolder extends RecyclerView.ViewHolder {
            // 用户名
            TextView nameText;
            TextView levelText, timeText;
            /**
             * Filled with userSpace.avatar through ImageLoader when the header is bound.
             */
            ImageView coverImage;

            public UserHeaderViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.item_u_h_name);
                levelText = itemView.findViewById(R.id.item_u_h_level);
                timeText = itemView.findViewById(R.id.item_u_h_time);

                coverImage = itemView.findViewById(R.id.item_u_h_cover);
            }
        }
    }
}
