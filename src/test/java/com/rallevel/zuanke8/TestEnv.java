/*
 * Shared test harness for Robolectric tests of the app. server() starts a fresh forum server per
 * test Application and points the app and xUtils at it. The other tests' login, list and dialog
 * helpers all call it, and their waits and clicks idle the main looper so answers from request
 * threads reach the UI. open() runs activity setup while holding the store's monitor. The add*
 * helpers write seed-like rows into the store under that same monitor, so rows written from the
 * test thread and the server's reads of them stay ordered.
 */
package com.rallevel.zuanke8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallevel.zuanke8.entity.NoReadEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.entity.UserInfoEntity;
import com.rallevel.zuanke8.view.CustomParentLayout;

import forumstub.ForumServer;
import forumstub.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/** The forum server replacement for the tests, waiting for the app's requests under Robolectric, and the tests' shared helpers. */
public final class TestEnv {
    /** A module base where no server listens. */
    static final String DEAD = "http://127.0.0.1:1/api/mobile/index.php?";
    /** The controller of the activity open() started last. */
    static ActivityController<?> last;
    /**
     * Shared by every test in the JVM; it is replaced when the Application changes.
     */
    private static ForumServer server;
    /**
     * The Application the running server was started for; a different Application means a new
     * test.
     */
    private static Application serverApp;

