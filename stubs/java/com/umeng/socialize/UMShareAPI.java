// Stand-in for the share SDK's UMShareAPI (no registry serves it): one instance per application.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void release() {
    }

    /**
     * Empty here, unlike the SDK, which relays share results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
