package com.rallevel.zuanke8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.NoReadEntity;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.util.ApiConfig;
import com.rallevel.zuanke8.view.CustomParentLayout;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Profiles, conversations, follows and fans, favourites, history and replies against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
    ForumServer s;

    @Before
    public void setUp() {
        s = TestEnv.server(); // afresh from the seed
        TestEnv.login("小明", "123456");
    }

    @After
    public void tearDown() {
        TestEnv.logout();
        App.noReadInfo = null;
    }

    @Test
    public void profileShowsHeaderAndThreadsPagesFollowsAndOpensThePagesItLeadsTo() {
        int x = addUsers(1).get(0);
        addThreads(x, 11); // two pages
        UserInfoActivity a = open(UserInfoActivity.class, "uid", "" + x);
        RecyclerView rv = list(a, R.id.a_u_cparent);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 12); // header, 10 threads, footer
        View head = row(rv, 0);
        assertEquals("u" + x, text(head, R.id.item_u_h_name));
        assertEquals("新手上路", text(head, R.id.item_u_h_level));
        assertTrue(text(head, R.id.item_u_h_time), text(head, R.id.item_u_h_time).matches("\\d+年\\d+(天|个月)赚龄"));
        assertEquals("加关注", text(a, R.id.a_u_btnconcern));
        loadMore(rv);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 13);

        click(a.findViewById(R.id.a_u_btnconcern));
        TestEnv.waitFor(() -> text(a, R.id.a_u_btnconcern).equals("取消关注"));
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(follow(2, x));
        click(a.findViewById(R.id.a_u_btnconcern));
        TestEnv.waitFor(() -> text(a, R.id.a_u_btnconcern).equals("加关注"));
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
        assertNull(follow(2, x));

        click(a.findViewById(R.id.a_u_btnmsg));
        Intent msg = next(a, UserMessageActivity.class);
        assertEquals("" + x, msg.getStringExtra("uid"));
        assertEquals("u" + x, msg.getStringExtra("name"));
        click(a.findViewById(R.id.a_u_more));
        next(a, UserMoreActivity.class);
        View thread = row(rv, 1);
        thread.findViewById(R.id.item_t_parent).performClick();
        Intent detail = next(a, PostDetailActivity.class);
        assertEquals(text(thread, R.id.item_t_title), detail.getStringExtra("title"));
        assertEquals("" + x, detail.getStringExtra("uid"));
        click(a.findViewById(R.id.a_u_back));
        assertTrue(a.isFinishing());
    }

    @Test
    public void conversationShowsHistorySendsToTheServerAndRefusesAnEmptyMessage() {
        UserMessageActivity a = open(UserMessageActivity.class, "uid", "1", "name", "admin");
        RecyclerView rv = a.findViewById(R.id.a_u_rview);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("admin", text(a, R.id.a_u_title));
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.item_u_leftll).getVisibility());
        assertEquals("你好，欢迎来到论坛", text(row(rv, 0), R.id.item_u_lefttv));
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.item_u_rightfl).getVisibility());
        assertEquals("谢谢管理员", text(row(rv, 1), R.id.item_u_righttv));

        ((EditText) a.findViewById(R.id.a_u_etmsg)).setText("  周末见 100% & ok+1  ");
        click(a.findViewById(R.id.a_u_btnsend));
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 3);
        List<JsonObject> pms = s.store.table("pms");
        assertEquals("周末见 100% & ok+1", pms.get(pms.size() - 1).get("message").getAsString());
        assertEquals(2, pms.get(pms.size() - 1).get("fromuid").getAsInt());
        assertEquals(View.VISIBLE, row(rv, 2).findViewById(R.id.item_u_rightfl).getVisibility());
        assertEquals("", text(a, R.id.a_u_etmsg));

        ((EditText) a.findViewById(R.id.a_u_etmsg)).setText("   ");
        click(a.findViewById(R.id.a_u_btnsend));
        TestEnv.idle();
        assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
        assertEquals(4, s.store.table("pms").size());
    }

    @Test
    public void conversationListMarksReadShowsNewBadgesAndPagesOn() {
        for (int uid : addUsers(9))
            pm(uid, 2, 0);
        App.noReadInfo = unread(); // as MainActivity keeps it
        PrivateLetterActivity a = open(PrivateLetterActivity.class);
        CustomParentLayout p = a.findViewById(R.id.a_p_cparent);
        RecyclerView rv = p.getRecyclerView();
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 11);
        // Opening the list marks every conversation read, on the server and in the count.
        TestEnv.waitFor(() -> s.store.unread(2).get("Msg").getAsInt() == 0);
        assertEquals(0, App.noReadInfo.Msg);
        loadMore(rv);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 12);

        // Two messages arrive while the list is open; the count follows (MainActivity); refresh.
        pm(4, 2, 1);
        pm(1, 2, 1);
        App.noReadInfo = unread();
        pull(p);
        TestEnv.waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()) && rv.getAdapter().getItemCount() == 11);
        View admin = row(rv, 0);
        assertEquals("admin", text(admin, R.id.item_p_name));
        assertEquals("1", text(admin, R.id.item_p_point));
        assertEquals(View.VISIBLE, admin.findViewById(R.id.item_p_point).getVisibility());
        admin.findViewById(R.id.item_p_parent).performClick();
        Intent talk = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("1", talk.getStringExtra("uid"));
        assertEquals("admin", talk.getStringExtra("name"));
        shadowOf(a).receiveResult(talk, Activity.RESULT_OK, null);
        // Only that conversation is marked read: laowang's stays unread.
        TestEnv.waitFor(() -> s.store.unread(2).get("Msg").getAsInt() == 1);
        assertEquals(1, App.noReadInfo.Msg);
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.item_p_point).getVisibility());
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.item_p_point).getVisibility());
        row(rv, 1).findViewById(R.id.item_p_parent).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        TestEnv.waitFor(() -> s.store.unread(2).get("Msg").getAsInt() == 0);
        click(a.findViewById(R.id.v2_c_back));
        assertTrue(a.isFinishing());
    }

    @Test
    public void fansFollowBackUnfollowAndOpenAProfile() {
        FansListActivity a = open(FansListActivity.class, "uid", "2");
        RecyclerView rv = list(a, R.id.a_f_cparent);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 3);
        View newbie = row(rv, 1);
        assertEquals("newbie", text(newbie, R.id.item_f_name));
        assertEquals("关注", text(newbie, R.id.item_f_tvconcern));
        assertEquals(View.VISIBLE, newbie.findViewById(R.id.item_f_ivconcern).getVisibility());
        assertEquals("取消关注", text(row(rv, 0), R.id.item_f_tvconcern)); // laowang: mutual
        newbie.findViewById(R.id.item_f_llconcern).performClick();
        TestEnv.waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(follow(2, 3));
        assertEquals("取消关注", text(row(rv, 1), R.id.item_f_tvconcern));
        row(rv, 1).findViewById(R.id.item_f_llconcern).performClick();
        TestEnv.waitFor(() -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(follow(2, 3));
        assertEquals("关注", text(row(rv, 1), R.id.item_f_tvconcern));
        row(rv, 0).findViewById(R.id.item_f_parent).performClick();
        assertEquals("4", next(a, UserInfoActivity.class).getStringExtra("uid"));
        click(a.findViewById(R.id.header_back));
        assertTrue(a.isFinishing());
    }

    @Test
    public void followsCancelOneAndPageOn() {
        List<Integer> users = addUsers(9);
        for (int uid : users)
            s.store.table("follows").add(json("{id:" + s.store.nextId("follows") + ",uid:2,followuid:" + uid + ",dateline:1717300000}"));
        ConcernListActivity a = open(ConcernListActivity.class, "uid", "2");
        RecyclerView rv = list(a, R.id.a_c_cparent);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 11);
        loadMore(rv);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 12); // admin, the oldest follow, last
        assertEquals("u" + users.get(8), text(row(rv, 0), R.id.item_c_name));
        row(rv, 0).findViewById(R.id.item_c_cancel).performClick();
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 11);
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
        assertNull(follow(2, users.get(8)));
        row(rv, 0).findViewById(R.id.item_c_parent).performClick();
        assertEquals("" + users.get(7), next(a, UserInfoActivity.class).getStringExtra("uid"));
        click(a.findViewById(R.id.tb_back));
        assertTrue(a.isFinishing());
    }

    @Test
    public void favouritesRefreshPageOnAndOpenAThread() {
        for (int tid = 110; tid < 119; tid++)
            s.store.table("favorites").add(json("{favid:" + s.store.nextId("favorites") + ",uid:2,tid:" + tid + ",dateline:1717300000}"));
        CollectListActivity a = open(CollectListActivity.class, "uid", "2");
        CustomParentLayout p = a.findViewById(R.id.a_c_cparent);
        RecyclerView rv = p.getRecyclerView();
        pagesOnce(p, 11, R.id.item_c_title);
        View last = row(rv, 0);
        last.findViewById(R.id.item_c_parent).performClick();
        Intent detail = next(a, PostDetailActivity.class);
        assertEquals("118", detail.getStringExtra("tid"));
        assertEquals(text(last, R.id.item_c_title), detail.getStringExtra("title"));
        click(a.findViewById(R.id.headerBack));
        assertTrue(a.isFinishing());
    }

    @Test
    public void historyRefreshPagesOnOnceAndChecksReadPermission() {
        for (int tid = 106; tid < 117; tid++) // 116 needs readaccess 100; 小明 has 50
            s.store.table("history").add(json("{id:" + s.store.nextId("history") + ",uid:2,tid:" + tid + ",dateline:1717300000}"));
        HistoryListActivity a = open(HistoryListActivity.class);
        CustomParentLayout p = a.findViewById(R.id.a_h_cparent);
        RecyclerView rv = p.getRecyclerView();
        pagesOnce(p, 11, R.id.item_c_title);
        assertEquals("健身计划", text(row(rv, 0), R.id.item_c_title).substring(5));
        row(rv, 0).findViewById(R.id.item_c_ll).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        row(rv, 1).findViewById(R.id.item_c_ll).performClick();
        assertEquals("115", next(a, PostDetailActivity.class).getStringExtra("tid"));
        click(a.findViewById(R.id.a_h_back));
        assertTrue(a.isFinishing());
    }

    @Test
    public void myRepliesRefreshPageOnAndCheckReadPermission() {
        int x = addUsers(1).get(0);
        addReplies(x, 101, 102, 103, 104, 105, 106, 107, 108, 110, 111, 116); // 11 threads, two pages
        MyReplyListActivity a = open(MyReplyListActivity.class, "uid", "" + x);
        CustomParentLayout p = a.findViewById(R.id.a_m_cparent);
        RecyclerView rv = p.getRecyclerView();
        pagesOnce(p, 11, R.id.item_m_title);
        assertEquals("健身计划", text(row(rv, 0), R.id.item_m_title)); // the newest reply; readperm 100
        row(rv, 0).findViewById(R.id.item_m_parent).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        row(rv, 1).findViewById(R.id.item_m_parent).performClick();
        assertEquals(text(row(rv, 1), R.id.item_m_title), next(a, PostDetailActivity.class).getStringExtra("title"));
        click(a.findViewById(R.id.a_m_back));
        assertTrue(a.isFinishing());
    }

    @Test
    public void userRepliesShowTitlePageOnAndRefreshToPageOne() throws Exception {
        int x = addUsers(1).get(0);
        addReplies(x, 101, 102, 103, 104, 105, 106, 107, 108, 110, 111, 116);
        UserReplyListActivity a = open(UserReplyListActivity.class, "uid", "" + x, "name", "u" + x);
        assertEquals("u" + x + "的回复", text(a, R.id.a_u_title));
        RecyclerView rv = a.findViewById(R.id.a_u_rview);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 11);
        loadMore(rv);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 12);
        assertEquals(11, titles(rv, R.id.item_u_title).size());
        // The replies list lies over the layout's own, so no pull reaches it; its listener refreshes.
        java.lang.reflect.Field f = CustomParentLayout.class.getDeclaredField("refreshListener");
        f.setAccessible(true);
        ((CustomParentLayout.RefreshListener) f.get(a.findViewById(R.id.a_u_cparent))).onRefresh();
        TestEnv.waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, rv.getAdapter().getItemCount()); // page 1 again, not page 2
        row(rv, 0).findViewById(R.id.item_u_parent).performClick(); // readperm 100, 小明 has 50
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        row(rv, 1).findViewById(R.id.item_u_parent).performClick();
        assertEquals(text(row(rv, 1), R.id.item_u_title), next(a, PostDetailActivity.class).getStringExtra("title"));
        click(a.findViewById(R.id.toolbar_back));
        assertTrue(a.isFinishing());
    }

    @Test
    public void usersThreadsRefreshPageOnOpenAndGoBackByTheNumberedId() {
        int x = addUsers(1).get(0);
        addThreads(x, 11);
        ThemeListActivity a = open(ThemeListActivity.class, "uid", "" + x);
        CustomParentLayout p = a.findViewById(R.id.a_t_cparent);
        RecyclerView rv = p.getRecyclerView();
        pagesOnce(p, 11, R.id.item_t_title);
        row(rv, 0).findViewById(R.id.item_t_parent).performClick();
        assertEquals("" + x, next(a, PostDetailActivity.class).getStringExtra("uid"));
        click(a.findViewById(R.id.a_t_back));
        assertTrue(a.isFinishing());
    }

    @Test
    public void mineEntriesOpenTheUserScreensWithTheLoggedInUser() {
        UserInfo.getInstance().saveUserInfo(RuntimeEnvironment.getApplication()); // MainActivity restores it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.a_m_me));
        Object[][] entries = {{R.id.a_m_letter, PrivateLetterActivity.class}, {R.id.a_m_collect, CollectListActivity.class},
                {R.id.a_m_history, HistoryListActivity.class}, {R.id.a_m_myreply, MyReplyListActivity.class},
                {R.id.a_m_userreply, UserReplyListActivity.class}, {R.id.a_m_theme, ThemeListActivity.class},
                {R.id.a_m_follows, ConcernListActivity.class}, {R.id.a_m_fans, FansListActivity.class},
                {R.id.a_m_about, AboutMeActivity.class}};
        for (Object[] e : entries) {
            click(main.findViewById((Integer) e[0]));
            Intent i = next(main, (Class<?>) e[1]);
            assertEquals("2", i.getStringExtra("uid"));
            assertEquals("小明", i.getStringExtra("name"));
        }
    }

    // ---- faults the jobs rest on ----

    @Test
    public void footerRetryAfterAFailedPageShowsLoadingAndAsksTheNextPage() {
        for (int uid : addUsers(9))
            s.store.table("follows").add(json("{id:" + s.store.nextId("follows") + ",uid:2,followuid:" + uid + ",dateline:1717300000}"));
        for (int tid = 106; tid < 117; tid++)
            s.store.table("history").add(json("{id:" + s.store.nextId("history") + ",uid:2,tid:" + tid + ",dateline:1717300000}"));
        for (Class<? extends Activity> c : List.of(ConcernListActivity.class, HistoryListActivity.class)) {
            Activity a = open(c, "uid", "2");
            RecyclerView rv = ((CustomParentLayout) a.findViewById(c == ConcernListActivity.class ? R.id.a_c_cparent : R.id.a_h_cparent)).getRecyclerView();
            TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 11);
            String web = ApiConfig.webApiUrl, rest = ApiConfig.baseUrl;
            ApiConfig.webApiUrl = "http://127.0.0.1:1/api/mobile/index.php?"; // the server is gone
            ApiConfig.baseUrl = "http://127.0.0.1:1/";
            LoadMoreAdapter adapter = (LoadMoreAdapter) rv.getAdapter();
            loadMore(rv);
            TestEnv.waitFor(() -> adapter.getFooterState() == 4);
            assertEquals("加载失败,点击重新加载", text(row(rv, 10), R.id.item_footer_text));
            ApiConfig.webApiUrl = web;
            ApiConfig.baseUrl = rest;
            row(rv, 10).performClick();
            assertEquals(1, adapter.getFooterState());
            TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 12);
            assertEquals(11, titles(rv, c == ConcernListActivity.class ? R.id.item_c_name : R.id.item_c_title).size());
        }
    }

    @Test
    public void loggedOutScreensAskToLogInAndEmptyListsShowTheEmptyView() {
        TestEnv.logout();
        int x = addUsers(1).get(0);
        addThreads(x, 2);
        UserInfoActivity profile = open(UserInfoActivity.class, "uid", "" + x);
        TestEnv.waitFor(() -> list(profile, R.id.a_u_cparent).getAdapter().getItemCount() == 4);
        assertEquals("加关注", text(profile, R.id.a_u_btnconcern));
        click(profile.findViewById(R.id.a_u_btnmsg));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(profile).getNextStartedActivity());
        int follows = s.store.table("follows").size();
        click(profile.findViewById(R.id.a_u_btnconcern));
        TestEnv.idle();
        assertEquals(follows, s.store.table("follows").size());

        PrivateLetterActivity letters = open(PrivateLetterActivity.class);
        TestEnv.waitFor(() -> text(letters, R.id.c_e_tv).equals(ForumServer.LOGIN_PROMPT));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the relogin dialog

        TestEnv.login("newbie", "123456");
        CollectListActivity empty = open(CollectListActivity.class, "uid", "3");
        TestEnv.waitFor(() -> text(empty, R.id.c_e_tv).equals("空空如也"));
    }

    // ---- helpers ----

    /** Starts a screen; the server holds its answers until the first layout, as a device's timing gives. */
    static <T extends Activity> T open(Class<T> c, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        for (int k = 0; k < extras.length; k += 2)
            i.putExtra(extras[k], extras[k + 1]);
        ActivityController<T> ac = Robolectric.buildActivity(c, i);
        synchronized (TestEnv.server().store) {
            ac.setup();
        }
        return ac.get();
    }

    static RecyclerView list(Activity a, int id) {
        return ((CustomParentLayout) a.findViewById(id)).getRecyclerView();
    }

    /** A tap as a user makes it: xUtils drops @Event clicks that come within 300 ms of the last one. */
    static void click(View v) {
        UserPagesTest.click(v);
    }

    static View row(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static Set<String> titles(RecyclerView rv, int id) {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < rv.getAdapter().getItemCount() - 1; i++)
            out.add(text(row(rv, i), id));
        return out;
    }

    /** Scrolls the list to its end and lets it settle, which asks for the next page. */
    static void loadMore(RecyclerView rv) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rv.smoothScrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Pulls the list down past the refresh threshold and lets the arrows' animation finish. */
    static void pull(CustomParentLayout p) {
        row(p.getRecyclerView(), 0); // at the top
        long t = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 1010, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 1010, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** A paged list: first page, the next page once (no row twice), the end, then a refresh back to page 1. */
    static void pagesOnce(CustomParentLayout p, int total, int titleId) {
        RecyclerView rv = p.getRecyclerView();
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 11);
        loadMore(rv);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == total + 1);
        assertEquals(total, titles(rv, titleId).size());
        loadMore(rv);
        TestEnv.waitFor(() -> ((LoadMoreAdapter) rv.getAdapter()).getFooterState() == 2);
        assertEquals("已经到底啦", text(row(rv, total), R.id.item_footer_text));
        pull(p);
        TestEnv.waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, rv.getAdapter().getItemCount());
    }

    static Intent next(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    JsonObject follow(int uid, int followuid) {
        for (JsonObject f : s.store.where("follows", "uid", uid))
            if (f.get("followuid").getAsInt() == followuid)
                return f;
        return null;
    }

    NoReadEntity.Info unread() {
        return new Gson().fromJson(s.store.unread(2), NoReadEntity.Info.class);
    }

    static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    List<Integer> addUsers(int n) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int uid = s.store.nextId("users");
            s.store.table("users").add(json("{uid:" + uid + ",username:u" + uid + ",password:x,groupid:4,credits:0,regdate:1716336000,sex:'',city:'',tel:''}"));
            out.add(uid);
        }
        return out;
    }

    void pm(int from, int to, int isnew) {
        s.store.table("pms").add(json("{pmid:" + s.store.nextId("pms") + ",fromuid:" + from + ",touid:" + to
                + ",message:'hi " + from + "',dateline:" + (System.currentTimeMillis() / 1000) + ",isnew:" + isnew + "}"));
    }

    void addThreads(int uid, int n) {
        for (int i = 0; i < n; i++)
            s.store.table("threads").add(json("{tid:" + s.store.nextId("threads") + ",fid:11,authorid:" + uid
                    + ",subject:'t" + i + "',dateline:" + (1717300000 + i) + ",views:1,readperm:0,typeid:0}"));
    }

    /** A reply by uid in each of the threads. */
    void addReplies(int uid, int... tids) {
        for (int tid : tids)
            s.store.table("posts").add(json("{pid:" + s.store.nextId("posts") + ",tid:" + tid + ",authorid:" + uid
                    + ",message:reply,dateline:" + (1717300000 + tid) + ",first:0}"));
    }
}
