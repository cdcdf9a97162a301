// Stand-in for the share SDK's Weibo callback activity (no registry serves it): it takes the
// callback intent and finishes; no platform app is contacted.
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes at once; the SDK's relays Weibo's result.
        finish();
    }
}
