/*
 * Shows one image beside a TextView's text, configured from XML attributes. The constructor reads
 * the image, an optional target width and height, and a side (left, top, right or bottom).
 * applyDrawable then turns the image into a bitmap drawable, scaled to the target size when both
 * dimensions are set. It places that drawable as the compound drawable on the chosen side.
 */
package com.rallevel.zuanke8.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rallevel.zuanke8.R;

public class ShowImageTextView extends TextView {
    // 常量
    public static final int LEFT = 1;
    public static final int TOP = 2;
    public static final int RIGHT = 3;
    public static final int BOTTOM = 4;

    // 图片
    private Drawable image;
    /**
     * Zero means the size was not given; scaling happens only when both width and height are
     * nonzero.
     */
    private int imageHeight;
    private int imageWidth;
    // 图片位置
    private int drawablePosition;

    public ShowImageTextView(Context context) {
        this(context, null);
    }

    public ShowImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 获取自定义属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShowImageTextView);
        imageWidth = typedArray.getDimensionPixelSize(R.styleable.ShowImageTextView_imageWidth, 0);
        imageHeight = typedArray.getDimensionPixelSize(R.styleable.ShowImageTextView_imageHeight, 0);
        image = typedArray.getDrawable(R.styleable.ShowImageTextView_image);
        drawablePosition = typedArray.getInt(R.styleable.ShowImageTextView_position, LEFT);
        // 回收
        typedArray.recycle();
        // TextView显示图片
        applyDrawable();
    }

    /**
     * 在TextView上显示图片
     */
    public void applyDrawable() {
        // The cast requires the image attribute to resolve to a BitmapDrawable.
        if (image != null) {
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            Drawable drawableImage = null;
            if ((imageWidth != 0) && (imageHeight != 0)) {
                drawableImage = new BitmapDrawable(getResources(), scaleBitmap(bitmap, imageWidth, imageHeight));
            } else {
                // Without both target dimensions, the bitmap keeps its own width and height.
                Bitmap resizeBmp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                drawableImage = new BitmapDrawable(getResources(), resizeBmp);
            }
            // switch position

            switch (drawablePosition) {
                case LEFT:
                    this.setCompoundDrawablesWithIntrinsicBounds(drawableImage, null, null, null);
                    this.setCompoundDrawablePadding(5);
                    break;
                case TOP:
                    this.setCompoundDrawablesWithIntrinsicBounds(null, drawableImage, null, null);
                    break;
                case RIGHT:
                    this.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableImage, null);
                    break;
                case BOTTOM:
                    this.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawableImage);
                    break;
            }
        }
    }

    /**
     * Width and height are scaled independently, so the aspect ratio can change. Example: 200x100
     * to 50x50 gives factors 0.25 and 0.5; the final true enables filtering.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}
