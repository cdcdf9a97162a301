/*
 * Builds xUtils image options for circular, center-cropped square thumbnails with one drawable
 * shown while loading and on failure.
 */
package com.rallevel.zuanke8.net;

import android.widget.ImageView;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;

public class ThumbnailOptionsBuilder extends ImageOptions.Builder {

    public ImageOptions createImageOptions(int size, int errorResId) {
        // size is taken in dp and converted to pixels for the current screen density, so 40 can
        // become 120 px on a 3x screen.
        setSize(DensityUtil.dip2px(size), DensityUtil.dip2px(size));
        setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP);
        setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        setUseMemCache(true);

        setLoadingDrawableId(errorResId);
        setFailureDrawableId(errorResId);
        setIgnoreGif(true);
        setCircular(true);
        return this.build();
    }
}
