/*
 * Drives the comment list, the rate list and the rating screen against the stub forum store shared
 * through TestEnv. Each list is reached as a user would reach it: by tapping a post row of thread
 * 101 and opening the intent that tap started. That way the tests also check the extras that carry
 * the post id. setUp logs out and clears toasts, so every test starts anonymous and reads only its
 * own toasts.
 */
package com.rallevel.zuanke8;

import static com.rallevel.zuanke8.TestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

import forumstub.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A post's comment list and rate list, opened from the thread, and SetRateScoreActivity. */
@RunWith(RobolectricTestRunner.class)
public class CommentAndRateListTest {
    Store st;

    @Before
    public void setUp() {
        st = server().store;
        logout();
        ShadowToast.reset();
    }

    /**
     * Rows are taken by position: below, row 1 holds post 1001 and row 3 holds post 1002.
     */
    static RecyclerView thread101() {
        return list(PostDetailActivityTest.open("101"), R.id.a_pp_cparent);
    }

    @Test
    public void commentListFromTheThreadRefreshesPagesAndOpensProfiles() {
        // Adds twelve comments, ids 102 to 113, to post 1002 by uid 4 while holding the store's
        // lock; with the one comment already there, that makes 13.
        synchronized (st) {
            for (int i = 2; i <= 13; i++) {
                JsonObject c = new JsonObject();
                c.addProperty("id", 100 + i);
                c.addProperty("pid", 1002);
                c.addProperty("tid", 101);
                c.addProperty("uid", 4);
                c.addProperty("message", "点评" + i);
                c.addProperty("dateline", 1717201200 + i * 60);
                st.table("comments").add(c);
            }
        }
        LinearLayout comments = (LinearLayout) row(thread101(), 3).findViewById(R.id.item_p_commentll);
        // three comments, then the entry that opens the rest
        assertEquals("查看更多点评", texts(comments.getChildAt(3)));
        click(comments.getChildAt(3));
        Intent i = next();
        assertEquals("1002", i.getStringExtra("rid"));
        CommentListActivity a = open(CommentListActivity.class, i);
        assertEquals("2楼 - 点评", text(a, R.id.a_c_title));
        RecyclerView rv = list(a, R.id.a_c_cparent);
        // The first page holds 10 comments plus one footer row.
        assertEquals(10 + 1, rv.getAdapter().getItemCount());
        assertEquals("admin | 2024-06-01 08:20 | 说得对", rowText(rv, 0));
        pull(rv);
        toast("刷新成功");
        scrollToEnd(rv);
        // Scrolling to the end fetches the next page, giving all 13 comments and the footer.
        waitFor(() -> rv.getAdapter().getItemCount() == 13 + 1);
        assertEquals("laowang | 2024-06-01 08:33 | 点评13", rowText(rv, 12));
        scrollToEnd(rv);
        // A second scroll finds nothing more, and the footer shows the end text instead of
        // loading.
        waitFor(() -> "已经到底啦".equals(rowText(rv, 13)));
        click(row(rv, 0).findViewById(R.id.item_c_cover));
        assertEquals("1", next().getStringExtra("uid"));
        click(a, R.id.headerBack);
        assertTrue(a.isFinishing());
    }

    @Test
    public void rateListFromTheThreadRefreshesAndOpensProfiles() {
        click(row(thread101(), 1).findViewById(R.id.item_p_ratell));
        Intent i = next();
        assertEquals("1001", i.getStringExtra("rid"));
        RateListActivity a = open(RateListActivity.class, i);
        assertEquals("1楼 - 评分", text(a, R.id.a_r_title));
        RecyclerView rv = list(a, R.id.a_r_cparent);
        assertEquals("admin | 2024-06-01 08:15 | +2", rowText(rv, 0));
        pull(rv);
        toast("刷新成功");
        click(row(rv, 0).findViewById(R.id.item_r_cover));
        // next(UserInfoActivity.class) picks the profile screen's intent from those started.
        Intent profile = next(UserInfoActivity.class);
        assertEquals("1", profile.getStringExtra("uid"));
        click(a, R.id.a_r_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void setRateScoreRefusesEmptyTextAndReturnsTheStoredComment() throws Exception {
        Intent i = new Intent().putExtra("tid", "101").putExtra("pid", "1001");
        SetRateScoreActivity a = open(SetRateScoreActivity.class, i);
        // Empty text is refused on the device, before any request is sent.
        click(a, R.id.a_s_submit);
        assertEquals("请填写点评内容", toast());
        ((EditText) a.findViewById(R.id.a_s_content)).setText("写得好");
        // logged out: the server's answer is shown and the screen stays
        click(a, R.id.a_s_submit);
        toast("请先登录后才能继续浏览");
        assertFalse(a.isFinishing());

        // The logged-in user is uid 2, which the stored comment carries below.
        login("小明", "123456");
        click(a, R.id.a_s_submit);
        // Submission finishes the screen asynchronously, so the test polls instead of asserting at
        // once.
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("写得好", shadowOf(a).getResultIntent().getStringExtra("content"));
        JsonObject c = st.where("comments", "pid", 1001).get(0);
        assertEquals("写得好", c.get("message").getAsString());
        assertEquals(2, c.get("uid").getAsInt());
    }
}
