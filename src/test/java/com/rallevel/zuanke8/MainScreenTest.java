/*
 * Robolectric tests that drive MainActivity, LoginActivity and the main screen's tab fragments
 * against a fresh forum server replacement from TestEnv. Each test compares what the screens show
 * with rows read directly from that server's Store, so expected subjects, counts and orders are
 * computed rather than written in. setUp leaves every test logged out with App.noReadInfo cleared.
 * Tests then build activities through start() and use TestEnv helpers to tap, wait for background
 * answers and read toasts and started intents. Failure paths point ApiConfig.webApiUrl at DEAD,
 * then call server() before the retry, after which the retry is expected to succeed.
 */
package com.rallevel.zuanke8;

import static com.rallevel.zuanke8.TestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.fragment.ComingSoonFragment;
import com.rallevel.zuanke8.fragment.ConcernFragment;
import com.rallevel.zuanke8.fragment.HomeFragment2;
import com.rallevel.zuanke8.fragment.NewFragment;
import com.rallevel.zuanke8.fragment.PlateFragment;
import com.rallevel.zuanke8.util.ApiConfig;

import forumstub.CoreApi;
import forumstub.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The launcher, logging in, the unread count and the four tab pages against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Store of the server created in setUp; expected values are read from its tables.
     */
    Store st;

    @Before
    public void setUp() throws Exception {
        // Login state and App.noReadInfo are static, so both are reset here to keep one test's
        // login or unread count from reaching the next.
        st = server().store;
        logout();
        App.noReadInfo = null;
    }

    @Test
    public void launcherOpensOnTheHotList() {
        MainActivity main = start().get();
        RecyclerView hot = rows(main, HomeFragment2.class);
        // hot = most replies first
        JsonObject top = Collections.max(st.table("threads"), Comparator.comparingInt((JsonObject t) ->
                CoreApi.replies(st, t.get("tid").getAsInt())).thenComparingInt(t -> t.get("views").getAsInt()));
        // top is the thread with the most replies, ties broken by views. The title is matched with
        // endsWith because a row can carry text before the subject, such as the "权限" marker that
        // hotList looks for.
        assertTrue(title(hot, 0).endsWith(top.get("subject").getAsString()));
        // One page of 10 threads plus the footer row that every list adapter here appends.
        assertEquals(10 + 1, hot.getAdapter().getItemCount());
        assertEquals("未登录", text(main, R.id.a_m_name));
    }

    @Test
    public void logIn() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity main = c.get();
        // The login button starts LoginActivity for a result with ApiConfig.loginRequestCode.
        // Robolectric does not launch it, so the test builds it from the recorded intent.
        click(main, R.id.a_m_login);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ApiConfig.loginRequestCode, started.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();

        // an empty field is refused before anything is sent
        type(login, "小明", "");
        // The refusal happens locally, so the latest toast can be read at once. Server messages
        // are checked with the toast(String) form instead.
        assertEquals("请输入用户名和密码", toast());
        // a wrong password shows the server's message
        type(login, "小明", "wrong");
        toast("用户名或密码错误");
        // A refused login keeps the screen open and leaves UserID at 0.
        assertTrue(!login.isFinishing() && UserInfo.getInstance().UserID == 0);
        type(login, "小明", "123456");
        // A successful login finishes LoginActivity with RESULT_OK once the background request
        // returns, so waitFor polls for it.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The header is checked only after a pause/resume cycle of the main screen.
        c.pause().resume();
        assertEquals("小明", text(main, R.id.a_m_name));
        assertEquals("退出登录", text(main, R.id.a_m_login));

        // a restart restores the saved login; logging out is saved too
        UserInfo.info = null;
        // Nulling UserInfo.info drops the in-memory user, and rerunning Application.onCreate
        // reloads whatever was saved. The new MainActivity therefore shows the stored login, and
        // UserID 2 is the seeded 小明.
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity again = start().get();
        assertEquals("小明", text(again, R.id.a_m_name));
        assertEquals(2, UserInfo.getInstance().UserID);
        // While logged in, the same button logs out, as its "退出登录" label shows.
        click(again, R.id.a_m_login);
        assertEquals("未登录", text(again, R.id.a_m_name));
        UserInfo.info = null;
        RuntimeEnvironment.getApplication().onCreate();
        // After another reload the button reads "登录", so the logout was saved as well as applied.
        assertEquals("登录", text(start().get(), R.id.a_m_login));
    }

    @Test
    public void unreadCountShownAndChangedByThePushBroadcast() throws Exception {
        login("小明", "123456");
        MainActivity main = start().get();
        // The expected badge comes from the store's unread summary for user 2.
        int all = st.unread(2).get("All").getAsInt();
        assertTrue(all > 0);
        // App.noReadInfo is filled by a background fetch after the screen starts, so the badge is
        // read only after it arrives.
        waitFor(() -> App.noReadInfo.All == all);
        assertEquals(all + "", text(main, R.id.a_m_noread));

        // A broadcast with action "com.rallevel.zuanke8.noread" and the string extra "7". idle()
        // runs the main looper so the receiver sets both the badge and App.noReadInfo.All to 7.
        main.sendBroadcast(new Intent("com.rallevel.zuanke8.noread").putExtra("noread", "7"));
        idle();
        assertEquals("7", text(main, R.id.a_m_noread));
        assertEquals(7, App.noReadInfo.All);
    }

    @Test
    public void hotList() {
        MainActivity main = start().get();
        RecyclerView hot = rows(main, HomeFragment2.class);

        // a row opens the thread, its avatar the author; a row above the user's Readaccess is refused
        View row = hot.getChildAt(0);
        // item_c_ll is the row body and item_c_llcover the avatar. next(Class) returns the next
        // started intent after checking its target class.
        row.findViewById(R.id.item_c_ll).performClick();
        Intent detail = next(PostDetailActivity.class);
        // The tid extra is a string and is parsed to look the thread up.
        JsonObject thread = st.find("threads", "tid", Integer.valueOf(detail.getStringExtra("tid")));
        assertTrue(title(hot, 0).endsWith(thread.get("subject").getAsString()));
        row.findViewById(R.id.item_c_llcover).performClick();
        Intent user = next(UserInfoActivity.class);
        assertEquals(thread.get("authorid").getAsString(), user.getStringExtra("uid"));
        // The scan walks laid-out children until a title starts with "权限", so the seed must place
        // such a row among the first rows laid out.
        int locked = 0;
        while (!title(hot, locked).startsWith("权限")) {
            locked++;
        }
        hot.getChildAt(locked).findViewById(R.id.item_c_ll).performClick();
        // A refused row shows a dialog and starts nothing, so next() returns null.
        assertTrue(dialogText().contains("您的积分权限不足"));
        assertNull(next());

        // Pull-to-refresh reloads page one. Scrolling to the end then appends page two: 20 rows
        // plus the footer.
        pull(hot);
        toast("刷新成功");
        scrollToEnd(hot);
        waitFor(() -> hot.getAdapter().getItemCount() == 20 + 1);
    }

    @Test
    public void newestListRetriesTheNewestListAfterErrors() throws Exception {
        // With DEAD every request fails, so the first load ends on the error view with its retry
        // button c_e_btn.
        ApiConfig.webApiUrl = DEAD;
        MainActivity main = start().get();
        // f_h_newclick switches the home page to NewFragment.
        click(main, R.id.f_h_newclick);
        RecyclerView newest = list(main, NewFragment.class);
        View parent = page(main, NewFragment.class).getView();
        waitFor(() -> parent.findViewById(R.id.c_e_btn).isShown());

        server();
        parent.findViewById(R.id.c_e_btn).performClick();
        waitFor(() -> newest.isShown() && newest.getChildCount() > 1);
        // CoreApi.threads gives the order the newest list is expected to follow.
        List<JsonObject> threads = CoreApi.threads(st);
        assertTrue(title(newest, 0).endsWith(threads.get(0).get("subject").getAsString()));

        // a failed next page leaves a footer that retries it
        ApiConfig.webApiUrl = DEAD;
        scrollToEnd(newest);
        // texts() joins the list's visible texts, so the failed footer's message is the last part.
        waitFor(() -> texts(newest).endsWith("加载失败,点击重新加载"));
        server();
        // The last laid-out child is the footer, and tapping item_footer_ll asks for page two
        // again.
        newest.getChildAt(newest.getChildCount() - 1).findViewById(R.id.item_footer_ll).performClick();
        waitFor(() -> newest.getAdapter().getItemCount() == 20 + 1);
        // Position 10 is the first row of page two. Scrolling there and idling binds its holder,
        // which shows the retried page was appended in order.
        newest.scrollToPosition(10);
        idle();
        assertTrue(texts(newest.findViewHolderForAdapterPosition(10).itemView)
                .contains(threads.get(10).get("subject").getAsString()));
    }

    @Test
    public void listenedList() {
        MainActivity main = start().get();
        click(main, R.id.a_m_concern);
        RecyclerView listened = rows(main, ConcernFragment.class);
        List<JsonObject> listens = new ArrayList<>(st.table("listens"));
        // Listens sorted newest dateline first give the row expected on top.
        listens.sort(Comparator.comparingLong((JsonObject l) -> l.get("dateline").getAsLong()).reversed());
        JsonObject latest = st.find("threads", "tid", listens.get(0).get("tid").getAsInt());
        assertTrue(title(listened, 0).endsWith(latest.get("subject").getAsString()));

        pull(listened);
        toast("刷新成功");
        scrollToEnd(listened);
        // After the last page every listen is shown, plus the footer.
        waitFor(() -> listened.getAdapter().getItemCount() == listens.size() + 1);
        // back on the tab after a new login: page 1 again
        login("小明", "123456");
        // Leaving the tab and coming back reloads from page one: 10 rows plus the footer, which
        // needs at least 10 listens in the seed.
        click(main, R.id.a_m_home);
        click(main, R.id.a_m_concern);
        waitFor(() -> listened.getAdapter().getItemCount() == 10 + 1);
    }

    @Test
    public void forumGroupsWithTheirForums() {
        MainActivity main = start().get();
        click(main, R.id.a_m_plate);
        RecyclerView plates = rows(main, PlateFragment.class);
        // Expected rows follow the store's order. A group's name appears only if it has forums,
        // and each forum appears as "name | mark", matching how texts() joins a row's views.
        List<String> expected = new ArrayList<>();
        for (JsonObject g : st.table("forumgroups")) {
            List<JsonObject> forums = st.where("forums", "gid", g.get("gid").getAsInt());
            if (!forums.isEmpty()) {
                expected.add(g.get("name").getAsString());
            }
            for (JsonObject f : forums) {
                expected.add(f.get("name").getAsString() + " | " + f.get("mark").getAsString());
            }
        }
        assertEquals(expected.size(), plates.getAdapter().getItemCount());
        // The item count covers every row, but only laid-out children can be compared text by
        // text.
        for (int i = 0; i < plates.getChildCount(); i++) {
            assertEquals(expected.get(i), texts(plates.getChildAt(i)));
        }
        // Position 2 must be a forum row; the assertion after the tap checks that the opened forum
        // gave exactly that text.
        plates.getChildAt(2).findViewById(R.id.item_p_ll).performClick();
        Intent forum = next(PostListActivity.class);
        JsonObject f = st.find("forums", "fid", Integer.valueOf(forum.getStringExtra("id")));
        assertEquals(expected.get(2), f.get("name").getAsString() + " | " + f.get("mark").getAsString());
        assertEquals(f.get("name").getAsString(), forum.getStringExtra("name"));
    }

    @Test
    public void comingSoonTipsAnswer() {
        MainActivity main = start().get();
        click(main, R.id.a_m_act);
        View tips = page(main, ComingSoonFragment.class).getView();
        for (int id : new int[]{R.id.f_t_firsttip, R.id.f_t_secondtip}) {
            // Cleared before each tap so toast() sees only the toast that tap produced.
            ShadowToast.reset();
            click(tips.findViewById(id));
            assertEquals("暂未开放", toast());
        }
    }

    @Test
    public void postButtonAsksForALoginFirst() throws Exception {
        MainActivity main = start().get();
        // rows() waits for the home list to load before the post button is tapped.
        rows(main, HomeFragment2.class);
        click(main, R.id.f_h_platclick);
        Dialog prompt = dialog();
        assertTrue(prompt.isShowing() && dialogText().contains("你还未登录"));
        // The dialog's positive button starts LoginActivity for a result.
        prompt.findViewById(R.id.d_r_positive).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        login("小明", "123456");
        click(main, R.id.f_h_platclick);
        // Once logged in, the same button opens SelectPlatActivity with no prompt.
        next(SelectPlatActivity.class);
    }

    @Test
    public void savedLoginTheServerNoLongerKnowsIsDropped() throws Exception {
        login("小明", "123456");
        // The saved token is replaced by one the server does not know, and the main screen then
        // logs out on start. Reloading from storage gives UserID 0, so the drop was saved too.
        UserInfo.getInstance().userToken = "gone";
        UserInfo.getInstance().saveUserInfo(RuntimeEnvironment.getApplication());
        MainActivity main = start().get();
        waitFor(() -> "未登录".equals(text(main, R.id.a_m_name)));
        assertEquals("登录", text(main, R.id.a_m_login));
        UserInfo.info = null;
        UserInfo.getInstance().loadUserInfo(main);
        assertEquals(0, UserInfo.getInstance().UserID);
    }

    static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String title(RecyclerView rv, int i) {
        // i is a child index among laid-out rows, not an adapter position.
        return text(rv.getChildAt(i), R.id.item_c_title);
    }

    static void type(LoginActivity login, String name, String pass) {
        ((TextView) login.findViewById(R.id.a_l_name)).setText(name);
        ((TextView) login.findViewById(R.id.a_l_pass)).setText(pass);
        // Fills both fields and taps login. Any answer arrives later, except the local empty-field
        // refusal.
        click(login, R.id.a_l_login);
    }
}
