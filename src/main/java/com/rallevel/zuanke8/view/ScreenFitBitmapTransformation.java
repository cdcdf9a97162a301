/*
 * Glide transformation that ignores the requested outWidth and outHeight and always targets the
 * screen width measured at construction. getId folds that width into the cache key, so results
 * made for different widths are kept apart.
 */
package com.rallevel.zuanke8.view;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Scales a picture to the screen's width, keeping its aspect ratio, for the full-screen viewer.
 */
public class ScreenFitBitmapTransformation extends BitmapTransformation {
    private int screenWidth;

    public ScreenFitBitmapTransformation(Activity activity) {
        super(activity);
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // A picture that is already screen-wide is returned untouched, and so is a zero-wide one,
        // which also avoids dividing by zero below.
        if (toTransform.getWidth() == screenWidth || toTransform.getWidth() == 0) {
            return toTransform;
        }
        // For example, 540x960 on a 1080 px screen gives 1080x1920; Math.max keeps a very flat
        // picture at least 1 px tall.
        int height = Math.max(1, Math.round((float) toTransform.getHeight() * screenWidth / toTransform.getWidth()));
        return Bitmap.createScaledBitmap(toTransform, screenWidth, height, true);
    }

    @Override
    public String getId() {
        return "ScreenFitBitmapTransformation" + screenWidth;
    }
}
