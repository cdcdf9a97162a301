/*
 * Checks screens that run without the forum server: the about page shows its version and closes,
 * and the "more" page's back button finishes it. It also checks that the alarm page sets its
 * lock-screen window flags and takes a wake lock only when the screen is off, and that the Weibo
 * callback page finishes during setup. Each page is built directly with Robolectric; none goes
 * through TestEnv.open or server().
 */
package com.rallevel.zuanke8;

import static com.rallevel.zuanke8.TestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** The user pages that need no server: about, the "more" page, the alarm page, the Weibo callback. */
@RunWith(RobolectricTestRunner.class)
public class UserPagesTest {

    @Test
    public void aboutShowsManifestVersionAndRunsTheUpgradeCheck() {
        AboutMeActivity a = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        assertEquals("版本:v1.5", text(a, R.id.a_a_version));
        // The update check runs first, then close must finish the page.
        click(a, R.id.update);
        click(a, R.id.close);
        assertTrue(a.isFinishing());
    }

    @Test
    public void morePageBackButtonFinishes() {
        UserMoreActivity a = Robolectric.buildActivity(UserMoreActivity.class).setup().get();
        click(a, R.id.a_u_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void alarmShowsOverLockScreenAndWakesTheScreenOnlyWhenOff() {
        ActivityController<AlarmActivity> c = Robolectric.buildActivity(AlarmActivity.class).setup();
        int want = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with want checks that all four flags are set, whatever other flags the window
        // has.
        assertEquals(want, c.get().getWindow().getAttributes().flags & want);
        PowerManager pm = (PowerManager) c.get().getSystemService(Context.POWER_SERVICE);
        // With the screen interactive, a new intent takes no wake lock.
        shadowOf(pm).setIsInteractive(true);
        c.newIntent(new Intent(c.get(), AlarmActivity.class));
        assertNull(ShadowPowerManager.getLatestWakeLock());
        // With the screen off, a new intent takes a wake lock tagged "bright".
        shadowOf(pm).setIsInteractive(false);
        c.newIntent(new Intent(c.get(), AlarmActivity.class));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("bright", shadowOf(lock).getTag());
        // The lock is no longer held when newIntent returns.
        assertFalse(lock.isHeld());
    }

    @Test
    public void weiboCallbackActivityTakesTheCallbackAndCloses() {
        WBShareActivity a = Robolectric.buildActivity(WBShareActivity.class).setup().get();
        // The page finishes during setup, without any click.
        assertTrue(a.isFinishing());
    }
}
