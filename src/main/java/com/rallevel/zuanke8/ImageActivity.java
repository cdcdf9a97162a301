/*
 * Shows one full-screen image from the intent's "url" and lets the user save it to the gallery.
 * Glide loads the image through a screen-fit transform into a target that keeps the loaded
 * drawable in resource. A long press opens a bottom dialog whose save button draws that drawable
 * into a bitmap, adds it to MediaStore and starts a media scan. The bitmap is kept for later saves
 * and recycled in onDestroy.
 */
package com.rallevel.zuanke8;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.rallevel.zuanke8.view.RemindDialog;
import com.rallevel.zuanke8.view.ScreenFitBitmapTransformation;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.layout_image)
public class ImageActivity extends BaseActivity {
    @ViewInject(R.id.a_i_iv)
    ImageView imageView;

    String url;
    ImageOptions options;
    MediaScannerConnection scanner;
    RemindDialog saveDialog=null;

    public ScreenFitBitmapTransformation transform =null;

    /**
     * Made on the first save and reused by later saves; recycled in onDestroy.
     */
    Bitmap bitmap=null;
    /**
     * Null until Glide delivers the image; the save button refuses to save while it is null.
     */
    GlideDrawable resource=null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the swipe-back gesture for this screen.
        swipeBackLayout.swipeEnabled=false;
        url=getIntent().getStringExtra("url");
        loadImage(this,url,imageView);
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSaveDialog();
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
    }

    public void loadImage(final Activity activity, String url, final ImageView imageView){
        // The transform is made once and reused by later loads.
        if (transform ==null){
            transform= new ScreenFitBitmapTransformation(activity);
        }
        // The disk cache keeps the transformed result, the error image replaces a failed load, and
        // the image appears without a fade.
        Glide.with(activity).load(url).error(R.mipmap.error)
                .fitCenter().diskCacheStrategy(DiskCacheStrategy.RESULT)
                .transform(transform).dontAnimate()
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        // Kept so the save button can draw it into a bitmap later.
                        ImageActivity.this.resource =resource;
                        imageView.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        // resource is not set on failure, so saving shows the cannot-save toast
                        // until a later load succeeds.
                        imageView.setImageDrawable(errorDrawable);
                    }
                });
    }

    private void showSaveDialog(){
        // The dialog and its buttons are built on the first long press and reused afterwards.
        if (saveDialog==null){
            View view=View.inflate(this,R.layout.dialog_saveimage,null);
            view.findViewById(R.id.d_s_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (saveDialog!=null){
                        saveDialog.dismiss();
                    }
                }
            });
            view.findViewById(R.id.d_s_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resource!=null){
                        if (bitmap==null){
                            // The bitmap matches the drawable's own size; the drawable is drawn
                            // into it through a canvas.
                            bitmap=Bitmap.createBitmap(resource.getIntrinsicWidth()
                                    ,resource.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas=new Canvas(bitmap);
                            resource.setBounds(0,0,bitmap.getWidth(),bitmap.getHeight());
                            resource.draw(canvas);
                        }
                        // Adds the bitmap to the system image store with an empty title and
                        // description.
                        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
                        // The scanner connects asynchronously: the scan starts in
                        // onMediaScannerConnected and the connection closes in onScanCompleted.
                        scanner=new MediaScannerConnection(ImageActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
                            @Override
                            public void onMediaScannerConnected() {
                                scanner.scanFile("/sdcard/image.jpg", "image/jpeg");
                            }
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                scanner.disconnect();
                            }
                        });
                        scanner.connect();
                        Toast.makeText(ImageActivity.this,"图片已保存,稍后会保存在系统相册里",Toast.LENGTH_SHORT).show();
                        if (saveDialog!=null){
                            saveDialog.dismiss();
                        }
                    }else {
                        Toast.makeText(ImageActivity.this,"暂不能保存",Toast.LENGTH_SHORT).show();
                    }

                }
            });
            // The dialog is as wide as the screen, sits at the bottom and uses the AnimBottom
            // style.
            saveDialog= new RemindDialog.Builder(this).setContentView(view)
                    .create(DensityUtil.getScreenWidth(), R.style.AnimBottom,Gravity.BOTTOM);
        }
        saveDialog.show();
    }

    @Event(value= R.id.a_i_back,type= View.OnClickListener.class)
    private void onBackClicked(View v){
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checking isRecycled before recycle skips a bitmap that was already recycled, and the
        // null check covers the case where the user never saved.
        if (bitmap!=null&&!bitmap.isRecycled()){
            bitmap.recycle();
        }
    }
}
