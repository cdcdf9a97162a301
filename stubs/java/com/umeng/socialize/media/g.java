// Stand-in for the share SDK's image media, under the name the app uses: an image from a resource id.
package com.umeng.socialize.media;

import android.content.Context;

public class g {
    public final Context context;
    public final int resId;

    public g(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }
}
