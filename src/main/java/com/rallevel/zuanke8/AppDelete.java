/*
 * Application-like delegate that Tinker creates and drives in place of a real Application. On
 * attach it installs MultiDex and the Tinker patch support. In onCreate it starts Bugly, xUtils,
 * the saved user session, JPush and the share SDK, in that order. Any call that needs the real
 * Application goes through getApplication().
 */
package com.rallevel.zuanke8;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.rallevel.zuanke8.entity.UserInfo;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.tinker.loader.app.DefaultApplicationLike;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import org.xutils.x;

public class AppDelete extends DefaultApplicationLike {

    //微信
    {
        // An instance initializer, so these share-platform keys are registered once for each
        // delegate created, before the constructor body runs.
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        //微博
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET",
                "http://sns.whalecloud.com/sina2/callback");
        //QQ
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The last argument turns Bugly's debug mode off.
        Bugly.init(getApplication(), "YOUR_BUGLY_APP_ID", false);

        //XUtils
        x.Ext.init(getApplication());
        // Restores the stored login before any activity reads UserInfo.
        UserInfo.getInstance().loadUserInfo(getApplication());

        //JPush
        JPushInterface.setDebugMode(false);
        JPushInterface.init(getApplication());

        //分享
        UMShareAPI.get(getApplication());
    }

    /**
     * Tinker calls this constructor, passing the values it recorded while the app was starting.
     */
    public AppDelete(Application application, int tinkerFlags,
                     boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime,
                     long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime,
                applicationStartMillisTime, tinkerResultIntent);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        Log.v("111", "onBaseContext");
        // MultiDex is installed before the Tinker setup, so classes in secondary dex files can be
        // loaded.
        MultiDex.install(base);
        Beta.installTinker(this);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks) {
        // This delegate is not itself an Application, so the registration is forwarded to the real
        // one.
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }
}
