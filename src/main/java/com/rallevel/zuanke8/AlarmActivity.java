/*
 * Alarm screen that shows over the lock screen and turns the display on, both at creation and
 * whenever it is brought back with a new intent.
 */
package com.rallevel.zuanke8;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.view.WindowManager;

public class AlarmActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD //解锁
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED //锁屏时显示
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON //亮屏
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //保持常亮
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is taken only when the screen is off.
        if (!pm.isScreenOn()) {
            PowerManager.WakeLock mWakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            // ACQUIRE_CAUSES_WAKEUP lights the screen at the moment of acquiring, so the lock can
            // be released straight away. FLAG_KEEP_SCREEN_ON then keeps the display on while this
            // window is showing.
            mWakelock.acquire();	//亮屏
            mWakelock.release();	//释放
        }
    }
}
