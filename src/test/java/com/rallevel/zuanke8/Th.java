package com.rallevel.zuanke8;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallevel.zuanke8.view.CustomParentLayout;

import forumstub.Store;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the thread screens' tests (issue 4). */
final class Th {
    /** The controller of the activity open() started last. */
    static ActivityController<?> last;

    /** Starts an activity. The server holds its answers until the first layout, which shows a list's loading view. */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        ActivityController<T> ac = Robolectric.buildActivity(c, i);
        last = ac;
        synchronized (TestEnv.server().store) {
            ac.setup();
        }
        return ac.get();
    }

    /** The list of a CustomParentLayout once it shows rows. */
    static RecyclerView list(Activity a, int id) {
        RecyclerView rv = ((CustomParentLayout) a.findViewById(id)).getRecyclerView();
        TestEnv.waitFor(() -> rv.isShown() && rv.getChildCount() > 0);
        return rv;
    }

    /** The shown texts of the row at an adapter position. */
    static String row(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        TestEnv.idle();
        return texts(rv.findViewHolderForAdapterPosition(pos).itemView);
    }

    static View rowView(RecyclerView rv, int pos, int id) {
        rv.scrollToPosition(pos);
        TestEnv.idle();
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    /** The shown texts under v, in order, joined by " | ". */
    static String texts(Object v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return ((View) v).isShown() && t.length() > 0 ? t.toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup && ((View) v).isShown()) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }

    /** Clicks a view. xUtils drops an @Event click that comes within 300 ms of the one before. */
    static View click(View v) {
        try {
            Thread.sleep(310);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        v.performClick();
        TestEnv.idle();
        return v;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return texts(dialog().getWindow().getDecorView());
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Drags the list down from its top past the pull threshold and lets the header animation run. */
    static void pull(RecyclerView rv) {
        rv.scrollToPosition(0);
        TestEnv.idle();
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
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Adds a thread of fid by authorid with n posts (the first one the opening post), a day before the seed's. */
    static void addThread(Store st, int tid, int fid, int authorid, int n) {
        synchronized (st) {
            JsonObject t = new JsonObject();
            t.addProperty("tid", tid);
            t.addProperty("fid", fid);
            t.addProperty("authorid", authorid);
            t.addProperty("subject", "测试主题" + tid);
            t.addProperty("dateline", 1717000000 + tid);
            t.addProperty("views", 0);
            t.addProperty("readperm", 0);
            st.table("threads").add(t);
            for (int i = 0; i < n; i++) {
                addPost(st, tid * 100 + i, tid, i == 0 ? authorid : 1 + i % 4, "楼层" + i);
            }
        }
    }

    static void addPost(Store st, int pid, int tid, int authorid, String message) {
        JsonObject p = new JsonObject();
        p.addProperty("pid", pid);
        p.addProperty("tid", tid);
        p.addProperty("authorid", authorid);
        p.addProperty("message", message);
        p.addProperty("dateline", 1717000000 + pid);
        p.addProperty("first", pid % 100 == 0 ? 1 : 0);
        synchronized (st) {
            st.table("posts").add(p);
        }
    }
}
