package com.rallevel.zuanke8;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.entity.UserInfoEntity;

import forumstub.ForumServer;

import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

/** The forum server replacement for the tests, and waiting for the app's requests under Robolectric. */
public final class TestEnv {
    private static ForumServer server;
    private static Application serverApp;

    /**
     * The server replacement, started afresh from its seed for each test (each test has its own
     * App); the app is pointed at it, xUtils at this test's App.
     */
    public static synchronized ForumServer server() {
        try {
            if (serverApp != RuntimeEnvironment.getApplication()) {
                if (server != null) {
                    server.stop();
                }
                server = ForumServer.start();
                serverApp = RuntimeEnvironment.getApplication();
                forgetXApp();
                x.Ext.init(serverApp);
            }
            server.point();
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** xUtils keeps the first Application it is given; each test has its own. */
    public static void forgetXApp() throws Exception {
        Field app = x.Ext.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, null);
    }

    /** Logs in on the server replacement and hands the answer to UserInfo, as LoginActivity does. */
    public static void login(String name, String pass) {
        try {
            URL url = new URL(server().restBase() + "User/UserLogin?UserName=" + URLEncoder.encode(name, "UTF-8")
                    + "&UserPass=" + URLEncoder.encode(pass, "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(out);
            }
            UserInfoEntity.Entity entity = Result.parseToT(out.toString("UTF-8"), UserInfoEntity.Entity.class);
            UserInfo.getInstance().updateUserInfo(entity.data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void logout() {
        UserInfo.getInstance().clearUserInfo();
    }

    /** Idles the main looper, letting request threads run, until cond holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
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
