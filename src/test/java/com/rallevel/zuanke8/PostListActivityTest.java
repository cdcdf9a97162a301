/*
 * Drives the forum thread list for forum id 11 against the test forum server. It checks row order
 * and the pinned row, pull-to-refresh, loading the next page and the end footer, switching sort
 * tabs, retry after a failed load, where row clicks lead, and the read-permission gate. Each test
 * begins from the server's seed data and logged out. Tests that add threads or posts do so before
 * open(), so the first load already includes them.
 */
package com.rallevel.zuanke8;

import static com.rallevel.zuanke8.TestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rallevel.zuanke8.util.ApiConfig;

import forumstub.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A forum's thread list against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class PostListActivityTest {
    Store st;

    @Before
    public void setUp() {
        // server() restarts from the seed for each test's Application, so rows added to this store
        // exist only for the current test.
        st = server().store;
        // UserInfo is a singleton shared across tests, so it is cleared here; the login-gated
        // checks then start with no user.
        logout();
    }

    static PostListActivity open() {
        // The activity takes the forum id and its name from these extras; the name is what the
        // title view shows.
        return TestEnv.open(PostListActivity.class, new Intent().putExtra("id", "11").putExtra("name", "综合讨论区"));
    }

    @Test
    public void pinnedFirstRefreshNextPageAndSort() {
        // The seed has nine regular threads, and these three raise the count to twelve, one more
        // page than the ten of the first load. Their datelines (1717000901 to 1717000903) are
        // older than the rest, so they sort last and arrive on the second page.
        for (int tid = 901; tid <= 903; tid++) {
            addThread(st, tid, 11, 4, 1);
        }
        // a new reply puts 104 first by last post, while it stays ninth by post time
        addPost(st, 10400, 104, 2, "新回复");
        // The post just added is the last row in the table. Its dateline would otherwise be
        // 1717000000 + 10400 = 1717010400; the larger value makes it the newest last post of any
        // thread.
        st.table("posts").get(st.table("posts").size() - 1).addProperty("dateline", 1717300000);
        PostListActivity a = open();
        RecyclerView rv = list(a, R.id.a_p_cparent);
        assertEquals("综合讨论区", ((TextView) a.findViewById(R.id.a_p_title)).getText().toString());
        // pinned 101 (the oldest) heads the list; then ten threads by last post, and the footer
        assertEquals("小明 | 2024-06-01 08:00 | 权限s新人报到，请多关照 | 置顶 | 10浏览 · 2回帖", rowText(rv, 0));
        assertTrue(rowText(rv, 1).contains("周末去哪儿玩"));
        assertTrue(rowText(rv, 2).contains("内部资料（高权限） | 200"));
        // Twelve items: the pinned row, the first page of ten threads and the footer.
        assertEquals(1 + 10 + 1, rv.getAdapter().getItemCount());
        pull(rv);
        toast("刷新成功");
        scrollToEnd(rv);
        // Scrolling to the footer loads the next page, which appends the two remaining threads: 1
        // + 12 + 1 = 14.
        waitFor(() -> rv.getAdapter().getItemCount() == 1 + 12 + 1);
        assertTrue(rowText(rv, 12).contains("测试主题901"));
        scrollToEnd(rv);
        // A second scroll finds no more threads, so the footer at position 13 switches to the end
        // text.
        waitFor(() -> "已经到底啦".equals(rowText(rv, 13)));

        // Sorting by post time reloads from the first page, so the count drops back to twelve. The
        // selected tab takes the title color.
        click(a, R.id.a_p_tvtime);
        waitFor(() -> rv.isShown() && rv.getAdapter().getItemCount() == 1 + 10 + 1);
        assertEquals(a.getResources().getColor(R.color.color_common_title), ((TextView) a.findViewById(R.id.a_p_tvtime)).getCurrentTextColor());
        assertTrue(rowText(rv, 1).contains("内部资料"));
        // By post time this thread is at position 9; by last post it was at position 1.
        assertTrue(rowText(rv, 9).contains("周末去哪儿玩"));
        click(a, R.id.a_p_tvhot);
        waitFor(() -> rv.isShown() && rowText(rv, 1).contains("周末去哪儿玩"));
        assertEquals(a.getResources().getColor(R.color.color_common_title), ((TextView) a.findViewById(R.id.a_p_tvhot)).getCurrentTextColor());
    }

    @Test
    public void retryAfterAFailedLoad() {
        PostListActivity a = open();
        RecyclerView rv = list(a, R.id.a_p_cparent);
        // With the base pointing where nothing listens, the reload fails and the error view with
        // its retry button appears.
        ApiConfig.webApiUrl = DEAD;
        click(a, R.id.a_p_tvtime);
        waitFor(() -> a.findViewById(R.id.c_e_btn).isShown());
        // Calling server() again points the app back at the running server before the retry.
        server();
        click(a, R.id.c_e_btn);
        // Only the nine seeded threads exist in this test, hence 1 + 9 + 1.
        waitFor(() -> rv.isShown() && rv.getAdapter().getItemCount() == 1 + 9 + 1);
    }

    @Test
    public void rowsOpenTheThreadOrTheProfileAndPostingNeedsALogin() throws Exception {
        PostListActivity a = open();
        RecyclerView rv = list(a, R.id.a_p_cparent);
        click(a, R.id.a_p_toPerm);
        assertTrue(dialogText().contains("你还未登录,请登录后查看"));
        // The login dialog is shown and no activity is started.
        assertNull(next());
        login("newbie", "123456");
        click(a, R.id.a_p_toPerm);
        Intent perm = next(SelectPermActivity.class);
        assertEquals("11", perm.getStringExtra("fid"));
        assertEquals("综合讨论区", perm.getStringExtra("fname"));

        // Row 2's body opens the thread with its tid, author uid and subject; its cover opens the
        // author's profile.
        click(row(rv, 2).findViewById(R.id.item_c_ll));
        Intent detail = next(PostDetailActivity.class);
        assertEquals("122", detail.getStringExtra("tid"));
        assertEquals("4", detail.getStringExtra("uid"));
        assertEquals("租房经验", detail.getStringExtra("title"));
        click(row(rv, 2).findViewById(R.id.item_c_llcover));
        Intent profile = next(UserInfoActivity.class);
        assertEquals("4", profile.getStringExtra("uid"));
    }

    @Test
    public void readPermissionAboveTheUsersNeedsMorePointsUnlessTheUserWroteIt() throws Exception {
        login("newbie", "123456");
        RecyclerView rv = list(open(), R.id.a_p_cparent);
        // Positions 1 to 9 are the nine seeded threads; row 0, the pinned thread, is skipped.
        for (int pos = 1; pos <= 9; pos++) {
            String row = rowText(rv, pos);
            View body = row(rv, pos).findViewById(R.id.item_c_ll);
            click(body);
            // next() takes each started intent off the queue, so every iteration sees only the
            // intent its own click started.
            Intent detail = next();
            if (row.contains("理财新手问题")) {
                // readperm 50 by laowang
                assertNull(detail);
                assertTrue(dialogText().contains("您的积分权限不足"));
                dialog().dismiss();
            } else {
                // readperm 0, or 100/200 written by newbie
                assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
            }
        }
    }
}
