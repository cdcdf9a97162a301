/*
 * Robolectric tests for the four notice lists (at-me, replies, follow notices, system notices),
 * the notification settings, the JPush receivers and LongRunningService. Each test gets a user of
 * its own, added to a fresh server store and logged in by setUp; tearDown logs out and clears
 * App.noReadInfo. Data is put in with TestEnv's addRow, addThread and addPost, and App.noReadInfo
 * is then refreshed from unread() so a screen starts from the store's count. Lists open through
 * start(), which holds the store's lock during the first layout. open() then waits for the rows
 * and for the mark-read that brings both App.noReadInfo and the server's unread count to zero.
 */
package com.rallevel.zuanke8;

import static com.rallevel.zuanke8.TestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.ListView;

import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.service.LongRunningService;
import com.rallevel.zuanke8.view.SwitchButton;

import cn.jpush.android.api.JPushInterface;
import forumstub.ForumServer;
import forumstub.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

/** The notice screens, the notification settings, the push receiver and the background service. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    Store st;
    /**
     * uid of the user added in setUp. Its login name is "u" plus this uid, with the password "x".
     */
    int me;

    /** A user of this test's own, logged in on the test's fresh server replacement. */
    @Before
    public void setUp() {
        st = server().store;
        me = addUsers(st, 1).get(0);
        login("u" + me, "x");
        // Starts from the server's unread counts for this user, so the notice screens' mark-read
        // has a known starting point.
        App.noReadInfo = unread(st, me);
    }

    @After
    public void tearDown() {
        logout();
        App.noReadInfo = null;
    }

    /** A system notice for this test's user, as the seed holds them. */
    void sysNote(int i) {
        // ids come from nextId, and dateline grows with i, so a higher i is a newer notice: with
        // 12 notices, "note 12" is shown first. isnew is 1, so each one counts as unread.
        addRow(st, "notices", "{\"id\":" + st.nextId("notices") + ",\"uid\":" + me + ",\"type\":\"SysNote\",\"fromuid\":0,\"tid\":0,"
                + "\"pid\":0,\"note\":\"note " + i + "\",\"dateline\":" + (1717000000 + i) + ",\"isnew\":1}");
    }

    static String rowText(RecyclerView rv, int position, int id) {
        return text(rv.findViewHolderForAdapterPosition(position).itemView, id);
    }

    /** Rows without the footer. */
    static int rows(RecyclerView rv) {
        // The adapter always holds one footer row after the data rows.
        return rv.getAdapter().getItemCount() - 1;
    }

    /**
     * Starts a screen with its first layout done before the server can answer: CustomParentLayout
     * shows its loading view on its first layout, over a list already shown.
     */
    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // While this thread holds the store's monitor the server's answer waits, so 100 ms of
        // main-looper time runs the first layout with no data yet. The lock is released on return,
        // which lets the answer through.
        synchronized (st) {
            T a = TestEnv.open(screen, intent);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return a;
        }
    }

    /** Opens a notice screen; waits for its n rows and its mark-read (App.noReadInfo.All down to 0, on the server too). */
    <T extends Activity> T open(Class<T> screen, Intent intent, int parent, int n) {
        T a = start(screen, intent);
        RecyclerView rv = list(a, parent);
        // Both the row count and the local unread total must settle. The server's own count is
        // then checked, so a mark-read that was applied only locally fails.
        waitFor(() -> rows(rv) == n && App.noReadInfo.All == 0);
        idle();
        assertEquals(0, unread(st, me).All);
        return a;
    }

    /** Taps row 0: the thread opens with its tid and its author's uid. */
    static void tapOpensThread(Activity a, RecyclerView rv, int tid, String uid) {
        // Row 0 is taken by adapter position, so its holder must already be bound.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent i = next(PostDetailActivity.class);
        assertEquals(tid + "", i.getStringExtra("tid"));
        assertEquals(uid, i.getStringExtra("uid"));
    }

    @Test
    public void atMeFromTheMainScreen() {
        // A thread in forum 11 by uid 4, with one post by addThread's own count.
        int his = addThread(st, st.nextId("threads"), 11, 4, 1);
        for (int i = 0; i < 11; i++)
            addPost(st, st.nextId("posts"), his, 1, "hi @u" + me + " " + i);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen's unread fetch must report all 11 mentions before the badge is read.
        waitFor(() -> App.noReadInfo.AtMe == 11);
        assertEquals("11", text(main.get().findViewById(android.R.id.content), R.id.a_m_noread));
        main.get().findViewById(R.id.a_m_atme).performClick();
        // next() is the intent the a_m_atme tap started, and it is used to open AtMeActivity.
        AtMeActivity a = open(AtMeActivity.class, next(), R.id.a_a_cparent, 10);
        RecyclerView rv = list(a, R.id.a_a_cparent);
        // The row names the thread by its subject "测试主题" plus the tid, and names the poster, admin
        // (uid 1).
        assertEquals("在 测试主题" + his + " 提到我", rowText(rv, 0, R.id.item_a_content));
        assertEquals("admin", rowText(rv, 0, R.id.item_a_name));
        // The uid extra is the mentioning post's author, uid 1, not the thread's author, uid 4.
        tapOpensThread(a, rv, his, "1");
        scrollToEnd(rv);
        waitFor(() -> rows(rv) == 11);
        relogin(); // back on the list after a new login: page 1 again
        waitFor(() -> rows(rv) == 10);
        main.pause().resume();
        // Everything was marked read, so the badge is hidden once the main screen resumes.
        assertEquals(View.GONE, main.get().findViewById(R.id.a_m_noread).getVisibility());
    }

    @Test
    public void repliesToMe() {
        // A thread by this user, then a reply by uid 4, makes one reply notice. The unread info is
        // refreshed because that post raised the count.
        int mine = addThread(st, st.nextId("threads"), 11, me, 1);
        addPost(st, st.nextId("posts"), mine, 4, "well said");
        App.noReadInfo = unread(st, me);
        ReplyListActivity a = open(ReplyListActivity.class, null, R.id.a_r_cparent, 1);
        RecyclerView rv = list(a, R.id.a_r_cparent);
        assertEquals("laowang", rowText(rv, 0, R.id.item_r_name));
        assertEquals("测试主题" + mine, rowText(rv, 0, R.id.item_r_content));
        tapOpensThread(a, rv, mine, "4");
    }

    @Test
    public void followNotices() {
        // This user follows uid 4, so uid 4's new thread becomes a follow notice, shown with its
        // forum 11 as "综合讨论区".
        addRow(st, "follows", "{id:" + st.nextId("follows") + ",uid:" + me + ",followuid:4,dateline:1718000000}");
        int his = addThread(st, st.nextId("threads"), 11, 4, 1);
        App.noReadInfo = unread(st, me);
        ConcernMsgActivity a = open(ConcernMsgActivity.class, null, R.id.a_c_cparent, 1);
        RecyclerView rv = list(a, R.id.a_c_cparent);
        assertEquals("测试主题" + his, rowText(rv, 0, R.id.item_a_content));
        assertEquals("综合讨论区", rowText(rv, 0, R.id.item_a_plat));
        tapOpensThread(a, rv, his, "4");
    }

    @Test
    public void systemNotices() {
        // With no notices yet, the empty view shows "空空如也".
        NotifyListActivity empty = start(NotifyListActivity.class, null);
        waitFor(() -> "空空如也".equals(text(empty.findViewById(R.id.a_n_cparent), R.id.c_e_tv)));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.a_n_cparent).findViewById(R.id.c_e_tv).getVisibility());

        for (int i = 1; i <= 12; i++)
            sysNote(i);
        App.noReadInfo = unread(st, me);
        // 12 notices: page one holds 10, newest first.
        NotifyListActivity a = open(NotifyListActivity.class, null, R.id.a_n_cparent, 10);
        RecyclerView rv = list(a, R.id.a_n_cparent);
        assertEquals("note 12", rowText(rv, 0, R.id.item_n_title));
        // A 13th notice and a pull-to-refresh reset the list to one page of 10, with note 13 on
        // top.
        sysNote(13);
        pull(rv);
        toast("刷新成功");
        idle();
        assertEquals(10, rows(rv));
        assertEquals("note 13", rowText(rv, 0, R.id.item_n_title));
        scrollToEnd(rv);
        // Scrolling to the end loads the other three.
        waitFor(() -> rows(rv) == 13);
        relogin(); // back on the list after a new login: page 1 again
        waitFor(() -> rows(rv) == 10);
    }

    @Test
    public void notificationSettings() throws Exception {
        // Reply is off and the other types are on. The list shows Reply as switch 1 and AtMe as
        // switch 2.
        addRow(st, "notestate", "{\"id\":" + st.nextId("notestate") + ",\"uid\":" + me
                + ",\"SysNote\":1,\"Reply\":0,\"AtMe\":1,\"Concern\":1,\"Msg\":1,\"ForumID\":0}");
        NotifySetActivity a = Robolectric.buildActivity(NotifySetActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.a_n_lv);
        // Five rows with switch 0 checked means the list was built from the server's state.
        waitFor(() -> lv.getChildCount() == 5 && switchOf(lv, 0).isChecked());
        assertFalse(switchOf(lv, 1).isChecked());
        assertEquals("回帖/回复", text(lv.getChildAt(1), R.id.item_n_title));

        // turning a type on changes it on the server
        tapUp(switchOf(lv, 1));
        waitFor(() -> switchOf(lv, 1).isChecked());
        assertEquals(1, st.find("notestate", "uid", me).get("Reply").getAsInt());

        // turning push off asks first; cancelling keeps it on
        SwitchButton push = a.findViewById(R.id.a_n_sb);
        push.performClick();
        // Cancelling the confirm dialog keeps both the switch and JPush on.
        inDialog(R.id.d_r_negative).performClick();
        idle();
        assertTrue(push.isChecked());
        assertFalse(JPushInterface.isPushStopped(a));
        push.performClick();
        // Confirming stops JPush, and switch 0 is then unchecked and no longer takes touches.
        inDialog(R.id.d_r_positive).performClick();
        idle();
        assertTrue(JPushInterface.isPushStopped(a));
        assertFalse(switchOf(lv, 0).isChecked());
        assertFalse(switchOf(lv, 0).touchEnabled);
        // Turning push back on asks nothing, and switch 0 is checked again once the server
        // answers.
        push.performClick();
        waitFor(() -> switchOf(lv, 0).isChecked());
        assertFalse(JPushInterface.isPushStopped(a));

        // a refused change leaves the switch and the server as they were
        synchronized (st) {
            // Removing this user's sessions under the store lock makes the server refuse the next
            // change with LOGIN_PROMPT.
            st.table("sessions").removeIf(ses -> ses.get("uid").getAsInt() == me);
        }
        tapUp(switchOf(lv, 2));
        toast(ForumServer.LOGIN_PROMPT);
        idle();
        assertTrue(switchOf(lv, 2).isChecked());
        assertEquals(1, st.find("notestate", "uid", me).get("AtMe").getAsInt());

        // opened with push stopped: a new login asks nothing
        JPushInterface.stopPush(a);
        // No assertion follows: these steps only have to run through without an exception.
        TestEnv.open(NotifySetActivity.class, null);
        relogin();
        Thread.sleep(500);
        idle();
    }

    static SwitchButton switchOf(ListView lv, int i) {
        return lv.getChildAt(i).findViewById(R.id.item_n_btn);
    }

    static void tapUp(View v) {
        // A down and an up 50 ms apart at (5, 5) of the same view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void listsShowTheLoginPromptAndTheirEnd() {
        // Logged out again despite setUp, so the list shows LOGIN_PROMPT in its empty view
        // together with a dialog.
        logout();
        NotifyListActivity out = start(NotifyListActivity.class, null);
        waitFor(() -> ForumServer.LOGIN_PROMPT.equals(text(out.findViewById(R.id.a_n_cparent), R.id.c_e_tv)));
        assertTrue(dialog().isShowing());

        login("u" + me, "x");
        // Exactly one full page of 10, so scrolling asks for a page two that comes back empty.
        for (int i = 1; i <= 10; i++)
            sysNote(i);
        NotifyListActivity a = start(NotifyListActivity.class, null);
        RecyclerView rv = list(a, R.id.a_n_cparent);
        waitFor(() -> rows(rv) == 10);
        idle();
        scrollToEnd(rv);
        // footer state 2 shows "已经到底啦"; an empty page that is not {"list":[]} would give 4
        waitFor(() -> ((LoadMoreAdapter) rv.getAdapter()).getFooterState() == 2);
        // The empty page added nothing.
        assertEquals(10, rows(rv));
    }

    /** A push from JPush, delivered to the receivers the manifest declares. */
    static void push(String action, String extra) {
        // An app-wide broadcast carrying JPush's extra. idle() lets the manifest-declared
        // receivers run before the caller checks anything.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(JPushInterface.EXTRA_EXTRA, extra));
        idle();
    }

    @Test
    public void pushReceiver() {
        // One notice, so App.noReadInfo.All reaches 1 before the pushes arrive.
        sysNote(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> App.noReadInfo.All == 1);
        // A NoRead field sets both the badge and App.noReadInfo.All to 6. An extra without NoRead
        // leaves 6 as it was.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"NoRead\":6}");
        assertEquals("6", text(main, R.id.a_m_noread));
        assertEquals(6, App.noReadInfo.All);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"Msg\":\"x\"}");
        assertEquals(6, App.noReadInfo.All);

        // With TypeID 3, KeyID opens as the thread's tid and Msg as the uid. With TypeID 2,
        // nothing is started.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"TypeID\":3,\"KeyID\":\"101\",\"Msg\":\"4\"}");
        Intent detail = next(PostDetailActivity.class);
        assertEquals("101", detail.getStringExtra("tid"));
        assertEquals("4", detail.getStringExtra("uid"));
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"TypeID\":2,\"KeyID\":\"101\"}");
        assertNull(next());
    }

    @Test
    public void mainScreenStartsTheServiceWhoseNativeCallReturns() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up the main screen starts LongRunningService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LongRunningService.class.getName(), started.getComponent().getClassName());
        // The service's onCreate and onStartCommand run inside deaths(), whose list must come back
        // empty. The thread snapshot separates new "Thread-" threads from older ones, and each new
        // one is joined for up to 5 s so its work ends inside deaths().
        assertEquals(new ArrayList<>(), deaths(() -> {
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            Robolectric.buildService(LongRunningService.class, started).create().startCommand(0, 1);
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (!before.contains(t) && t.getName().startsWith("Thread-"))
                    t.join(5000);
            return null;
        }));
    }
}