    /**
     * The server replacement, started afresh from its seed for each test (each test has its own
     * App); the app is pointed at it, xUtils at this test's App.
     */
    public static synchronized ForumServer server() {
        try {
            // Robolectric gives each test its own Application, so an identity mismatch marks the
            // first call in a new test.
            if (serverApp != RuntimeEnvironment.getApplication()) {
                if (server != null) {
                    // The previous test's server is stopped before a fresh one starts from the
                    // seed.
                    server.stop();
                }
                server = ForumServer.start();
                serverApp = RuntimeEnvironment.getApplication();
                // The static field must be cleared first, or init would keep the previous test's
                // Application.
                forgetXApp();
                x.Ext.init(serverApp);
            }
            // This runs on every call, not only after a restart, so calling server() again undoes
            // a test's redirect of the app elsewhere.
            server.point();
            return server;
        } catch (Exception e) {
            // Checked exceptions from starting the server and from reflection become unchecked, so
            // callers such as @Before methods need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** xUtils keeps the first Application it is given; each test has its own. */
    public static void forgetXApp() throws Exception {
        // The field is static, hence the null target object.
        Field app = x.Ext.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, null);
    }

    private static String lastName, lastPass;

    /** Logs in on the server replacement and hands the answer to UserInfo, as LoginActivity does. */
    public static void login(String name, String pass) {
        // Remembered so relogin() can log the same user in again.
        lastName = name;
        lastPass = pass;
        try {
            // Credentials go URL-encoded in the query string; the POST carries no body.
            URL url = new URL(server().restBase() + "User/UserLogin?UserName=" + URLEncoder.encode(name, "UTF-8")
                    + "&UserPass=" + URLEncoder.encode(pass, "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                // The whole answer is read before parsing. For an error status of 400 or above,
                // getInputStream throws, and that surfaces as a RuntimeException.
                in.transferTo(out);
            }
            UserInfoEntity.Entity entity = Result.parseToT(out.toString("UTF-8"), UserInfoEntity.Entity.class);
            // Only the data field is stored in the singleton, which is where the screens read the
            // login from.
            UserInfo.getInstance().updateUserInfo(entity.data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The same user logs in anew (a new token) while the screen open() started last is in the background. */
    static void relogin() {
        // Pausing before the login and resuming after it makes the screen go through onResume with
        // the new login in place. It needs open() to have set last.
        last.pause();
        login(lastName, lastPass);
        last.resume();
    }

    public static void logout() {
        UserInfo.getInstance().clearUserInfo();
    }

    /** Idles the main looper, letting request threads run, until cond holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier cond) {
        // The 10 s deadline is wall-clock time, because request threads run in real time while the
        // looper is idled.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so a condition that already holds
            // never times out.
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            sleep();
        }
    }

    /** Lets pending requests finish and idles the main looper. */
    public static void idle() {
        // It always waits a fixed 400 ms and checks no condition; waitFor is the one to use when
        // an outcome can be tested.
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /** Starts an activity. The server holds its answers until the first layout, which shows a list's loading view. */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        ActivityController<T> ac = Robolectric.buildActivity(c, i);
        last = ac;
        // setup() runs while this thread holds the store's monitor, so any thread that needs that
        // monitor waits until create, start, resume and the first layout are done.
        synchronized (server().store) {
            ac.setup();
        }
        return ac.get();
    }

    /** An intent with the given string extras (name, value, ...). */
    static Intent extras(String... pairs) {
        Intent intent = new Intent();
        // pairs must have an even length; an odd trailing name throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        return intent;
    }

    /** The list of a CustomParentLayout once it shows rows. */
    static RecyclerView list(Activity a, int id) {
        RecyclerView rv = ((CustomParentLayout) a.findViewById(id)).getRecyclerView();
        // It waits until the view is shown and at least one child is laid out.
        waitFor(() -> rv.isShown() && rv.getChildCount() > 0);
        return rv;
    }

    /** The list of the main screen's page (or home page) of the given class. */
    static RecyclerView list(MainActivity main, Class<? extends Fragment> page) {
        // The fragment and its view may appear only after several looper turns, so both are
        // awaited.
        waitFor(() -> page(main, page) != null && page(main, page).getView() != null);
        return ((CustomParentLayout) page(main, page).getView()).getRecyclerView();
    }

    /** The page's list once its first rows are shown. */
    static RecyclerView rows(MainActivity main, Class<? extends Fragment> page) {
        RecyclerView rv = list(main, page);
        // More than one child is required, unlike list(), which accepts a single child.
        waitFor(() -> rv.isShown() && rv.getChildCount() > 1);
        return rv;
    }

    static Fragment page(MainActivity main, Class<? extends Fragment> page) {
        // Searches top-level fragments and one level of their child fragments. It needs an exact
        // class match, so subclasses are not found; it returns null when nothing matches.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (page == f.getClass()) {
                return f;
            }
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (page == child.getClass()) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The row at an adapter position, scrolled into view. */
    static View row(RecyclerView rv, int pos) {
        // Idling before the scroll settles pending adapter changes, and idling after lays out the
        // target. If the row is still not laid out, findViewHolderForAdapterPosition returns null
        // and the next step throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rv.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The shown texts of the row at an adapter position. */
    static String rowText(RecyclerView rv, int pos) {
        return texts(row(rv, pos));
    }

    /** The text of the TextView id in an Activity or a View. */
    static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The shown texts under v, in order, joined by " | ". */
    static String texts(Object v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // A hidden or empty TextView yields an empty string, so it adds no separator.
            return ((View) v).isShown() && t.length() > 0 ? t.toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup && ((View) v).isShown()) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) {
                    // Empty results are skipped, so children "a", "" and "b" give "a | b", not "a
                    // |  | b".
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }

    /** Clicks a view. xUtils drops an @Event click that comes within 300 ms of the one before. */
    static View click(View v) {
        try {
            // 310 ms exceeds the 300 ms window. With the idle() that follows, each click costs at
            // least 0.71 s.
            Thread.sleep(310);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        v.performClick();
        idle();
        return v;
    }

    static View click(Activity a, int id) {
        return click(a.findViewById(id));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return texts(dialog().getWindow().getDecorView());
    }

    static View inDialog(int id) {
        return dialog().findViewById(id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a toast of the given text. */
    static void toast(String text) {
        waitFor(() -> text.equals(toast()));
    }

    static Intent next() {
        // Each call removes one intent from Robolectric's queue of started activities and returns
        // null when the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next started activity's intent, which must be for c. */
    static Intent next(Class<?> c) {
        Intent i = next();
        // A different activity fails the assertion; if no activity was started, i is null and this
        // throws.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Drags the list down from its top past the pull threshold and lets the header animation run. */
    static void pull(RecyclerView rv) {
        // The touches go to the list's grandparent, which receives the drag. The finger moves from
        // y 10 through y 200 to y 1000, then lifts. The 3 s of looper time lets the header
        // animation and the refresh run.
        rv.scrollToPosition(0);
        idle();
        View parent = (View) rv.getParent().getParent();
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 1000, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 1000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Scrolls to the last row the way a fling does, ending in the idle scroll state. */
    static void scrollToEnd(RecyclerView rv) {
        // The last position is the footer row. 3 s of looper time lets the smooth scroll finish.
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Runs r and returns what any thread died of meanwhile. */
    static List<Throwable> deaths(Callable<?> r) throws Exception {
        List<Throwable> errors = new ArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Only threads without a handler of their own report through the default handler. The
        // previous handler is restored in finally even when r throws.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        try {
            r.call();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        return errors;
    }

    /** Adds a row, written as lenient JSON, to a table of the server replacement; returns it. */
    static JsonObject addRow(Store st, String table, String json) {
        // Gson's JsonParser.parse is lenient, so unquoted keys and values such as
        // {uid:5,username:u5} are accepted.
        JsonObject r = new JsonParser().parse(json).getAsJsonObject();
        synchronized (st) {
            st.table(table).add(r);
        }
        return r;
    }

    /** Adds n new members named "u" + uid, password "x"; returns their uids. */
    static List<Integer> addUsers(Store st, int n) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // nextId supplies the uid; for uid 7 the row gets username u7.
            int uid = st.nextId("users");
            addRow(st, "users", "{uid:" + uid + ",username:u" + uid
                    + ",password:x,groupid:4,credits:0,regdate:1716336000,sex:'',city:'',tel:''}");
            out.add(uid);
        }
        return out;
    }

    /** A thread of fid by authorid with n posts (the first one the opening post), a day before the seed's; returns tid. */
    static int addThread(Store st, int tid, int fid, int authorid, int n) {
        // For tid 901 the dateline is 1717000901.
        addRow(st, "threads", "{tid:" + tid + ",fid:" + fid + ",authorid:" + authorid + ",subject:测试主题" + tid
                + ",dateline:" + (1717000000 + tid) + ",views:0,readperm:0}");
        for (int i = 0; i < n; i++) {
            // Pids run from tid * 100 upward, so only the first is a multiple of 100 and is marked
            // as opening. Later authors cycle 2, 3, 4, 1; for tid 901 with n = 4 this gives pids
            // 90100 to 90103 and authors authorid, 2, 3, 4. Values of n above 100 would reach the
            // next tid's pid range.
            addPost(st, tid * 100 + i, tid, i == 0 ? authorid : 1 + i % 4, "楼层" + i);
        }
        return tid;
    }

    /** A post; it opens its thread when pid is a multiple of 100. Returns pid. */
    static int addPost(Store st, int pid, int tid, int authorid, String message) {
        JsonObject p = new JsonObject();
        p.addProperty("pid", pid);
        p.addProperty("tid", tid);
        p.addProperty("authorid", authorid);
        p.addProperty("message", message);
        // For pid 10400 this is 1717010400, so later pids read as newer posts.
        p.addProperty("dateline", 1717000000 + pid);
        p.addProperty("first", pid % 100 == 0 ? 1 : 0);
        synchronized (st) {
            st.table("posts").add(p);
        }
        return pid;
    }

    /** App.noReadInfo as MainActivity keeps it: the server's counts for uid. */
    static NoReadEntity.Info unread(Store st, int uid) {
        synchronized (st) {
            // The server's answer for uid is read under the store's monitor and parsed into the
            // same Info type the app keeps.
            return new Gson().fromJson(st.unread(uid), NoReadEntity.Info.class);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
