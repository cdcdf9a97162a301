/*
 * Shows one forum thread as a scrolling list and lets the user collect it, reply, comment on or
 * rate single posts, report it and share it. Every network call goes through an entity object
 * built with this activity and tagged with an integer flag, and its outcome comes back to
 * onRequestResult or onRequestError under that same flag; onRequestFinished closes the loading
 * dialog. PostAdapter lays the rows out as a header, the opening post, a reply-count title, the
 * replies and a load-more footer. It shares postItems, currentPost, selectedIndex, commentIndex
 * and scoreState with the activity. New comments and ratings are appended to the loaded posts
 * locally instead of reloading the thread.
 */
package com.rallevel.zuanke8;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.CollectEntity;
import com.rallevel.zuanke8.entity.CommonResultEntity;
import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.HistoryEntity;
import com.rallevel.zuanke8.entity.PostDetailEntity;
import com.rallevel.zuanke8.entity.RateEntity;
import com.rallevel.zuanke8.entity.ReportEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.ShareEntity;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.htmltext.HtmlImageGetter;
import com.rallevel.zuanke8.htmltext.HtmlTextView;
import com.rallevel.zuanke8.util.ApiConfig;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.util.ImageLoader;
import com.rallevel.zuanke8.view.CustomParentLayout;
import com.rallevel.zuanke8.view.LoadingDialog;
import com.rallevel.zuanke8.view.RemindDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_postdetail)
public class PostDetailActivity extends BaseActivity {

    /**
     * tvFloor and floorLayout are recoloured together by onOnlyAuthorClick, red stroke while only
     * the author's posts are listed and gray otherwise.
     */
    @ViewInject(R.id.a_p_tvfloor)
    TextView tvFloor;
    @ViewInject(R.id.a_p_floor)
    FrameLayout floorLayout;
    /**
     * collectIcon's background is changed only by updateCollectIcon, from favId.
     */
    @ViewInject(R.id.a_p_collect)
    ImageView collectIcon;
    /**
     * parentLayout owns the RecyclerView and switches between the loading, list and error views;
     * the flag-0 handler writes its loadMoreThreshold, and every result writes its loadedPages.
     */
    @ViewInject(R.id.a_pp_cparent)
    CustomParentLayout parentLayout;

    PostAdapter adapter;
    /**
     * The flag-0 and flag-1 handlers replace postList with the list object from the response
     * rather than refilling it, so adapter.setPosts has to follow each replacement or the adapter
     * keeps drawing the old, cleared list.
     */
    ArrayList<PostDetailEntity.Info> postList;
    PostDetailEntity detailEntity;

    String threadId;
    String authorId;
    String title;
    String readNum;
    String commentCount;

    /**
     * currentPost is overwritten by every bind and by most actions, so the handlers re-read the
     * post they need from postItems by index instead of relying on its value.
     */
    PostDetailEntity.Info currentPost;
    /**
     * postItems is the adapter's list, assigned by PostAdapter's constructor and setPosts; after
     * each setPosts call it is the same object as postList. Index 0 is the opening post and index
     * n is the n-th reply.
     */
    public ArrayList<PostDetailEntity.Info> postItems;
    /**
     * thread holds the thread record of the last flag-0 response; the header and title rows read
     * it, and they draw nothing while it is still null.
     */
    PostDetailEntity.Thread thread = null;

    /**
     * shareInfo caches the share link fetched under flag 3, so only the first share made from this
     * activity asks the server for it.
     */
    ShareEntity.Info shareInfo = null;
    /**
     * page is the last page appended to the list. Load-more asks for page + 1, and page only
     * advances when that page comes back with posts.
     */
    int page = 1;
    /**
     * favId -1 means the collect state is not known yet and the icon and collect button do
     * nothing; 0 means not collected; a positive value is the server's favourite id, which
     * uncollecting sends back.
     */
    int favId = -1;
    /**
     * scoreState 1 enables the opening post's score button. showScoreDialog sets 2 while a rating
     * is being sent, and the flag-8 result or error sets it back to 1.
     */
    int scoreState = 1;
    LoadingDialog loadingDialog = null;
    RemindDialog reportDialog = null;
    BaseAdapter reasonAdapter = null;
    RemindDialog moreDialog = null;
    RemindDialog commentDialog = null;
    RemindDialog scoreDialog = null;
    /**
     * reasons stays empty until the flag-4 response is split on commas; while it is empty,
     * requestReportReasons fetches it again instead of opening the dialog.
     */
    String[] reasons = new String[0];
    /**
     * selectedReason is the picked row of the report dialog, or -1 when none is picked; the send
     * button refuses to submit at -1.
     */
    int selectedReason = -1;
    /**
     * The index of the post being commented on. Its row is redrawn at position 1 for the opening
     * post and at commentIndex + 2 for a reply, past the header and the title row.
     */
    int commentIndex;
    /**
     * commentText keeps the text sent by submitComment so the flag-6 handler can append exactly
     * that text to the post locally.
     */
    String commentText = "";
    RateEntity.RangInfo rangInfo = null;
    String plat;
    RateEntity rateEntity;
    /**
     * onlyAuthor is passed to every detail request, so refresh, load-more and retry keep the
     * filter chosen by onOnlyAuthorClick.
     */
    boolean onlyAuthor = false;

    /**
     * fid starts as an empty string and is overwritten with thread.fid whenever the header row is
     * bound; the click handlers stop when it is null. pid is overwritten with the opening post's
     * pid whenever bindMaster runs, and reports are filed against it.
     */
    String fid = "";
    String pid = "";

    /**
     * shareListener answers doShare's outcome with one toast per callback naming the platform; on
     * error the throwable's message is also logged, and onStart does nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(PostDetailActivity.this, share_media + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Toast.makeText(PostDetailActivity.this, share_media + " 分享失败", Toast.LENGTH_SHORT).show();
            if (throwable != null) {
                Log.v("111", "throw:" + throwable.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(PostDetailActivity.this, "分享已取消", Toast.LENGTH_SHORT).show();
        }
    };

    SHARE_MEDIA selectedPlatform;
    /**
     * These five arrays are parallel and indexed by the share grid's position: the platform to
     * share to, its label, the app name used in the missing-app toast, the package whose presence
     * is checked and the icon. The grid's count comes from shareIcons alone, so all five must keep
     * the same length.
     */
    SHARE_MEDIA[] sharePlatforms = {SHARE_MEDIA.SINA, SHARE_MEDIA.QZONE, SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE};
    String[] shareNames = {"新浪", "QQ空间", "QQ", "微信", "微信朋友圈"};
    String[] appNames = {"微博", "QQ", "QQ", "微信", "微信"};
    String[] packageNames = {"com.sina.weibo", "com.tencent.mobileqq", "com.tencent.mobileqq", "com.tencent.mm", "com.tencent.mm"};
    int[] shareIcons = {R.mipmap.weibo, R.mipmap.qzone, R.mipmap.qq, R.mipmap.wchat, R.mipmap.wchat_pengyou};

