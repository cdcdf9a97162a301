/*
 * Runs the user screens under Robolectric against the forum server's store: profile, one
 * conversation, the conversation list, fans, follows, favourites, history, replies and a user's
 * threads. Most tests seed rows into s.store, open one screen, drive it by clicks, scrolls and
 * pulls, and then check both the rendered rows and the rows the screen wrote back. setUp builds a
 * new server and logs in as uid 2 before every test, and tearDown logs out and clears
 * App.noReadInfo, so no login or unread count carries into the next test. Item counts always
 * include one footer row (and the profile also has a header), so a first page of 10 shows as 11.
 * The helpers titles and pagesOnce hold the paging checks that the lists share.
 */
package com.rallevel.zuanke8;

import static com.rallevel.zuanke8.TestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.util.ApiConfig;

import cn.jpush.android.api.JPushInterface;
import forumstub.ForumServer;
import forumstub.UserApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Profiles, conversations, follows and fans, favourites, history and replies against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
    /**
     * Replaced before every test; seeds go into s.store, and follows, messages and read marks are
     * read back from it.
     */
    ForumServer s;

    @Before
    public void setUp() {
        s = server(); // afresh from the seed
        // This account is uid 2 in every store check below: follows from 2, pms with fromuid 2,
        // unread(2).
        login("小明", "123456");
    }

    @After
    public void tearDown() {
        logout();
        // Static and set by conversationListMarksReadShowsNewBadgesAndPagesOn; a later test's
        // screens would otherwise start from its count.
        App.noReadInfo = null;
    }

    @Test
    public void profileShowsHeaderAndThreadsPagesFollowsAndOpensThePagesItLeadsTo() {
        // A user with no follows and no threads of its own, so the button starts at 加关注 and the
        // only threads listed are the 11 added below.
        int x = addUsers(s.store, 1).get(0);
        // With 11 threads the first load is header plus 10 plus footer, which is 12; the 11th
        // thread only arrives on scroll, giving 13.
        for (int i = 0; i < 11; i++) // two pages
            addThread(s.store, s.store.nextId("threads"), 11, x, 1);
        UserInfoActivity a = open(UserInfoActivity.class, extras("uid", "" + x));
        RecyclerView rv = list(a, R.id.a_u_cparent);
        waitFor(() -> rv.getAdapter().getItemCount() == 12); // header, 10 threads, footer
        View head = row(rv, 0);
        assertEquals("u" + x, text(head, R.id.item_u_h_name));
        assertEquals("新手上路", text(head, R.id.item_u_h_level));
        // Matches, for example, "0年3天赚龄" or "2年5个月赚龄"; the message shows the text when the match
        // fails.
        assertTrue(text(head, R.id.item_u_h_time), text(head, R.id.item_u_h_time).matches("\\d+年\\d+(天|个月)赚龄"));
        assertEquals("加关注", text(a, R.id.a_u_btnconcern));
        scrollToEnd(rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 13);

        click(a, R.id.a_u_btnconcern);
        waitFor(() -> text(a, R.id.a_u_btnconcern).equals("取消关注"));
        assertEquals("关注成功", toast());
        // UserApi.follow gives the follow row from 2 to x, or null when there is none, so these
        // asserts check the store and not just the button label.
        assertNotNull(UserApi.follow(s.store, 2, x));
        click(a, R.id.a_u_btnconcern);
        waitFor(() -> text(a, R.id.a_u_btnconcern).equals("加关注"));
        assertEquals("已取消关注", toast());
        assertNull(UserApi.follow(s.store, 2, x));

        click(a, R.id.a_u_btnmsg);
        // The message button must carry both the uid and the display name on to the conversation.
        Intent msg = next(UserMessageActivity.class);
        assertEquals("" + x, msg.getStringExtra("uid"));
        assertEquals("u" + x, msg.getStringExtra("name"));
        click(a, R.id.a_u_more);
        next(UserMoreActivity.class);
        // Row 1 is the first thread, because row 0 is the header.
        View thread = row(rv, 1);
        thread.findViewById(R.id.item_t_parent).performClick();
        Intent detail = next(PostDetailActivity.class);
        assertEquals(text(thread, R.id.item_t_title), detail.getStringExtra("title"));
        assertEquals("" + x, detail.getStringExtra("uid"));
        click(a, R.id.a_u_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void conversationFromANotificationThatStartsTheAppShowsHistorySendsAndRefusesAnEmptyMessage() {
        // The login is saved first, so that once the in-memory info is dropped the restarted app
        // can only find it in saved storage.
        UserInfo.getInstance().saveUserInfo(RuntimeEnvironment.getApplication());
        UserInfo.info = null; // a new process: only the saved login is left
        // Runs application start-up again, as a new process would, before the notification is
        // opened.
        RuntimeEnvironment.getApplication().onCreate();
        // The opened notification must have started UserMessageActivity, since next() below takes
        // that intent and the title must show admin.
        NoticesTest.push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"TypeID\":5,\"KeyID\":\"1\",\"Msg\":\"admin\"}");
        UserMessageActivity a = open(UserMessageActivity.class, next(UserMessageActivity.class));
        RecyclerView rv = a.findViewById(R.id.a_u_rview);
        // The two seeded messages: the left bubble is the other user's, the right one is this
        // account's.
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("admin", text(a, R.id.a_u_title));
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.item_u_leftll).getVisibility());
        assertEquals("你好，欢迎来到论坛", text(row(rv, 0), R.id.item_u_lefttv));
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.item_u_rightfl).getVisibility());
        assertEquals("谢谢管理员", text(row(rv, 1), R.id.item_u_righttv));

        ((EditText) a.findViewById(R.id.a_u_etmsg)).setText("  周末见 100% & ok+1  ");
        // The text has surrounding spaces and the characters %, & and +; the stored message must
        // equal the trimmed text exactly, so those characters have to reach the server unchanged.
        click(a, R.id.a_u_btnsend);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        List<JsonObject> pms = s.store.table("pms");
        assertEquals("周末见 100% & ok+1", pms.get(pms.size() - 1).get("message").getAsString());
        assertEquals(2, pms.get(pms.size() - 1).get("fromuid").getAsInt());
        assertEquals(View.VISIBLE, row(rv, 2).findViewById(R.id.item_u_rightfl).getVisibility());
        // A successful send clears the input box.
        assertEquals("", text(a, R.id.a_u_etmsg));

        ((EditText) a.findViewById(R.id.a_u_etmsg)).setText("   ");
        click(a, R.id.a_u_btnsend);
        // Lets pending work run, so that any request would already have been stored before the
        // table size is checked.
        idle();
        assertEquals("不能发送空消息", toast());
        // The blank send is refused with a toast, and the table still holds 4 rows.
        assertEquals(4, s.store.table("pms").size());
    }

    @Test
    public void conversationListMarksReadShowsNewBadgesAndPagesOn() {
        // The 9 new read conversations plus the account's seeded two make 11 in all: a page of 10
        // plus footer is 11, and the scroll adds one more.
        for (int uid : addUsers(s.store, 9))
            pm(uid, 2, 0);
        App.noReadInfo = unread(s.store, 2); // as MainActivity keeps it
        PrivateLetterActivity a = open(PrivateLetterActivity.class, null);
        RecyclerView rv = list(a, R.id.a_p_cparent);
        // Each conversation must both render and be marked read on the server before the count is
        // checked.
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
        // Opening the list marks every conversation read, on the server and in the count.
        waitFor(() -> s.store.unread(2).get("Msg").getAsInt() == 0);
        assertEquals(0, App.noReadInfo.Msg);
        scrollToEnd(rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        relogin(); // back on the list after a new login: page 1 again
        waitFor(() -> rv.getAdapter().getItemCount() == 11);

        // Two messages arrive while the list is open; the count follows (MainActivity); refresh.
        pm(4, 2, 1);
        // Sent last, so admin's conversation is the newest and comes first, with uid 4's just
        // below it.
        pm(1, 2, 1);
        App.noReadInfo = unread(s.store, 2);
        pull(rv);
        // Both are awaited, because the refresh replaces the adapter's rows after the toast is
        // queued.
        waitFor(() -> "刷新成功".equals(toast()) && rv.getAdapter().getItemCount() == 11);
        View admin = row(rv, 0);
        assertEquals("admin", text(admin, R.id.item_p_name));
        // The badge shows admin's unread count of 1.
        assertEquals("1", text(admin, R.id.item_p_point));
        assertEquals(View.VISIBLE, admin.findViewById(R.id.item_p_point).getVisibility());
        admin.findViewById(R.id.item_p_parent).performClick();
        // The conversation is started for a result, and the list only reacts when that result
        // comes back.
        Intent talk = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("1", talk.getStringExtra("uid"));
        assertEquals("admin", talk.getStringExtra("name"));
        // Returning RESULT_OK is what makes the list mark this one conversation read, taking the
        // server count from 2 to 1.
        shadowOf(a).receiveResult(talk, Activity.RESULT_OK, null);
        // Only that conversation is marked read: laowang's stays unread.
        waitFor(() -> s.store.unread(2).get("Msg").getAsInt() == 1);
        assertEquals(1, App.noReadInfo.Msg);
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.item_p_point).getVisibility());
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.item_p_point).getVisibility());
        row(rv, 1).findViewById(R.id.item_p_parent).performClick();
        // The same again for uid 4's conversation, which brings the count to 0.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor(() -> s.store.unread(2).get("Msg").getAsInt() == 0);
        click(a, R.id.v2_c_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void fansFollowBackUnfollowAndOpenAProfile() {
        FansListActivity a = open(FansListActivity.class, extras("uid", "2"));
        RecyclerView rv = list(a, R.id.a_f_cparent);
        // The seed gives uid 2 two fans plus the footer: uid 4 in row 0, who is followed back, and
        // uid 3 in row 1, who is not.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        View newbie = row(rv, 1);
        assertEquals("newbie", text(newbie, R.id.item_f_name));
        assertEquals("关注", text(newbie, R.id.item_f_tvconcern));
        assertEquals(View.VISIBLE, newbie.findViewById(R.id.item_f_ivconcern).getVisibility());
        assertEquals("取消关注", text(row(rv, 0), R.id.item_f_tvconcern)); // laowang: mutual
        // The button toggles in place: the follow row from 2 to 3 appears and the label flips,
        // then both undo on the second click.
        newbie.findViewById(R.id.item_f_llconcern).performClick();
        toast("关注成功");
        assertNotNull(UserApi.follow(s.store, 2, 3));
        assertEquals("取消关注", text(row(rv, 1), R.id.item_f_tvconcern));
        row(rv, 1).findViewById(R.id.item_f_llconcern).performClick();
        toast("已取消关注");
        assertNull(UserApi.follow(s.store, 2, 3));
        assertEquals("关注", text(row(rv, 1), R.id.item_f_tvconcern));
        row(rv, 0).findViewById(R.id.item_f_parent).performClick();
        // Row 0 is uid 4, so its profile opens with that uid.
        assertEquals("4", next(UserInfoActivity.class).getStringExtra("uid"));
        click(a, R.id.header_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void followsCancelOneAndPageOn() {
        List<Integer> users = addUsers(s.store, 9);
        for (int uid : users)
            addRow(s.store, "follows", "{id:" + s.store.nextId("follows") + ",uid:2,followuid:" + uid + ",dateline:1717300000}");
        ConcernListActivity a = open(ConcernListActivity.class, extras("uid", "2"));
        RecyclerView rv = list(a, R.id.a_c_cparent);
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
        scrollToEnd(rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 12); // admin, the oldest follow, last
        relogin(); // back on the list after a new login: page 1 again
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
        // The last of the nine added is expected on top, although the datelines tie.
        assertEquals("u" + users.get(8), text(row(rv, 0), R.id.item_c_name));
        row(rv, 0).findViewById(R.id.item_c_cancel).performClick();
        // Cancelling drops the row from the list at once (11 to 10), and the follow row leaves the
        // store.
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        assertEquals("已取消关注", toast());
        assertNull(UserApi.follow(s.store, 2, users.get(8)));
        row(rv, 0).findViewById(R.id.item_c_parent).performClick();
        // After the removal, the next newest follow has moved up to row 0.
        assertEquals("" + users.get(7), next(UserInfoActivity.class).getStringExtra("uid"));
        click(a, R.id.tb_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void favouritesRefreshPageOnAndOpenAThread() {
        // Nine favourites, tids 110 to 118; with the seed's favourites, pagesOnce expects 11 in
        // all.
        for (int tid = 110; tid < 119; tid++)
            addRow(s.store, "favorites", "{favid:" + s.store.nextId("favorites") + ",uid:2,tid:" + tid + ",dateline:1717300000}");
        CollectListActivity a = open(CollectListActivity.class, extras("uid", "2"));
        RecyclerView rv = list(a, R.id.a_c_cparent);
        pagesOnce(rv, 11, R.id.item_c_title);
        View last = row(rv, 0);
        last.findViewById(R.id.item_c_parent).performClick();
        Intent detail = next(PostDetailActivity.class);
        // Tid 118 is the last added and is listed first.
        assertEquals("118", detail.getStringExtra("tid"));
        assertEquals(text(last, R.id.item_c_title), detail.getStringExtra("title"));
        click(a, R.id.headerBack);
        assertTrue(a.isFinishing());
    }

    @Test
    public void historyRefreshPagesOnOnceAndChecksReadPermission() {
        for (int tid = 106; tid < 117; tid++) // 116 needs readaccess 100; 小明 has 50
            addRow(s.store, "history", "{id:" + s.store.nextId("history") + ",uid:2,tid:" + tid + ",dateline:1717300000}");
        HistoryListActivity a = open(HistoryListActivity.class, null);
        RecyclerView rv = list(a, R.id.a_h_cparent);
        pagesOnce(rv, 11, R.id.item_c_title);
        // The first five characters of the history title come before the thread's own title, so
        // they are cut off for the compare.
        assertEquals("健身计划", text(row(rv, 0), R.id.item_c_title).substring(5));
        row(rv, 0).findViewById(R.id.item_c_ll).performClick();
        // Tid 116 needs more read access than this account has, so a dialog shows and no activity
        // starts.
        assertTrue(dialog().isShowing());
        // next() giving null means nothing was started.
        assertNull(next());
        row(rv, 1).findViewById(R.id.item_c_ll).performClick();
        assertEquals("115", next(PostDetailActivity.class).getStringExtra("tid"));
        row(rv, 1).findViewById(R.id.item_c_cover).performClick(); // the avatar: the author's profile
        // The avatar opens the thread author's profile, as stored in the threads table, not the
        // viewer's.
        assertEquals(s.store.find("threads", "tid", 115).get("authorid").getAsString(), next(UserInfoActivity.class).getStringExtra("uid"));
        click(a, R.id.a_h_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void myRepliesRefreshPageOnAndCheckReadPermission() {
        int x = addUsers(s.store, 1).get(0);
        // Replies by x to 11 threads, two pages; the reply to 116 is added last, so it is the
        // newest.
        for (int tid : new int[] {101, 102, 103, 104, 105, 106, 107, 108, 110, 111, 116}) // 11 threads, two pages
            addPost(s.store, s.store.nextId("posts"), tid, x, "reply");
        MyReplyListActivity a = open(MyReplyListActivity.class, extras("uid", "" + x));
        RecyclerView rv = list(a, R.id.a_m_cparent);
        pagesOnce(rv, 11, R.id.item_m_title);
        // Row 0 is the reply to tid 116, whose read permission is above this account's, so the
        // click gives a dialog.
        assertEquals("健身计划", text(row(rv, 0), R.id.item_m_title)); // the newest reply; readperm 100
        row(rv, 0).findViewById(R.id.item_m_parent).performClick();
        assertTrue(dialog().isShowing());
        assertNull(next());
        row(rv, 1).findViewById(R.id.item_m_parent).performClick();
        assertEquals(text(row(rv, 1), R.id.item_m_title), next(PostDetailActivity.class).getStringExtra("title"));
        click(a, R.id.a_m_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void userRepliesShowTitlePageOnAndRefreshToPageOne() {
        int x = addUsers(s.store, 1).get(0);
        for (int tid : new int[] {101, 102, 103, 104, 105, 106, 107, 108, 110, 111, 116})
            addPost(s.store, s.store.nextId("posts"), tid, x, "reply");
        UserReplyListActivity a = open(UserReplyListActivity.class, extras("uid", "" + x, "name", "u" + x));
        // The title is built from the name extra followed by 的回复.
        assertEquals("u" + x + "的回复", text(a, R.id.a_u_title));
        RecyclerView rv = list(a, R.id.a_u_cparent);
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
        scrollToEnd(rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        // The set has 11 entries only if no thread shows twice across the two pages.
        assertEquals(11, titles(rv, R.id.item_u_title).size());
        pull(rv);
        toast("刷新成功");
        assertEquals(11, rv.getAdapter().getItemCount()); // page 1 again, not page 2
        row(rv, 0).findViewById(R.id.item_u_parent).performClick(); // readperm 100, 小明 has 50
        assertTrue(dialog().isShowing());
        assertNull(next());
        row(rv, 1).findViewById(R.id.item_u_parent).performClick();
        assertEquals(text(row(rv, 1), R.id.item_u_title), next(PostDetailActivity.class).getStringExtra("title"));
        click(a, R.id.toolbar_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void usersThreadsRefreshPageOnOpenAndGoBackByTheNumberedId() {
        int x = addUsers(s.store, 1).get(0);
        for (int i = 0; i < 11; i++)
            addThread(s.store, s.store.nextId("threads"), 11, x, 1);
        ThemeListActivity a = open(ThemeListActivity.class, extras("uid", "" + x));
        RecyclerView rv = list(a, R.id.a_t_cparent);
        pagesOnce(rv, 11, R.id.item_t_title);
        row(rv, 0).findViewById(R.id.item_t_parent).performClick();
        assertEquals("" + x, next(PostDetailActivity.class).getStringExtra("uid"));
        click(a, R.id.a_t_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void loggedOutScreensAskToLogInAndReloadOnceLoggedIn() {
        // Every screen below starts logged out.
        logout();
        int x = addUsers(s.store, 1).get(0);
        for (int i = 0; i < 11; i++)
            addThread(s.store, s.store.nextId("threads"), 11, x, 1);
        UserInfoActivity profile = open(UserInfoActivity.class, extras("uid", "" + x));
        // last is the controller of the activity just opened; it is kept here because later opens
        // replace it.
        ActivityController<?> profileScreen = last;
        RecyclerView rv = list(profile, R.id.a_u_cparent);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        scrollToEnd(rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 13);
        assertEquals("加关注", text(profile, R.id.a_u_btnconcern));
        click(profile, R.id.a_u_btnmsg);
        // Logged out, the message button shows a dialog instead of opening a conversation.
        assertTrue(dialog().isShowing());
        assertNull(next());
        int follows = s.store.table("follows").size();
        click(profile, R.id.a_u_btnconcern);
        idle();
        // Logged out, the follow button stores no follow row.
        assertEquals(follows, s.store.table("follows").size());

        // the letters, from the main screen; their relogin prompt is answered with a good login
        MainActivity main = open(MainActivity.class, null);
        click(main, R.id.a_m_me);
        click(main, R.id.a_m_letter);
        PrivateLetterActivity letters = open(PrivateLetterActivity.class, next(PrivateLetterActivity.class));
        // The empty view shows the server's login prompt, and a dialog asks for a new login.
        waitFor(() -> text(letters, R.id.c_e_tv).equals(ForumServer.LOGIN_PROMPT));
        assertTrue(dialogText().contains("检测到你的登录异常,需要重新登录"));
        click(inDialog(R.id.d_r_positive));
        // Built directly rather than through open, so last still holds the letters screen that is
        // resumed below.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(LoginActivity.class)).setup().get();
        MainScreenTest.type(login, "小明", "123456");
        waitFor(login::isFinishing);
        // Resuming the letters screen after the login makes it load again, now with the account's
        // two conversations.
        last.pause().resume();
        RecyclerView conversations = list(letters, R.id.a_p_cparent);
        waitFor(() -> conversations.getAdapter().getItemCount() == 3); // 小明's two and the footer
        // back on the profile: its first page again
        profileScreen.pause().resume();
        waitFor(() -> rv.getAdapter().getItemCount() == 12);

        // Uid 3 has no favourites, so its list shows the empty text.
        login("newbie", "123456");
        CollectListActivity empty = open(CollectListActivity.class, extras("uid", "3"));
        waitFor(() -> text(empty, R.id.c_e_tv).equals("空空如也"));
    }

    // ---- helpers ----

    static Set<String> titles(RecyclerView rv, int id) {
        // A set, so repeated titles collapse; its size matches the row count only when no row
        // repeats.
        Set<String> out = new HashSet<>();
        // Stops one short, which skips the footer row.
        for (int i = 0; i < rv.getAdapter().getItemCount() - 1; i++)
            out.add(text(row(rv, i), id));
        return out;
    }

    /** A paged list: first page, the next page once (no row twice), the end, a new login back to page 1, then a refresh. */
    static void pagesOnce(RecyclerView rv, int total, int titleId) {
        // A first page is always 10 rows plus footer, so this helper needs total above 10.
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
        scrollToEnd(rv);
        // All total rows plus the footer once the second page has loaded.
        waitFor(() -> rv.getAdapter().getItemCount() == total + 1);
        assertEquals(total, titles(rv, titleId).size());
        scrollToEnd(rv);
        // A second scroll past the end sets footer state 2, the state in which the footer reads
        // 已经到底啦.
        waitFor(() -> ((LoadMoreAdapter) rv.getAdapter()).getFooterState() == 2);
        assertEquals("已经到底啦", text(row(rv, total), R.id.item_footer_text));
        relogin(); // back on the screen after a new login: page 1 again
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
        pull(rv);
        toast("刷新成功");
        // The refresh must give page 1 again and not append a page.
        assertEquals(11, rv.getAdapter().getItemCount());
    }

    /**
     * Adds one message from from to to; isnew 1 makes it unread for to and 0 read, and the
     * dateline is the current time in Unix seconds.
     */
    void pm(int from, int to, int isnew) {
        addRow(s.store, "pms", "{pmid:" + s.store.nextId("pms") + ",fromuid:" + from + ",touid:" + to
                + ",message:'hi " + from + "',dateline:" + (System.currentTimeMillis() / 1000) + ",isnew:" + isnew + "}");
    }
}
