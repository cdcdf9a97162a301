// Stand-in for the share SDK's ShareAction (no registry serves it): a share is taken by this stand-in,
// kept as the last share, and the listener hears onStart then onResult. No platform app is contacted.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    public static ShareAction last;

    public UMShareListener listener;
    public UMWeb media;
    public SHARE_MEDIA platform;

    public ShareAction(Activity activity) {
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    /**
     * Both callbacks run at once here; the Umeng SDK opens the platform app and reports later.
     */
    public void share() {
        last = this;
        if (listener != null) {
            listener.onStart(platform);
            listener.onResult(platform);
        }
    }
}