    /**
     * selectedIndex is the list index of the post being rated or replied to. requestScoreRange and
     * the opening post's reply button set it; submitScore, the flag-8 handler and onActivityResult
     * read it.
     */
    int selectedIndex = 0;
    /**
     * sectionHeight is one third of the screen height, set at the end of onCreate.
     */
    int sectionHeight = 0;
    /**
     * itemWidth sizes the square icons of the more sheet: screen width minus 150 dp, split four
     * ways. On a 1080 px screen at density 3, 150 dp is 450 px, so each icon is (1080 - 450) / 4 =
     * 157 px.
     */
    int itemWidth = (DensityUtil.getScreenWidth() - DensityUtil.dip2px(150)) / 4;
    /**
     * maxScore, minScore and remainScoreTimes are overwritten by the flag-7 range response and
     * keep their last values when it cannot be parsed; inputScore holds the value typed in the
     * score dialog and is read again by the flag-8 handler.
     */
    int maxScore = 1;
    int minScore = 1;
    int remainScoreTimes = 0;
    int inputScore = 0;
    int loadCount = 0;
    int detailLoadCount = 0;//详情回调次数

    /**
     * Reads the thread id and author id from the intent, builds the list and adapter, then asks
     * for page 1 under flag 0 with the author filter off. initList runs first because the result
     * handlers write through adapter and parentLayout.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        threadId = getIntent().getStringExtra("tid");
        authorId = getIntent().getStringExtra("uid");
        title = getIntent().getStringExtra("title");
        readNum = getIntent().getStringExtra("readNum");
        commentCount = getIntent().getStringExtra("comments");
        plat = getIntent().getStringExtra("plat");

        initList();
        detailEntity = new PostDetailEntity(this);
        detailEntity.request(threadId, authorId, page, 0, onlyAuthor);
        sectionHeight = DensityUtil.getScreenHeight() / 3;
    }

    /**
     * After the login token changes, the thread is reloaded from page 1 under flag 0 with the
     * loading view shown, so posts and collect state are read again for the new user. The entity
     * is created here only if it does not exist yet.
     */
    @Override
    public void onTokenChanged() {
        super.onTokenChanged();
        if (detailEntity == null) {
            detailEntity = new PostDetailEntity(this);
        }
        parentLayout.showLoading();
        page = 1;
        detailEntity.request(threadId, authorId, page, 0, onlyAuthor);
    }

