// Stand-in for the share SDK's Weibo callback activity (no registry serves it): a plain Activity.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
