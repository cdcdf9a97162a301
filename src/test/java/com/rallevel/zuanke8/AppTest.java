/*
 * Starts the App the way the system does and checks that xUtils ends up holding this very
 * instance. It then builds LoginActivity and checks that the first child of its window's decor
 * view is the activity's own SwipeBackLayout. A drag that the system cancels must leave the layout
 * scrolled back to 0 and the activity still running.
 */
package com.rallevel.zuanke8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.rallevel.zuanke8.view.SwipeBackLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appStartsThroughTinkerAndScreensOpenInsideSwipeBack() throws Exception {
        // xUtils keeps the first App of the JVM; forget it, then start the App as the system does:
        // Tinker hands onCreate to AppDelete, which initialises xUtils with this App.
        TestEnv.forgetXApp();
        App app = (App) RuntimeEnvironment.getApplication();
        app.onCreate();
        assertSame(app, x.app());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewGroup decor = (ViewGroup) login.getWindow().getDecorView();
        assertTrue(decor.getChildAt(0) instanceof SwipeBackLayout);
        assertSame(login.swipeBackLayout, decor.getChildAt(0));
        // a swipe that the system cancels puts the screen back
        long t = SystemClock.uptimeMillis();
        // Each row is {action, x}, with y fixed at 300: down at x 10, moves to 100 and 300, then a
        // cancel at 300.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_CANCEL, 300}})
            login.swipeBackLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 300, 0));
        // Lets the main looper run one second of posted work, so any settle animation can play out
        // before the frame below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        login.swipeBackLayout.computeScroll(); // the next frame
        assertEquals(0, login.swipeBackLayout.getScrollX());
        assertFalse(login.isFinishing());
    }
}