    /**
     * Pull-to-refresh asks for page 1 under flag 1 and load-more for page + 1 under flag 2. Both
     * listeners read detailEntity only when they fire, so it only needs to exist by then.
     */
    private void initList() {
        parentLayout.setRefreshListener(new CustomParentLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                detailEntity.request(threadId, authorId, 1, 1, onlyAuthor);
            }
        });
        // The adapter starts on an empty list, so getItemCount is 0 and nothing is drawn until a
        // load succeeds.
        postList = new ArrayList<>();
        adapter = new PostAdapter(postList);
        parentLayout.setAdapter(adapter);
        parentLayout.setLoadMoreListener(new CustomParentLayout.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                detailEntity.request(threadId, authorId, page + 1, 2, onlyAuthor);
            }
        });
    }

    /**
     * Example: favId -1 leaves the icon as it is, favId 0 shows the empty icon and favId 42 shows
     * the filled one.
     */
    public void updateCollectIcon() {
        if (favId == 0) {
            collectIcon.setBackgroundResource(R.mipmap.collect_no);
        } else if (favId > 0) {
            collectIcon.setBackgroundResource(R.mipmap.collect);
        }
    }

    /**
     * 点击返回
     *
     * @param view
     */
    @Event(R.id.a_p_back)
    private void onBackClick(View view) {
        finish();
    }

    /**
     * 点击收藏
     *
     * @param view
     */
    @Event(R.id.a_p_collect)
    private void onCollectClick(View view) {
        // The click is ignored when fid is null or when promptLoginIfNeeded returns true; with
        // favId still -1 neither branch below runs either.
        if (fid == null || DialogUtil.promptLoginIfNeeded(this)) {
            return;
        }
        if (favId == 0) {
            toggleCollect(true);
        } else if (favId > 0) {
            toggleCollect(false);
        }
    }

    /**
     * 点击回复
     *
     * @param view
     */
    @Event(R.id.a_p_llreply)
    private void onReplyClick(View view) {
        if (fid == null || DialogUtil.promptLoginIfNeeded(this)) {
            return;
        }
        // The reply screen gets the thread and forum ids. Its RESULT_OK under
        // ApiConfig.otherRequestCode makes onActivityResult reload page 1 as a refresh.
        Intent intent = new Intent(this, ReplyPostActivity.class);
        intent.putExtra("tid", threadId);
        intent.putExtra("fid", fid);
        startActivityForResult(intent, ApiConfig.otherRequestCode);
    }

    /**
     * 设置只看楼主
     *
     * @param view
     */
    @Event(R.id.a_pp_llauthor)
    private void onOnlyAuthorClick(View view) {
        // Flipping onlyAuthor restyles the toggle and reloads from page 1 under flag 0, so the
        // list, the footer and the page count all start over with the new filter.
        if (fid != null) {
            onlyAuthor = !onlyAuthor;
            if (onlyAuthor) {
                tvFloor.setTextColor(getResources().getColor(R.color.color_common_title));
                floorLayout.setBackground(getResources().getDrawable(R.drawable.drawable_red_stroke2));
            } else {
                tvFloor.setTextColor(getResources().getColor(R.color.color_text_primary));
                floorLayout.setBackground(getResources().getDrawable(R.drawable.drawable_gray_stroke));
            }
            page = 1;
            parentLayout.showLoading();
            detailEntity.request(threadId, authorId, page, 0, onlyAuthor);
        }
    }

    /**
     * 点击分享
     *
     * @param view
     */
    @Event(R.id.a_pp_llshare)
    private void onMoreClick(View view) {
        // The sheet opened here holds the share targets, the author's profile and the report
        // entry.
        if (fid != null) {
            showMoreDialog();
        }
    }

    /**
     * 收藏或取消收藏
     *
     * @param collect true收藏 false取消收藏
     */
    public void toggleCollect(boolean collect) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        if (collect) {
            // Collecting sends the thread id under flag 9. Uncollecting sends favId as a string
            // under flag 10, so it relies on the positive id stored by the detail load or by an
            // earlier flag-9 result.
            new CollectEntity(this).requestCollect(threadId, 9);
        } else {
            new CollectEntity(this).requestUnCollect(favId + "", 10);
        }
    }

    /**
     * On ACTION_DOWN the keyboard is hidden when the focused view is an EditText and the touch
     * falls outside it, and then normal dispatch continues. Every other action goes to the window
     * first and then to onTouchEvent, the same order that Activity.dispatchTouchEvent uses.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isOutsideEditText(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return super.dispatchTouchEvent(ev);
        }
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * 判断点击位置是否在输入框之外
     */
    public boolean isOutsideEditText(View view, MotionEvent event) {
        if (view != null && (view instanceof EditText)) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + view.getHeight(), right = left + view.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the platform for doShare. Without a cached link it shows the loading dialog and
     * fetches one under flag 3, whose handler stores it and calls doShare; with a cached link it
     * shares at once.
     */
    public void shareToPlatform(SHARE_MEDIA platform) {
        selectedPlatform = platform;
        if (shareInfo == null) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.show();
            new ShareEntity(this).request(3, threadId, "2");
        } else {
            doShare();
        }
    }

    /**
     * Builds a web link from shareInfo's url, title and description, with the launcher icon as its
     * thumbnail, and sends it to selectedPlatform through shareListener. Both fields must be set
     * first, which shareToPlatform and the flag-3 handler do.
     */
    public void doShare() {
        UMImage image = new UMImage(this, R.mipmap.ic_launcher);
        UMWeb web = new UMWeb(shareInfo.ShareUrl);
        web.setThumb(image);
        web.setTitle(shareInfo.Title);
        web.setDescription(shareInfo.Mark);
        new ShareAction(this).setCallback(shareListener)
                .withMedia(web)
                .setPlatform(selectedPlatform)
                .share();
    }

    /**
     * 显示举报对话框
     */
    public void showReportDialog() {
        // The selection is cleared on every show, while the dialog and its list are built only on
        // the first call and reused after that.
        selectedReason = -1;
        if (reportDialog == null) {
            View view = View.inflate(this, R.layout.dialog_report, null);
            view.findViewById(R.id.dialog_r_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedReason != -1) {
                        submitReport();
                    } else {
                        Toast.makeText(PostDetailActivity.this, "请选择举报理由", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            view.findViewById(R.id.dialog_r_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportDialog.dismiss();
                }
            });
            ListView listView = view.findViewById(R.id.dialog_r_lv);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap stores the row index and redraws the list so that getView can
                    // highlight the chosen row and reset the others.
                    selectedReason = position;
                    reasonAdapter.notifyDataSetChanged();
                }
            });
            // The adapter reads the reasons field on every call, so the array produced by the
            // flag-4 handler is what it counts and draws.
            reasonAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return reasons.length;
                }

                @Override
                public Object getItem(int position) {
                    return position;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = View.inflate(PostDetailActivity.this, R.layout.dialog_item_report, null);
                    }
                    LinearLayout linearLayout = convertView.findViewById(R.id.dialog_item_r_ll);
                    TextView textView = convertView.findViewById(R.id.dialog_item_r_tv);
                    textView.setText(reasons[position]);
                    if (position == selectedReason) {
                        textView.setTextColor(getResources().getColor(R.color.color_common_title));
                        linearLayout.setBackgroundResource(R.drawable.drawable_red_stroke2);
                    } else {
                        textView.setTextColor(getResources().getColor(R.color.color_text_primary));
                        linearLayout.setBackgroundResource(R.drawable.drawable_gray_stroke);
                    }
                    return convertView;
                }
            };
            listView.setAdapter(reasonAdapter);
            // The dialog spans the whole screen width and slides in at the bottom, like the other
            // sheets in this activity.
            reportDialog = new RemindDialog.Builder(this)
                    .setContentView(view)
                    .create(DensityUtil.getScreenWidth(), R.style.AnimBottom, Gravity.BOTTOM);
        }
        reportDialog.show();
    }

    /**
     * 提交举报信息
     */
    public void submitReport() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        String reason = reasons[selectedReason];
        new ReportEntity(this).requestReport(fid, pid, reason, 5);
    }

    /**
     * Nothing happens for a null fid or when the login prompt is shown. Reasons are fetched once
     * under flag 4, whose handler opens the dialog; after that the cached array is used directly.
     */
    public void requestReportReasons() {
        if (fid == null || DialogUtil.promptLoginIfNeeded(this)) {
            return;
        }
        if (reasons.length == 0) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.show();
            new ReportEntity(this).request(fid, threadId, pid, 4);
        } else {
            showReportDialog();
        }
    }

    /**
     * 检测某个应用是否安装
     */
    private boolean isAppInstalled(Context context, String packageName) {
        // Only the NameNotFoundException distinguishes a missing package; any lookup that returns
        // makes the result true.
        final PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * 显示更多对话框
     */
    public void showMoreDialog() {
        // The sheet is built on the first call and reused, so its listeners and grid adapter are
        // wired only once.
        if (moreDialog == null) {
            View view = View.inflate(this, R.layout.dialog_detail_more, null);
            View authorItem = view.findViewById(R.id.dialog_d_m_llauthor);
            View reportItem = view.findViewById(R.id.dialog_d_m_llreport);
            ImageView reportIcon = view.findViewById(R.id.dialog_d_m_ivreport);
            ImageView authorIcon = view.findViewById(R.id.dialog_d_m_ivauthor);
            reportIcon.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
            authorIcon.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
            // The author entry opens the profile of authorId, which the flag-0 handler replaces
            // with the thread's author id; it also needs a login.
            authorItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DialogUtil.promptLoginIfNeeded(PostDetailActivity.this)) {
                        return;
                    }
                    Intent intent = new Intent(PostDetailActivity.this, UserInfoActivity.class);
                    intent.putExtra("uid", authorId);
                    startActivity(intent);
                }
            });
            // The sheet closes first so that the report dialog or the login prompt can show in its
            // place.
            reportItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreDialog.dismiss();
                    requestReportReasons();
                }
            });
            view.findViewById(R.id.dialog_d_m_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreDialog.dismiss();
                }
            });
            GridView gv = view.findViewById(R.id.dialog_d_m_gv);
            gv.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return shareIcons.length;
                }

                @Override
                public Object getItem(int position) {
                    return position;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = View.inflate(PostDetailActivity.this, R.layout.item_dialog_share, null);
                    }
                    ImageView iv = convertView.findViewById(R.id.item_d_s_iv);
                    iv.setBackgroundResource(shareIcons[position]);
                    iv.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
                    TextView tv = convertView.findViewById(R.id.item_d_s_tv);
                    tv.setText(shareNames[position]);
                    return convertView;
                }
            });
            // A tap checks that the app for that entry is installed before sharing; otherwise a
            // toast names the missing app from appNames.
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (isAppInstalled(PostDetailActivity.this, packageNames[position])) {
                        shareToPlatform(sharePlatforms[position]);
                    } else {
                        Toast.makeText(PostDetailActivity.this, "您的手机未安装" + appNames[position], Toast.LENGTH_SHORT).show();
                    }
                }
            });
            moreDialog = new RemindDialog.Builder(this)
                    .setContentView(view)
                    .create(DensityUtil.getScreenWidth(), R.style.AnimBottom, Gravity.BOTTOM);
        }
        moreDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The share SDK's hold on this activity is released when it is destroyed.
        UMShareAPI.get(this).release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // The share SDK receives every result first. Request code 100 (SetRateScoreActivity,
        // started by the opening post's reply button) appends the returned "content" as a comment
        // on postList[selectedIndex]. The reply screen's code reloads page 1 as a refresh (flag 1).
        if (requestCode == 100 && resultCode == RESULT_OK) {
            currentPost = postList.get(selectedIndex);
            PostDetailEntity.CommentInfo info = detailEntity.new CommentInfo();
            info.comment = data.getStringExtra("content");
            info.author = UserInfo.getInstance().UserName;
            if (currentPost.comments == null) {
                currentPost.comments = new ArrayList<>();
            }
            currentPost.comments.add(info);
            adapter.setPosts(postList);
            adapter.notifyItemChanged(adapter.positionOf(selectedIndex));
        } else if (requestCode == ApiConfig.otherRequestCode && resultCode == RESULT_OK) {
            detailEntity.request(threadId, authorId, 1, 1, onlyAuthor);
        }
    }

    @Override
    public void onRequestResult(Result result, int flag) {
        switch (flag) {
            case 0:
                // page is reset and the old list cleared before the response replaces it.
                page = 1;
                postList.clear();
                PostDetailEntity.Entity detail = (PostDetailEntity.Entity) result;
                thread = detail.data.thread;
                // Thread fields are read only when totalpage is present and non-empty. A totalpage
                // or fav that fails to parse is skipped and leaves the previous loadMoreThreshold
                // or favId; for example totalpage "5" sets a threshold of 5.
                if (thread != null && thread.totalpage != null && !thread.totalpage.equals("")) {
                    authorId = thread.authorid;
                    try {
                        parentLayout.loadMoreThreshold = Integer.valueOf(thread.totalpage);
                    } catch (Exception e) {
                    }
                    try {
                        favId = Integer.valueOf(thread.fav);
                    } catch (Exception e) {
                    }
                    // detailLoadCount counts only such loads, so the thread is marked in history
                    // under flag 15 on the first one and not again on token changes, retries or
                    // filter changes.
                    detailLoadCount++;
                    if (detailLoadCount == 1) {
                        //添加看过的帖子到历史记录
                        new HistoryEntity(this).requestMark(thread, 15);
                    }
                }
                // From here postList is the list object from the response (an empty one when it is
                // missing), not the one made in initList. An empty list goes to the error view with
                // code -4 instead of the list.
                postList = detail.data.postlist;
                if (postList == null) postList = new ArrayList<>();
                if (postList.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    onRequestError(error, 0);
                } else {
                    adapter.setPosts(postList);
                    adapter.setFooterState(0);
                    adapter.notifyDataSetChanged();
                    if (parentLayout.getRecyclerView() != null) {
                        parentLayout.getRecyclerView().scrollToPosition(0);
                    }
                    parentLayout.showList();
                }
                // The icon is refreshed even when the list came back empty, since favId may have
                // changed above.
                updateCollectIcon();
                break;
            case 1:
                // Flag 1 serves pull-to-refresh and the reload after a reply: the spinner stops
                // and page 1 replaces the list, while thread, favId and the page threshold are
                // left as they were.
                parentLayout.refreshComplete();
                postList.clear();
                detail = (PostDetailEntity.Entity) result;
                postList = detail.data.postlist;
                if (postList == null) postList = new ArrayList<>();
                if (postList.size() == 0) {
                    Error error = new Error();
                    error.code = -4;
                    error.msg = Error.emptyListText;
                    // On an empty page the error view is shown, and setPosts below still runs with
                    // the empty list, so getItemCount becomes 0.
                    onRequestError(error, 0);
                }
                adapter.setPosts(postList);
                adapter.notifyDataSetChanged();
                page = 1;
                Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                detail = (PostDetailEntity.Entity) result;
                // An empty next page sets the footer to state 2 and leaves page unchanged, so the
                // next load-more asks for the same page number. The footer sits at postList.size()
                // + 2 because getItemCount adds the header, the title row and the footer.
                if (detail.data.postlist == null || detail.data.postlist.size() == 0) {
                    adapter.setFooterState(2);
                    adapter.notifyItemChanged(postList.size() + 2);
                    break;
                }
                // Example: with 20 posts loaded and page 1, a page 2 of 20 posts makes 40 posts,
                // page becomes 2 and the footer row sits at position 42.
                postList.addAll(detail.data.postlist);
                adapter.setPosts(postList);
                adapter.notifyDataSetChanged();
                page++;
                adapter.setFooterState(0);
                adapter.notifyItemChanged(postList.size() + 2);
                break;
            case 3:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // The share link is cached in shareInfo before doShare reads it, so later shares
                // skip the request.
                ShareEntity.Entity shareEntity = (ShareEntity.Entity) result;
                shareInfo = shareEntity.data;
                doShare();
                break;
            case 4:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ReportEntity.Entity reportEntity = (ReportEntity.Entity) result;
                // A missing list gives a toast. The comma string is split, and a string made only
                // of commas, such as ",,", splits into an empty array and gets the same toast;
                // "a,b,c" would give three rows.
                if (reportEntity.data != null && reportEntity.data.reasonlist != null && !reportEntity.data.reasonlist.reason.equals("")) {
                    reasons = reportEntity.data.reasonlist.reason.split(",");
                    if (reasons.length > 0) {
                        showReportDialog();
                    } else {
                        Toast.makeText(this, "暂未获取到举报理由数据", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "暂未获取到举报理由数据", Toast.LENGTH_SHORT).show();
                }
                break;
            case 5:
                // The selection is cleared so the reused dialog reopens with nothing picked, and
                // the server's message is shown.
                selectedReason = -1;
                reasonAdapter.notifyDataSetChanged();
                reportDialog.dismiss();
                Toast.makeText(this, result.ResultMessage, Toast.LENGTH_SHORT).show();
                break;
            case 6:
                if (commentDialog != null) {
                    commentDialog.dismiss();
                }
                // The new comment is added locally rather than by reloading. It is stamped with
                // the device time in yyyy-MM-dd HH:mm form and appended to postItems[commentIndex]
                // (currentPost is pointed there again, since every bind overwrites it).
                PostDetailEntity.CommentInfo commentInfo = detailEntity.new CommentInfo();
                commentInfo.comment = commentText;
                commentInfo.author = UserInfo.getInstance().UserName;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                commentInfo.dateline = format.format(System.currentTimeMillis());
                currentPost = postItems.get(commentIndex);
                if (currentPost.comments == null) {
                    currentPost.comments = new ArrayList<>();
                }
                currentPost.comments.add(commentInfo);
                adapter.setPosts(postList);
                adapter.notifyItemChanged(adapter.positionOf(commentIndex));
                Toast.makeText(this, "点评成功", Toast.LENGTH_SHORT).show();
                break;
            case 7:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Example: a range of -5 to 0 with 3 ratings left is raised to 1 to 1 before the
                // dialog opens, while 0 ratings left stops with a toast and no dialog.
                RateEntity.RangEntity entity = (RateEntity.RangEntity) result;
                if (entity != null) {
                    try {
                        if (entity.data != null) {
                            maxScore = Integer.valueOf(entity.data.raterangemax);
                            remainScoreTimes = Integer.valueOf(entity.data.maxratetoday);
                            minScore = Integer.valueOf(entity.data.raterangemin);
                        }
                    } catch (Exception e) {
                    }
                }
                if (remainScoreTimes <= 0) {
                    Toast.makeText(this, "今日评分次数已用完", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (minScore <= 0) {
                    minScore = 1;
                }
                if (maxScore <= 0) {
                    maxScore = 1;
                }
                adapter.showScoreDialog();
                break;
            case 8:
                // scoreState returns to 1 here on success and in onRequestError on failure, which
                // re-enables the score button disabled during the request.
                scoreState = 1;
                adapter.notifyDataSetChanged();
                if (scoreDialog != null) {
                    scoreDialog.dismiss();
                }
                // This uses the selectedIndex set by requestScoreRange. The rating is added
                // locally with an empty reason and the score just entered, and its row (position 1
                // for the opening post, selectedIndex + 2 for a reply) is redrawn.
                PostDetailEntity.Info info = postItems.get(selectedIndex);
                if (info.ratelog == null) {
                    info.ratelog = new ArrayList<>();
                }
                PostDetailEntity.RateInfo rateInfo = detailEntity.new RateInfo();
                UserInfo userInfo = UserInfo.getInstance();
                rateInfo.authorid = String.valueOf(userInfo.UserID);
                rateInfo.avatar = userInfo.avatar;
                rateInfo.reason = "";
                rateInfo.score = inputScore + "";
                rateInfo.username = userInfo.UserName;
                info.ratelog.add(rateInfo);
                postItems.set(selectedIndex, info);
                adapter.notifyItemChanged(adapter.positionOf(selectedIndex));
                Toast.makeText(this, "评分成功", Toast.LENGTH_SHORT).show();
                break;
            case 9:
                // The new positive favid is stored for a later uncollect; if it cannot be parsed,
                // favId and the icon stay as they were but the success toast still shows.
                CollectEntity.CEntity cEntity = (CollectEntity.CEntity) result;
                try {
                    favId = Integer.valueOf(cEntity.data.favid);
                    updateCollectIcon();
                } catch (Exception e) {
                }
                Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
                break;
            case 10:
                // Uncollecting resets the state to not collected without reading the response.
                favId = 0;
                updateCollectIcon();
                Toast.makeText(this, "已取消", Toast.LENGTH_SHORT).show();
        }
        parentLayout.loadedPages = page;
    }

    @Override
    public void onRequestError(Error error, int flag) {
        Log.v("111", "flag--" + flag);
        if (flag == 0) {
            parentLayout.showError();
            parentLayout.setError(error);
            // The retry listener is set again on each flag-0 error and reads page when clicked.
            parentLayout.setOnErrorClickListener(new CustomParentLayout.ErrorClickListener() {
                @Override
                public void onErrorClick() {
                    parentLayout.showLoading();
                    detailEntity.request(threadId, authorId, page, 0, onlyAuthor);
                }
            });
            if (error.code == -1) {
                DialogUtil.showReloginDialog(this);
            }
        } else if (flag == 1) {
            parentLayout.refreshComplete();
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (flag == 2) {
            // page is left unchanged, so the next load-more asks for the same page again.
            adapter.setFooterState(4);
            adapter.notifyItemChanged(postList.size() + 2);
        } else if (flag == 3) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (flag == 4) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (flag == 5) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (flag == 6) {
            if (commentDialog != null) {
                commentDialog.dismiss();
            }
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (flag == 7) {
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (flag == 8) {
            // Restoring scoreState re-enables the score button, and the full redraw repaints the
            // opening post with it.
            scoreState = 1;
            adapter.notifyDataSetChanged();
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (flag == 9) {
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        } else if (flag == 10) {
            Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestFinished(int flag) {
        super.onRequestFinished(flag);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (flag == 6 || flag == 8 || flag == 5) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * 帖子详情布局适配器
     */
    class PostAdapter extends LoadMoreAdapter {
        /**
         * These are the view types of the extra rows that createOtherViewHolder builds; TYPE_ITEM
         * and TYPE_FOOTER come from LoadMoreAdapter.
         */
        public static final int TYPE_MASTER = 2;
        public static final int TYPE_HEADER = 3;
        public static final int TYPE_TITLE = 4;

        int clickedPosition = -1;

        /**
         * The constructor and setPosts only point the activity's postItems at the given list;
         * callers must notify the adapter afterwards for the change to show.
         */
        public PostAdapter(ArrayList<PostDetailEntity.Info> posts) {
            postItems = posts;
        }

        public void setPosts(ArrayList<PostDetailEntity.Info> posts) {
            postItems = posts;
        }

        /**
         * Views of one reply row, found in item_postdetailnormal.
         */
        class PostHolder extends RecyclerView.ViewHolder {
            TextView authorName;
            TextView floorText;
            HtmlTextView contentView;
            TextView timeText;
            ImageView coverView;
            LinearLayout rateLayout;
            LinearLayout commentLayout;
            TextView commentCountText;
            TextView scoreText;
            LinearLayout headerLayout;
            LinearLayout bottomLayout;
            LinearLayout footerLayout;

            public PostHolder(View itemView) {
                super(itemView);
                authorName = itemView.findViewById(R.id.item_p_name);
                floorText = itemView.findViewById(R.id.item_p_floor);
                contentView = itemView.findViewById(R.id.item_p_content);
                timeText = itemView.findViewById(R.id.item_p_time);
                coverView = itemView.findViewById(R.id.item_p_cover);
                rateLayout = itemView.findViewById(R.id.item_p_ratell);
                commentLayout = itemView.findViewById(R.id.item_p_commentll);
                commentCountText = itemView.findViewById(R.id.item_p_tvcomment);
                scoreText = itemView.findViewById(R.id.item_p_tvscore);
                bottomLayout = itemView.findViewById(R.id.item_p_bottomll);
            }
        }

        /**
         * Views of the opening post's row, including its comment, score and reply buttons and the
         * author's level label.
         */
        class MasterHolder extends RecyclerView.ViewHolder {
            TextView authorName;
            TextView floorText;
            HtmlTextView contentView;
            ImageView coverView;
            LinearLayout rateLayout;
            LinearLayout commentLayout;
            LinearLayout commentButton;
            LinearLayout scoreButton;
            LinearLayout replyButton;
            TextView levelText;

            public MasterHolder(View itemView) {
                super(itemView);
                authorName = itemView.findViewById(R.id.item_p_name);
                floorText = itemView.findViewById(R.id.item_p_floorM);
                contentView = itemView.findViewById(R.id.item_p_content);
                coverView = itemView.findViewById(R.id.item_p_cover);
                rateLayout = itemView.findViewById(R.id.item_p_ratell);
                commentLayout = itemView.findViewById(R.id.item_p_commentll);
                commentButton = itemView.findViewById(R.id.item_p_llcomment);
                scoreButton = itemView.findViewById(R.id.item_p_llscore);
                replyButton = itemView.findViewById(R.id.item_p_llreply);
                levelText = itemView.findViewById(R.id.item_p_level);
            }
        }

        /**
         * Views of the header row: forum name, subject, view count and reply count.
         */
        class HeaderHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            TextView viewsText;
            TextView repliesText;
            TextView platText;
            public HeaderHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.item_p_title);
                viewsText = itemView.findViewById(R.id.item_p_lookup);
                repliesText = itemView.findViewById(R.id.item_p_comment);
                platText = itemView.findViewById(R.id.item_p_plat);
            }
        }

        class TitleHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            public TitleHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.item_title_tv);
            }
        }

        /**
         * Draws nothing while thread is null, and fid is only refreshed when the header is bound.
         */
        public void bindHeader(RecyclerView.ViewHolder holder) {
            if (thread != null) {
                // fid is refreshed from the thread on every header bind. The subject is unescaped
                // in place for &lt; and &gt; only, and the result is stored back on the thread.
                fid = thread.fid;
                thread.subject = thread.subject.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
                ((HeaderHolder) holder).platText.setText(thread.forumname);
                ((HeaderHolder) holder).titleText.setText(thread.subject);
                ((HeaderHolder) holder).viewsText.setText(thread.views + " 浏览");
                ((HeaderHolder) holder).repliesText.setText(thread.replies + " 评论");
            }
        }

        /**
         * Binds postItems[position], which is index 0 for the row at position 1, and sets pid, the
         * post that reports are filed against. Attachments are appended to the message as img tags
         * and the whole HTML is rendered with an image getter tied to that view.
         */
        public void bindMaster(final RecyclerView.ViewHolder holder, final int position) {
            currentPost = postItems.get(position);
            pid = currentPost.pid;
            ((MasterHolder) holder).authorName.setText(currentPost.author);
            if (currentPost.message == null) {
                currentPost.message = "";
            }
            String attachs = "";
            if (currentPost.attachs != null && currentPost.attachs.size() > 0) {
                for (String s : currentPost.attachs) {
                    // Example: two attachment urls become two img tags, each followed by a
                    // carriage return, after the message text.
                    attachs = attachs + "<img src=\"" + s + "\" />\r";
                }
            }
            Log.v("111", "attachs>>>" + attachs);
            ((MasterHolder) holder).contentView.setHtmlWithImages((currentPost.message + attachs), new HtmlImageGetter(((MasterHolder) holder).contentView));
            ((MasterHolder) holder).levelText.setText(currentPost.grouptitle);

            // The reply button comments through SetRateScoreActivity; its text comes back under
            // request code 100 and is added to postList[selectedIndex].
            ((MasterHolder) holder).replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = position;
                    Intent intent = new Intent(PostDetailActivity.this, SetRateScoreActivity.class);
                    intent.putExtra("tid", threadId);
                    intent.putExtra("pid", postItems.get(position).pid);
                    startActivityForResult(intent, 100);
                }
            });

            ((MasterHolder) holder).commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCommentDialog(position);
                }
            });

            // Any scoreState other than 1 greys out and disables the button, so a second rating
            // cannot start before the first one is answered.
            if (scoreState != 1) {
                ((MasterHolder) holder).scoreButton.setEnabled(false);
                ((MasterHolder) holder).scoreButton.setBackgroundColor(Color.rgb(215, 215, 215));
            } else {
                ((MasterHolder) holder).scoreButton.setEnabled(true);
                ((MasterHolder) holder).scoreButton.setBackgroundColor(Color.rgb(254, 254, 254));
            }

            ((MasterHolder) holder).scoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The range request stores this position in selectedIndex, which the score
                    // dialog and the flag-8 handler then use.
                    requestScoreRange(position);
                }
            });

            ImageLoader.loadImage(PostDetailActivity.this, 1, currentPost.avatar, ((MasterHolder) holder).coverView);

            ((MasterHolder) holder).coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PostDetailActivity.this, UserInfoActivity.class);
                    intent.putExtra("uid", postItems.get(position).authorid);
                    startActivity(intent);
                }
            });

            // The ratings row is hidden when there are none. Otherwise at most four avatars are
            // drawn, for indices 0 to 3, followed by a text with the total count; for example 6
            // ratings draw 4 avatars and the count 6.
            if (currentPost.ratelog == null || currentPost.ratelog.size() <= 0) {
                ((MasterHolder) holder).rateLayout.setVisibility(View.GONE);
            } else {
                ((MasterHolder) holder).rateLayout.removeAllViews();
                ((MasterHolder) holder).rateLayout.setVisibility(View.VISIBLE);
                if (((MasterHolder) holder).rateLayout.getChildCount() == 0) {
                    for (int i = 0; i < currentPost.ratelog.size(); i++) {
                        if (i > 3) {
                            continue;
                        }
                        ImageView imageView = new ImageView(PostDetailActivity.this);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dip2px(25), DensityUtil.dip2px(25));
                        // Only avatars after the first get a left margin, so the row starts flush.
                        if (i > 0) {
                            params.leftMargin = DensityUtil.dip2px(10);
                        }
                        imageView.setLayoutParams(params);
                        ImageLoader.loadImage(PostDetailActivity.this, 0, currentPost.ratelog.get(i).avatar, imageView);
                        ((MasterHolder) holder).rateLayout.addView(imageView);
                    }
                    TextView textView = new TextView(PostDetailActivity.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = DensityUtil.dip2px(10);
                    textView.setLayoutParams(params);
                    textView.setText("共" + currentPost.ratelog.size() + "人评分");
                    textView.setTextColor(getResources().getColor(R.color.color_text_second));
                    textView.setTextSize(14);
                    ((MasterHolder) holder).rateLayout.addView(textView);
                }
                ((MasterHolder) holder).rateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PostDetailActivity.this, RateListActivity.class);
                        intent.putExtra("tid", postItems.get(position).tid);
                        intent.putExtra("rid", postItems.get(position).pid);
                        intent.putExtra("position", position + 1);
                        startActivity(intent);
                    }
                });
            }

            // Comments are redrawn from scratch on each bind. The first three get full rows, and a
            // fourth comment adds one more row that opens CommentListActivity; later comments add
            // nothing, so 5 comments give 3 rows and the more row.
            if (currentPost.comments == null || currentPost.comments.size() <= 0) {
                ((MasterHolder) holder).commentLayout.setVisibility(View.GONE);
            } else {
                ((MasterHolder) holder).commentLayout.removeAllViews();
                ((MasterHolder) holder).commentLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < currentPost.comments.size(); i++) {
                    if (i < 3) {
                        PostDetailEntity.CommentInfo info = currentPost.comments.get(i);
                        View item = View.inflate(PostDetailActivity.this, R.layout.item_detail_comment, null);
                        ImageView iconIv = item.findViewById(R.id.item_d_c_cover);
                        TextView nameTv = item.findViewById(R.id.item_d_c_name);
                        TextView timeTv = item.findViewById(R.id.item_d_c_time);
                        HtmlTextView contentTv = item.findViewById(R.id.item_d_c_content);
                        contentTv.setHtml(info.comment);
                        nameTv.setText(info.author);
                        timeTv.setText("发表于 " + info.dateline);
                        ImageLoader.loadImage(PostDetailActivity.this, 0, info.avatar, iconIv);
                        ((MasterHolder) holder).commentLayout.addView(item);
                        View line = item.findViewById(R.id.item_d_c_line);
                        // The divider is hidden only under the list's last comment; dividers that
                        // remain are drawn on a software layer.
                        if (i == currentPost.comments.size() - 1) {
                            line.setVisibility(View.GONE);
                        } else {
                            line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }
                    } else if (i == 3) {
                        int padding = DensityUtil.dip2px(10);
                        FrameLayout frameLayout = new FrameLayout(PostDetailActivity.this);
                        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        frameLayout.setPadding(padding, padding, padding, padding);
                        TextView textView = new TextView(PostDetailActivity.this);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        textView.setLayoutParams(params);
                        textView.setText("查看更多点评");
                        textView.setTextColor(getResources().getColor(R.color.color_text_second));
                        textView.setTextSize(15);
                        frameLayout.addView(textView);
                        ((MasterHolder) holder).commentLayout.addView(frameLayout);
                        frameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(PostDetailActivity.this, CommentListActivity.class);
                                intent.putExtra("tid", postItems.get(position).tid);
                                intent.putExtra("rid", postItems.get(position).pid);
                                intent.putExtra("position", position + 1);
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Binds reply postItems[position]. It renders the message without attachments, does not
         * check scoreState and leaves pid alone, and its floor label is the list index itself, so
         * index 1 is labelled 1.
         */
        public void bindPost(RecyclerView.ViewHolder holder, final int position) {
            currentPost = postItems.get(position);
            ((PostHolder) holder).authorName.setText(currentPost.author);
            ((PostHolder) holder).floorText.setText(position + "楼");
            if (currentPost.message == null) {
                currentPost.message = "";
            }
            ((PostHolder) holder).contentView.setHtmlWithImages(currentPost.message, new HtmlImageGetter(((PostHolder) holder).contentView));
            ((PostHolder) holder).timeText.setText(currentPost.dateline);

            ((PostHolder) holder).commentCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the comment count opens the comment dialog for this list index, and
                    // tapping the score text starts a rating of it.
                    showCommentDialog(position);
                }
            });

            ((PostHolder) holder).scoreText.setOnClickListener(new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @Override
                public void onClick(View v) {
                    requestScoreRange(position);
                }
            });

            ImageLoader.loadImage(PostDetailActivity.this, 0, currentPost.avatar, ((PostHolder) holder).coverView);

            ((PostHolder) holder).coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PostDetailActivity.this, UserInfoActivity.class);
                    intent.putExtra("uid", postItems.get(position).authorid);
                    startActivity(intent);
                }
            });

            // Ratings and comments below follow the same limits as bindMaster: four avatars plus a
            // count, three comments plus a single more row.
            if (currentPost.ratelog == null || currentPost.ratelog.size() <= 0) {
                ((PostHolder) holder).rateLayout.setVisibility(View.GONE);
            } else {
                ((PostHolder) holder).rateLayout.removeAllViews();
                ((PostHolder) holder).rateLayout.setVisibility(View.VISIBLE);

                if (((PostHolder) holder).rateLayout.getChildCount() == 0) {
                    for (int i = 0; i < currentPost.ratelog.size(); i++) {
                        if (i > 3) {
                            continue;
                        }
                        ImageView imageView = new ImageView(PostDetailActivity.this);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dip2px(25), DensityUtil.dip2px(25));
                        if (i > 0) {
                            params.leftMargin = DensityUtil.dip2px(10);
                        }
                        imageView.setLayoutParams(params);
                        ImageLoader.loadImage(PostDetailActivity.this, 0, currentPost.ratelog.get(i).avatar, imageView);
                        ((PostHolder) holder).rateLayout.addView(imageView);
                    }
                    TextView textView = new TextView(PostDetailActivity.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = DensityUtil.dip2px(10);
                    textView.setLayoutParams(params);
                    textView.setText("共" + currentPost.ratelog.size() + "人评分");
                    textView.setTextColor(getResources().getColor(R.color.color_text_second));
                    textView.setTextSize(14);
                    ((PostHolder) holder).rateLayout.addView(textView);
                }
                ((PostHolder) holder).rateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PostDetailActivity.this, RateListActivity.class);
                        intent.putExtra("tid", postItems.get(position).tid);
                        intent.putExtra("rid", postItems.get(position).pid);
                        intent.putExtra("position", position + 1);
                        startActivity(intent);
                    }
                });
            }

            if (currentPost.comments == null || currentPost.comments.size() <= 0) {
                ((PostHolder) holder).commentLayout.setVisibility(View.GONE);
            } else {
                ((PostHolder) holder).commentLayout.removeAllViews();
                ((PostHolder) holder).commentLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < currentPost.comments.size(); i++) {
                    if (i < 3) {
                        PostDetailEntity.CommentInfo info = currentPost.comments.get(i);
                        View item = View.inflate(PostDetailActivity.this, R.layout.item_detail_comment, null);
                        ((PostHolder) holder).commentLayout.addView(item);
                        ImageView iconIv = item.findViewById(R.id.item_d_c_cover);
                        TextView nameTv = item.findViewById(R.id.item_d_c_name);
                        TextView timeTv = item.findViewById(R.id.item_d_c_time);
                        HtmlTextView contentTv = item.findViewById(R.id.item_d_c_content);
                        contentTv.setHtml(info.comment);
                        nameTv.setText(info.author);
                        timeTv.setText("发表于 " + info.dateline);
                        ImageLoader.loadImage(PostDetailActivity.this, 0, info.avatar, iconIv);
                        View line = item.findViewById(R.id.item_d_c_line);
                        if (i == currentPost.comments.size() - 1) {
                            line.setVisibility(View.GONE);
                        } else {
                            line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }
                    } else if (i == 3) {
                        int padding = DensityUtil.dip2px(10);
                        FrameLayout frameLayout = new FrameLayout(PostDetailActivity.this);
                        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        frameLayout.setPadding(padding, padding, padding, padding);
                        TextView textView = new TextView(PostDetailActivity.this);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        textView.setLayoutParams(params);
                        textView.setText("查看更多点评");
                        textView.setTextColor(getResources().getColor(R.color.color_text_second));
                        textView.setTextSize(14);
                        frameLayout.addView(textView);
                        ((PostHolder) holder).commentLayout.addView(frameLayout);
                        frameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(PostDetailActivity.this, CommentListActivity.class);
                                intent.putExtra("tid", postItems.get(position).tid);
                                intent.putExtra("rid", postItems.get(position).pid);
                                intent.putExtra("position", position + 1);
                                startActivity(intent);
                            }
                        });
                    }
                }
            }

        }

        /**
         * The title row shows the thread's reply count once the thread has loaded.
         */
        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // PostHolder, made for ordinary replies, is bound by bindPost. MasterHolder, made
            // only for position 1, is bound by bindMaster. Both receive the list index: the adapter
            // position minus the header, and for replies minus the title row too.
            if (holder instanceof PostHolder) {
                bindPost(holder, position - 2);
            } else if (holder instanceof MasterHolder) {
                bindMaster(holder, position - 1);
            } else if (holder instanceof HeaderHolder) {
                bindHeader(holder);
            } else if (holder instanceof TitleHolder) {
                if (thread != null) {
                    ((TitleHolder) holder).titleView.setText(thread.replies + "回帖");
                }
            }
        }

        /**
         * The row is inflated with a null parent, which drops the root's layout params, so full
         * width and wrapped height are set by hand; the other row types do the same.
         */
        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_postdetailnormal, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new PostHolder(view);
        }

        /**
         * Any other view type, such as the footer, is left to LoadMoreAdapter.
         */
        @Override
        public RecyclerView.ViewHolder createOtherViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_postdetailheader, null);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new HeaderHolder(view);
            } else if (viewType == TYPE_MASTER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_postdetailmaster, null);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new MasterHolder(view);
            } else if (viewType == TYPE_TITLE) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_postdetail_title, null);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new TitleHolder(view);
            }
            return super.createOtherViewHolder(parent, viewType);
        }

        @Override
        public int getExtraCount() {
            return postItems.size() + 2;
        }

        @Override
        public int getItemCount() {
            // An empty list shows nothing, not even the header or footer. Otherwise the header,
            // the posts, the title row and the footer give size + 3.
            if (postItems.size() > 0) {
                return postItems.size() + 3;
            }
            return 0;
        }

        @Override
        public void loadMore() {
            footerState = 1;
            notifyItemChanged(postItems.size() + 2);
            detailEntity.request(threadId, authorId, page + 1, 2, onlyAuthor);
        }

        /**
         * The adapter position of postItems[index]. Position 0 is the header and position 2 the
         * title row, so the opening post is at position 1 and list index 2 at position 4.
         */
        int positionOf(int index) {
            return index == 0 ? 1 : index + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // 最后一项为加载更多底部，其余依次为头部、楼主、回帖标题和普通回帖
            if (position + 1 == getItemCount()) {
                // With a single post (item count 4) position 2 is still the title row and position
                // 3 the footer.
                return TYPE_FOOTER;
            }
            if (position == 0) {
                return TYPE_HEADER;
            } else if (position == 1) {
                return TYPE_MASTER;
            } else if (position == 2) {
                return TYPE_TITLE;
            }
            return TYPE_ITEM;
        }

        public void submitComment(EditText et, int index) {
            // Only an exactly empty string is rejected, and whitespace is sent as typed.
            // commentIndex is kept for the flag-6 result, which appends the comment to that
            // post.
            commentText = et.getText().toString();
            if (commentText.equals("")) {
                Toast.makeText(PostDetailActivity.this, "请输入回贴内容", Toast.LENGTH_SHORT).show();
                return;
            }
            commentIndex = index;
            currentPost = postItems.get(index);
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(PostDetailActivity.this);
            }
            loadingDialog.show();
            // The post's pid and the text go out under flag 6; the loading dialog shown above is
            // closed again in onRequestFinished.
            new CommonResultEntity(PostDetailActivity.this).requestComment(threadId, currentPost.pid, commentText, 6);
        }

        /**
         * Builds a new dialog on each call showing the ratings left today and the allowed range;
         * scoreDialog always points at the latest one so the flag-8 handler can close it.
         */
        public void showScoreDialog() {
            View view = View.inflate(PostDetailActivity.this, R.layout.dialog_score, null);
            TextView remainText = view.findViewById(R.id.dialog_s_remain);
            remainText.setText("今日剩余评分次数" + remainScoreTimes + "次  评分区间 " + minScore + "-" + maxScore);
            final EditText et = view.findViewById(R.id.dialog_s_et);
            view.findViewById(R.id.dialog_s_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example with a range of 1 to 5: "3" sets inputScore to 3, disables the score
                    // button and submits; "7" is refused with a toast; "abc" throws
                    // NumberFormatException, which is caught with a generic toast; text that is
                    // empty after trimming asks for a score.
                    String s = et.getText().toString().trim();
                    if (s == null || s.equals("")) {
                        Toast.makeText(PostDetailActivity.this, "请输入你要加的分数", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        inputScore = Integer.valueOf(s);
                        if (inputScore < minScore || inputScore > maxScore) {
                            Toast.makeText(PostDetailActivity.this, "你要加的分数不符合", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        scoreState = 2;
                        adapter.notifyDataSetChanged();
                        submitScore();
                    } catch (Exception e) {
                        Toast.makeText(PostDetailActivity.this, "分数不符合", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            view.findViewById(R.id.dialog_s_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scoreDialog.dismiss();
                }
            });
            scoreDialog = new RemindDialog.Builder(PostDetailActivity.this)
                    .setContentView(view)
                    .create(DensityUtil.getScreenWidth(), R.style.AnimBottom, Gravity.BOTTOM);
            scoreDialog.show();
            // Focus and the soft keyboard are requested 300 ms after the dialog is shown, from the
            // Timer's own thread, and the timer cancels itself after that one run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    et.setFocusable(true);
                    et.setFocusableInTouchMode(true);
                    et.requestFocus();
                    InputMethodManager manager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.showSoftInput(et, 0);
                    timer.cancel();
                }
            }, 300);
        }

        public void requestScoreRange(int position) {
            if (DialogUtil.promptLoginIfNeeded(PostDetailActivity.this)) {
                return;
            }
            // The selectedIndex set here is what submitScore and the flag-8 handler read, so it
            // must be set before the range request. The reply button sets it for request code 100.
            selectedIndex = position;
            currentPost = postItems.get(position);
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(PostDetailActivity.this);
            }
            loadingDialog.show();
            // The allowed range for this post's pid is requested under flag 7, whose handler opens
            // the score dialog or reports that no ratings are left.
            new RateEntity(PostDetailActivity.this).requestRang(threadId, currentPost.pid, 7);
        }

        /**
         * Reads the target post from selectedIndex again and sends inputScore for its pid under
         * flag 8. A single RateEntity is created the first time and reused for later ratings.
         */
        public void submitScore() {
            currentPost = postItems.get(selectedIndex);
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(PostDetailActivity.this);
            }
            loadingDialog.show();
            if (rateEntity == null) {
                rateEntity = new RateEntity(PostDetailActivity.this);
            }
            rateEntity.requestRate(threadId, currentPost.pid, inputScore, 8);
        }

        /**
         * Requires a login. The title names the opening post for index 0 and floor index + 1
         * otherwise; a new dialog is built on each call, and commentDialog keeps the latest so the
         * flag-6 result or error can close it. Focus and keyboard follow the same 300 ms timer as
         * the score dialog.
         */
        public void showCommentDialog(final int index) {
            if (DialogUtil.promptLoginIfNeeded(PostDetailActivity.this)) {
                return;
            }
            View view = View.inflate(PostDetailActivity.this, R.layout.dialog_comment, null);
            TextView titleText = view.findViewById(R.id.dialog_c_title);
            if (index == 0) {
                titleText.setText("点评 楼主");
            } else {
                titleText.setText("点评 " + (index + 1) + "楼");
            }
            final EditText et = view.findViewById(R.id.dialog_c_et);
            view.findViewById(R.id.dialog_c_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitComment(et, index);
                }
            });
            view.findViewById(R.id.dialog_c_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentDialog.dismiss();
                }
            });
            commentDialog = new RemindDialog.Builder(PostDetailActivity.this)
                    .setContentView(view)
                    .create(DensityUtil.getScreenWidth(), R.style.AnimBottom, Gravity.BOTTOM);
            commentDialog.show();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    et.setFocusable(true);
                    et.setFocusableInTouchMode(true);
                    et.requestFocus();
                    InputMethodManager manager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.showSoftInput(et, 0);
                    timer.cancel();
                }
            }, 300);
        }
    }
}
