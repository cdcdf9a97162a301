package com.rallevel.zuanke8;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.rallevel.zuanke8.view.SwipeBackLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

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
    }
}
