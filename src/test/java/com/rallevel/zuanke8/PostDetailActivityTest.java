/*
 * Robolectric tests for PostDetailActivity, opened by tid against a fresh server store, with every
 * test starting logged out and with toasts cleared. They cover the row layout, paging and
 * only-author mode, favourites, reports, ratings, comments, sharing, the login prompts and the
 * error and retry paths. Adapter counts are the posts loaded plus three fixed items: a header at
 * 0, the opening post at 1, a title row at 2, replies from 3, and a footer last. Thread 101
 * (opening post plus two replies) gives 6, and a 13-post thread gives 10 + 3 after page one and 13
 * + 3 after page two. Server state is checked directly in the Store tables after each action.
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
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallevel.zuanke8.util.ApiConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import forumstub.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The thread screen against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class PostDetailActivityTest {
    /**
     * Store of the server created in setUp.
     */
    Store st;

    @Before
    public void setUp() {
        st = server().store;
        logout();
        // Cleared so toast() checks see only this test's toasts.
        ShadowToast.reset();
    }

    static PostDetailActivity open(String tid) {
        // The tid goes in as a string extra.
        return TestEnv.open(PostDetailActivity.class, new Intent().putExtra("tid", tid));
    }

    /** Opens the bottom sheet of the share/more button. */
    static void more(PostDetailActivity a) {
        click(a, R.id.a_pp_llshare);
    }

    @Test
    public void opensWithHeaderOpeningPostEveryReplyAndFooterAndMarksHistory() throws Exception {
        login("小明", "123456");
        RecyclerView rv = list(open("101"), R.id.a_pp_cparent);
        // header, opening post, title row, both replies, footer
        assertEquals(6, rv.getAdapter().getItemCount());
        // The header joins the forum name, subject, views and reply count.
        assertEquals("综合讨论区 | 新人报到，请多关照 | 11 浏览 | 2 评论", rowText(rv, 0));
        assertTrue(rowText(rv, 1).startsWith("小明 | 中级会员 | 楼主 | 新人报到，请多关照"));
        assertTrue(rowText(rv, 1).contains("共1人评分"));
        assertEquals("2回帖", rowText(rv, 2));
        assertTrue(rowText(rv, 3).startsWith("laowang | 2024-06-01 08:10 | 1楼 | 回复 1 楼"));
        assertTrue(rowText(rv, 3).endsWith("admin | 发表于 2024-06-01 08:20 | 说得对"));
        assertTrue(rowText(rv, 4).startsWith("admin | 2024-06-01 08:20 | 2楼 | 回复 2 楼"));
        // The history row for uid 2 (小明) is written by a background request, so the test polls for
        // it.
        waitFor(() -> st.where("history", "uid", 2).size() == 1);
        assertEquals(101, st.where("history", "uid", 2).get(0).get("tid").getAsInt());
    }

    @Test
    public void refreshNextPageUpToTotalpageAndOnlyAuthor() throws Exception {
        // Thread 901 in forum 11 by uid 3, with 13 posts; page one holds 10 of them.
        addThread(st, 901, 11, 3, 13);
        PostDetailActivity a = open("901");
        RecyclerView rv = list(a, R.id.a_pp_cparent);
        assertEquals(10 + 3, rv.getAdapter().getItemCount());
        scrollToEnd(rv);
        // The second page adds the last 3 posts: 13 + 3 items.
        waitFor(() -> rv.getAdapter().getItemCount() == 13 + 3);
        // Position 14 is the last post, floor 12.
        assertTrue(rowText(rv, 14).startsWith("admin | ") && rowText(rv, 14).contains(" | 12楼 | 楼层12"));
        scrollToEnd(rv);
        // A second scroll finds no further page, and the footer at 15 says the end is reached.
        assertEquals("已经到底啦", rowText(rv, 15));
        pull(rv);
        toast("刷新成功");
        // Refresh goes back to page one only.
        assertEquals(10 + 3, rv.getAdapter().getItemCount());

        click(a, R.id.a_pp_llauthor);
        // Only-author mode keeps the 4 posts by uid 3 and colours the floor label, and positions 3
        // to 5 are that author's replies.
        waitFor(() -> rv.getAdapter().getItemCount() == 4 + 3);
        assertEquals(a.getResources().getColor(R.color.color_common_title), ((TextView) a.findViewById(R.id.a_p_tvfloor)).getCurrentTextColor());
        for (int pos : new int[]{3, 4, 5}) {
            assertTrue(rowText(rv, pos).startsWith("newbie"));
        }
        scrollToEnd(rv);
        assertEquals("已经到底啦", rowText(rv, 6));
        // A second tap leaves only-author mode and reloads page one.
        click(a, R.id.a_pp_llauthor);
        waitFor(() -> rv.getAdapter().getItemCount() == 10 + 3);
        scrollToEnd(rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 13 + 3);
        relogin(); // back on the thread after a new login: its first page again
        waitFor(() -> rv.getAdapter().getItemCount() == 10 + 3);
    }

    @Test
    public void favouriteAndUnfavourite() throws Exception {
        login("小明", "123456");
        PostDetailActivity a = open("101");
        list(a, R.id.a_pp_cparent);
        click(a, R.id.a_p_collect);
        toast("收藏成功");
        // 小明 has two favourites in the seed, so the new one is the third. The activity keeps its
        // favid, and unfavouriting resets favId to 0.
        JsonObject fav = st.where("favorites", "uid", 2).get(2);
        assertEquals(101, fav.get("tid").getAsInt());
        assertEquals(fav.get("favid").getAsInt(), a.favId);
        click(a, R.id.a_p_collect);
        toast("已取消");
        assertEquals(2, st.where("favorites", "uid", 2).size());
        assertEquals(0, a.favId);
    }

    @Test
    public void reportWithAChosenReasonOnly() throws Exception {
        login("小明", "123456");
        PostDetailActivity a = open("101");
        list(a, R.id.a_pp_cparent);
        more(a);
        click(inDialog(R.id.dialog_d_m_llreport));
        waitFor(() -> dialogText().contains("举报理由"));
        // The report entry of the more sheet opens a dialog with 4 reasons. Sending without a
        // choice is refused before any request.
        assertEquals(4, ((ListView) inDialog(R.id.dialog_r_lv)).getAdapter().getCount());
        click(inDialog(R.id.dialog_r_send));
        toast("请选择举报理由");
        ListView reasons = (ListView) inDialog(R.id.dialog_r_lv);
        // Position 2 is "恶意灌水". The report's rid, 1001, is the opening post's pid, the same pid
        // the reply button passes below.
        reasons.performItemClick(null, 2, 2);
        click(inDialog(R.id.dialog_r_send));
        toast("举报成功，感谢您的反馈");
        JsonObject report = st.table("reports").get(0);
        assertEquals("恶意灌水", report.get("message").getAsString());
        assertEquals(1001, report.get("rid").getAsInt());
        assertEquals(2, report.get("uid").getAsInt());
    }

    @Test
    public void rateWithinTheRange() throws Exception {
        login("小明", "123456");
        RecyclerView rv = list(open("101"), R.id.a_pp_cparent);
        click(row(rv, 3).findViewById(R.id.item_p_tvscore));
        // Row 3 is the first reply. Its score dialog shows 5 remaining ratings and the range 1-3,
        // so 9 is refused and 2 is sent for that reply, pid 1002.
        waitFor(() -> dialogText().contains("今日剩余评分次数5次  评分区间 1-3"));
        EditText score = (EditText) inDialog(R.id.dialog_s_et);
        score.setText("9");
        click(inDialog(R.id.dialog_s_send));
        toast("你要加的分数不符合");
        score.setText("2");
        click(inDialog(R.id.dialog_s_send));
        toast("评分成功");
        JsonObject rating = st.where("ratings", "uid", 2).get(0);
        assertEquals(1002, rating.get("pid").getAsInt());
        assertEquals(2, rating.get("score").getAsInt());
        assertTrue(rowText(rv, 3).contains("共1人评分"));
    }

    @Test
    public void commentShowsUnderThePostItWasWrittenFor() throws Exception {
        login("小明", "123456");
        addThread(st, 901, 11, 3, 13);
        RecyclerView rv = list(open("901"), R.id.a_pp_cparent);
        click(row(rv, 3).findViewById(R.id.item_p_tvcomment));
        // An empty comment is refused locally with its own toast.
        assertTrue(dialogText().contains("点评 2楼"));
        click(inDialog(R.id.dialog_c_send));
        toast("请输入回贴内容");
        ((EditText) inDialog(R.id.dialog_c_et)).setText("顶一下");
        // While the store lock is held the server's answer waits, and the list scrolls to 12 so
        // other holders are bound or recycled. The comment must still appear only under row 3, not
        // under row 11.
        synchronized (st) {
            // other rows bind while the comment is on its way
            inDialog(R.id.dialog_c_send).performClick();
            rv.scrollToPosition(12);
            idle();
        }
        toast("点评成功");
        assertEquals("顶一下", st.where("comments", "pid", 90101).get(0).get("message").getAsString());
        assertTrue(rowText(rv, 3).contains("小明 | 发表于 "));
        assertTrue(rowText(rv, 3).endsWith("顶一下"));
        assertFalse(rowText(rv, 11).contains("顶一下"));
    }

    @Test
    public void commentAndScoreDialogsFocusTheirFieldWithNoThreadDying() throws Exception {
        login("小明", "123456");
        RecyclerView rv = list(open("101"), R.id.a_pp_cparent);
        // Each dialog focuses its field on a timer about 400 ms after it opens. deaths() must
        // report no thread ending by an exception, and afterwards the live "Timer-" thread count
        // must return to its starting value.
        long timers = timers();
        assertEquals(new ArrayList<>(), deaths(() -> {
            click(row(rv, 3).findViewById(R.id.item_p_tvcomment));
            Thread.sleep(400);
            assertTrue(inDialog(R.id.dialog_c_et).isFocused());
            dialog().dismiss();
            click(row(rv, 3).findViewById(R.id.item_p_tvscore));
            waitFor(() -> dialogText().contains("评分区间"));
            Thread.sleep(400);
            return inDialog(R.id.dialog_s_et).isFocused();
        }));
        waitFor(() -> timers() == timers); // each focus timer's thread ends after its task
    }

    static long timers() {
        // Counts live threads whose names start with "Timer-", the default names of
        // java.util.Timer threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void shareSendsTheServersPayloadToTheChosenApp() throws Exception {
        login("小明", "123456");
        PostDetailActivity a = open("101");
        list(a, R.id.a_pp_cparent);
        // ShareAction.last holds the latest share sent, so it is cleared first.
        ShareAction.last = null;
        more(a);
        GridView targets = (GridView) inDialog(R.id.dialog_d_m_gv);
        // Target 0 is Weibo. Without the com.sina.weibo package the share is refused; after the
        // shadow package manager installs it, the share goes through.
        targets.performItemClick(null, 0, 0);
        toast("您的手机未安装微博");
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(a.getPackageManager()).installPackage(weibo);
        targets.performItemClick(null, 0, 0);
        toast("SINA 分享成功啦");
        assertEquals(SHARE_MEDIA.SINA, ShareAction.last.platform);
        // The shared url is built from the server's REST base and the thread's tid.
        assertEquals(server().restBase() + "thread-101-1-1.html", ShareAction.last.media.url);
        assertEquals("新人报到，请多关照", ShareAction.last.media.title);
        assertEquals("新人报到，请多关照 正文内容 101。", ShareAction.last.media.description);
    }

    @Test
    public void replyBarAndTheOpeningPostsReplyButton() throws Exception {
        PostDetailActivity a = open("101");
        RecyclerView rv = list(a, R.id.a_pp_cparent);
        // Logged out, the reply bar, the collect button and a reply's comment button each show the
        // login dialog and start nothing.
        for (int id : new int[]{R.id.a_p_llreply, R.id.a_p_collect}) {
            click(a.findViewById(id));
            assertTrue(dialogText().contains("你还未登录,请登录后查看"));
            dialog().dismiss();
        }
        click(row(rv, 3).findViewById(R.id.item_p_tvcomment));
        assertTrue(dialogText().contains("你还未登录,请登录后查看"));
        assertNull(next());

        login("小明", "123456");
        click(a, R.id.a_p_llreply);
        // After login, the reply bar starts ReplyPostActivity for a result with the thread's tid
        // and forum id. A RESULT_OK coming back refreshes the thread.
        ShadowActivity.IntentForResult reply = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ReplyPostActivity.class.getName(), reply.intent.getComponent().getClassName());
        assertEquals("101", reply.intent.getStringExtra("tid"));
        assertEquals("11", reply.intent.getStringExtra("fid"));
        shadowOf(a).receiveResult(reply.intent, Activity.RESULT_OK, null);
        toast("刷新成功");

        // The opening post's reply button starts SetRateScoreActivity with request code 100 and
        // pid 1001. The "content" it returns is shown under row 1 as a comment by 小明.
        click(row(rv, 1).findViewById(R.id.item_p_llreply));
        ShadowActivity.IntentForResult comment = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SetRateScoreActivity.class.getName(), comment.intent.getComponent().getClassName());
        assertEquals(100, comment.requestCode);
        assertEquals("1001", comment.intent.getStringExtra("pid"));
        assertEquals("101", comment.intent.getStringExtra("tid"));
        shadowOf(a).receiveResult(comment.intent, Activity.RESULT_OK, new Intent().putExtra("content", "写得好"));
        idle();
        assertTrue(rowText(rv, 1).contains("小明 | 发表于 ") && rowText(rv, 1).endsWith("写得好"));
    }

    @Test
    public void loadErrorsReloginRetryAndFailedNextPageRetries() throws Exception {
        // a thread with a read permission, logged out: the login prompt answer (code -1)
        PostDetailActivity locked = open("110");
        waitFor(() -> dialog() != null && dialogText().contains("检测到你的登录异常,需要重新登录"));
        // newbie is logged in but lacks the permission, so the error view shows the permission
        // text.
        login("newbie", "123456");
        locked = open("110");
        View error = locked.findViewById(R.id.c_e_tv);
        waitFor(() -> error.isShown() && "抱歉，您的阅读权限不足".equals(((TextView) error).getText().toString()));

        // a reload after a login change fails, and its retry loads the thread
        addThread(st, 901, 11, 3, 13);
        PostDetailActivity a = open("901");
        RecyclerView rv = list(a, R.id.a_pp_cparent);
        login("小明", "123456");
        ApiConfig.webApiUrl = DEAD;
        // last is the controller of the latest opened screen. Its pause/resume after the login
        // change reloads the thread, and the reload fails against DEAD, showing the retry button.
        last.pause().resume();
        waitFor(() -> a.findViewById(R.id.c_e_btn).isShown());
        server();
        click(a, R.id.c_e_btn);
        waitFor(() -> rv.isShown() && rv.getAdapter().getItemCount() == 10 + 3);
        ApiConfig.webApiUrl = DEAD;
        scrollToEnd(rv);
        // After page one, position 12 is the footer (header, 10 posts and title row fill 0 to 11).
        // A failed page two leaves the footer's retry text there.
        waitFor(() -> "加载失败,点击重新加载".equals(texts(rv.findViewHolderForAdapterPosition(12).itemView)));
        server();
        click(rv.findViewHolderForAdapterPosition(12).itemView.findViewById(R.id.item_footer_ll));
        waitFor(() -> rv.getAdapter().getItemCount() == 13 + 3);
    }
}
