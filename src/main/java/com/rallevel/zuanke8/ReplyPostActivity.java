/*
 * Lets the user write a reply in a rich-text HTML editor, add pictures and links, and post it to a
 * thread. Toolbar clicks call the editor's formatting commands and flip flags that drive button
 * images. Pictures come from the camera or gallery through onActivityResult, are scaled, saved as
 * JPEG and uploaded, then inserted as <img> tags, with imageTags recording each one's [attach]
 * code; links record their [url] codes in linkTags the same way. On submit the HTML is rewritten
 * back into those codes and sent through CommonResultEntity, whose type-0 callbacks close the
 * screen on success.
 */
package com.rallevel.zuanke8;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.entity.CommonResultEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;
import com.rallevel.zuanke8.util.AppStorage;
import com.rallevel.zuanke8.view.LoadingDialog;
import com.rallevel.zuanke8.view.RemindDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 回复帖子
 */
@ContentView(R.layout.activity_replypost)
public class ReplyPostActivity extends BaseActivity {

    @ViewInject(R.id.a_p_tvcount)
    TextView countText;

    @ViewInject(R.id.a_p_iva)
    ImageView imageButton;

    @ViewInject(R.id.a_p_ivitalic)
    ImageView italicButton;

    @ViewInject(R.id.a_p_ivh1)
    ImageView h1Button;

    @ViewInject(R.id.a_p_ivh2)
    ImageView h2Button;

    @ViewInject(R.id.a_p_rich)
    RichEditor editor;

    //顶部panel
    @ViewInject(R.id.a_p_top)
    LinearLayout topPanel;

    //蓝色
    @ViewInject(R.id.a_p_ivblue)
    ImageView blueButton;

    //红色
    @ViewInject(R.id.a_p_ivred)
    ImageView redButton;

    /**
     * Thread id from the "tid" extra, sent as the target of the reply.
     */
    String threadId;

    //文件存储
    AppStorage fileHelper = null;

    /**
     * 工具类是否显示
     */
    boolean toolbarVisible = false;

    /**
     * 编辑器是否启动
     */
    boolean editorToggled = false;

    //斜体开启
    boolean italicOn = false;

    //H1开启
    boolean h1On = false;

    //H2开启
    boolean h2On = false;

    //蓝色
    boolean blueOn = false;

    //红色
    boolean redOn = false;

    /**
     * 选择图片弹窗
     */
    View pickerView = null;
    /**
     * Shared by image upload and reply submission and created on first use; the upload's
     * onFinished and onRequestFinished dismiss it.
     */
    LoadingDialog loadingDialog = null;


    /**
     * Forum id from the "fid" extra, sent with every image upload. getStringExtra returns null
     * when the extra is missing, which replaces this "" default.
     */
    String forumId = "";

    /**
     * Set in onCreate to the screen width minus a 10dp margin on each side. For example, a 1080px
     * screen at density 3 gives 1080 - 30*2 = 1020.
     */
    int maxImageWidth = 0;

    /**
     * Built on the first image click and reused afterwards.
     */
    RemindDialog pictureDialog = null;


    /**
     * Camera output file, assigned before each camera launch and read back when request 101
     * returns. It is deleted once its picture has been re-encoded.
     */
    File tempFile = null;

    /**
     * Maps each "[attach]aId[/attach]\r\n" code to the exact <img> HTML inserted for it.
     * encodeImageTags replaces each value with its key.
     */
    public HashMap<String, String> imageTags;

    /**
     * Most recent Uri picked from the gallery.
     */
    public Uri imageUri = null;

    RemindDialog linkDialog = null;

    /**
     * Created on the first link insertion and null until then; encodeLinkTags allows for the null
     * case.
     */
    public HashMap<String, String> linkTags;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        threadId = getIntent().getStringExtra("tid");
        forumId = getIntent().getStringExtra("fid");

        //初始化存储
        fileHelper = new AppStorage(this);


        editor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
                // Shows the length of the string the editor reports, recomputed on every change.
                countText.setText(text.length() + "字");
            }
        });
        editor.setEditorHeight(200);
        editor.setPlaceholder("请输入正文");
        editor.focusEditor();

        imageTags = new HashMap<>();

        // maxImageWidth is later passed to scaleBitmap so uploaded pictures are no wider than the
        // editor area.
        maxImageWidth = DensityUtil.getScreenWidth() - DensityUtil.dip2px(10) * 2;
    }

    //取消按钮
    @Event(R.id.a_p_cancel)
    private void onCancelClick(View view) {
        this.finish();
    }

    //发表按钮
    @Event(R.id.a_p_submit)
    private void onSubmitClick(View view) {

        // A null result from getHtml and an all-blank one both end in the same "enter content"
        // toast.
        if (editor.getHtml() != null) {
            String str = editor.getHtml().trim();
            if (!str.equals("")) {

                // Only exact copies of the recorded <img> and <a> strings turn back into codes.
                // Any markup the editor has rewritten stays as HTML.
                str = encodeImageTags(str);
                str = encodeLinkTags(str);

                // Every <br> becomes \r and every &nbsp; becomes a space. These patterns hold no
                // regex metacharacters, so replaceAll matches them literally.
                str = str.replaceAll("<br>", "\r");
                str = str.replaceAll("&nbsp;", " ");

                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(this);
                }
                loadingDialog.show();
                // Type 0 tags this request in onRequestResult, onRequestError and onRequestFinished. The
                // loading dialog is dismissed in onRequestFinished.
                new CommonResultEntity(this).requestReplyPost(threadId, str, 0);

            } else {
                Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 编码.将附件编码回[attach]xxx[/attach]
     */
    public String encodeImageTags(String source) {
        String str = source;
        if (imageTags != null) {
            for (String key : imageTags.keySet()) {
                str = str.replace(imageTags.get(key), key);
            }
        }
        return str;
    }

    //将链接编码回[url=xxx]xxx[/url]
    public String encodeLinkTags(String source) {
        String str = source;
        if (linkTags != null) {
            for (String key : linkTags.keySet()) {
                str = str.replace(linkTags.get(key), key);
            }
        }
        return str;
    }

    //工具栏切换
    @Event(R.id.a_p_a)
    private void onToolbarToggle(View view) {
        // The flag holds the current state. Showing the top panel also switches imageButton to its
        // focused background, and hiding the panel switches it back.
        toolbarVisible = !toolbarVisible;
        if (toolbarVisible) {
            imageButton.setBackgroundResource(R.mipmap.a_focus);
            topPanel.setVisibility(View.VISIBLE);
        } else {
            imageButton.setBackgroundResource(R.mipmap.a);
            topPanel.setVisibility(View.GONE);
        }
    }

    /**
     * edit控制
     */
    @Event(R.id.a_p_eidtbox)
    private void onEditorToggle(View view) {
        editorToggled = !editorToggled;
        // Each click runs the editor's bold command, which toggles bold at the cursor.
        editor.setBold();
    }

    //文字颜色--蓝色
    @Event(R.id.a_p_ivblue)
    private void onBlueToggle(View view) {
        blueOn = !blueOn;

        // The blue and red flags are independent, so the button clicked last decides the colour
        // applied. Turning a colour off always falls back to black.
        editor.setTextColor(blueOn ? Color.BLUE : Color.BLACK);
        blueButton.setSelected(blueOn);

    }

    //文字颜色--红色
    @Event(R.id.a_p_ivred)
    private void onRedToggle(View view) {
        redOn = !redOn;

        editor.setTextColor(redOn ? Color.RED : Color.BLACK);
        redButton.setSelected(redOn);
    }

    //斜体设置
    @Event(R.id.a_p_ivitalic)
    private void onItalicToggle(View view) {
        italicOn = !italicOn;

        // The editor toggles italic on its own. italicOn only chooses which button image is shown.
        editor.setItalic();
        italicButton.setBackgroundResource(italicOn ? R.mipmap.italic_focus : R.mipmap.italic);
    }

    //h1
    @Event(R.id.a_p_ivh1)
    private void onH1Click(View view) {
        // No flag is kept here; each click applies heading level 1 to the current block.
        editor.setHeading(1);

    }

    //h2
    @Event(R.id.a_p_ivh2)
    private void onH2Click(View view) {
        editor.setHeading(2);

    }

    //插入图片
    @Event(R.id.a_p_iva)
    private void onImageClick(View view) {
        editor.setFocusable(true);
        if (pictureDialog == null) {
            // The picker dialog is inflated only once. Its listeners read the pictureDialog field,
            // which is assigned before the dialog can first be shown.
            pickerView = View.inflate(this, R.layout.dialog_selectpicture, null);

            //拍照
            pickerView.findViewById(R.id.d_s_1).setOnClickListener(new View.OnClickListener() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.M)
                public void onClick(View v) {
                    pictureDialog.dismiss();

                    // There are three camera paths. On API 23 exactly, the CAMERA permission is
                    // checked through PackageManager and a file Uri is used. Above 23, only
                    // storage permission is checked and a MediaStore content Uri is passed. Below
                    // 23, the camera opens directly with a file Uri.
                    int version = Build.VERSION.SDK_INT;

                    if (version == Build.VERSION_CODES.M) {

                        PackageManager pm = getPackageManager();
                        boolean permission = (PackageManager.PERMISSION_GRANTED ==
                                pm.checkPermission("android.permission.CAMERA", "com.rallevel.zhuankeba"));


                        if (permission) {
                            tempFile = null;
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            tempFile = fileHelper.getFile(System.currentTimeMillis() + ".jpg");
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                            startActivityForResult(intent, 101);

                        } else {
                            //拍照权限
                            String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            // Permission request code 100 makes onRequestPermissionsResult
                            // relaunch the camera with a file Uri. The 101 request below
                            // relaunches it with a MediaStore Uri.
                            requestPermissions(perms, 100);
                        }

                    } else if (version > Build.VERSION_CODES.M) {

                        if (ContextCompat.checkSelfPermission(ReplyPostActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(perms, 101);

                        } else {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            tempFile = null;
                            tempFile = fileHelper.getFile(System.currentTimeMillis() + ".jpg");

                            ContentValues contentValues = new ContentValues(1);
                            // The new row's DATA column holds tempFile's path, the same path
                            // onActivityResult later decodes.
                            contentValues.put(MediaStore.Images.Media.DATA, tempFile.getAbsolutePath());

                            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            startActivityForResult(intent, 101);
                        }


                    } else {
                        //立即去系统相机拍照
                        tempFile = null;
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        tempFile = fileHelper.getFile(System.currentTimeMillis() + ".jpg");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        startActivityForResult(intent, 101);
                    }
                }
            });


            pickerView.findViewById(R.id.d_s_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pictureDialog.dismiss();

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 100);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, 100);
                    }
                }
            });


            pictureDialog = new RemindDialog.Builder(ReplyPostActivity.this).
                    setContentView(pickerView).
                    createDefault();
        }

        pictureDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored without a message.
        if (resultCode == RESULT_OK) {

            //从相册获取图片
            if (requestCode == 100) {
                if (data == null) {
                    Toast.makeText(ReplyPostActivity.this, "选择图片失败", Toast.LENGTH_SHORT).show();
                } else {
                    Uri uri = data.getData();


                    if (uri != null) {


                        imageUri = uri;

                        //加载图片并压缩
                        Bitmap bitmap = loadBitmap(uri);
                        if (bitmap == null) {
                            Toast.makeText(ReplyPostActivity.this, "选择图片失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // scaleBitmap may return a new, smaller bitmap; only that one is recycled
                        // below.
                        bitmap = scaleBitmap(bitmap, maxImageWidth);

                        //保存图片
                        String path = saveBitmap(bitmap);

                        //回收
                        if (bitmap != null) {
                            bitmap.recycle();
                        }


                        //上传
                        uploadImage(path);


                    }
                }
            }
            //拍照回来
            else if (requestCode == 101) {
                // tempFile is null only if no camera launch has set it.
                if (tempFile == null) {
                    Toast.makeText(ReplyPostActivity.this, "获取图片失败", Toast.LENGTH_SHORT).show();
                } else {

                    Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                    if (bitmap == null) {
                        Toast.makeText(ReplyPostActivity.this, "获取图片失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // For example, a 4000x3000 photo with maxImageWidth 1020 is scaled by 0.255 to
                    // 1020x765. That copy is saved and uploaded, and the original capture file is
                    // deleted.
                    Bitmap scaled = scaleBitmap(bitmap, maxImageWidth);
                    String path = saveBitmap(scaled);
                    tempFile.delete();

                    //回收图片
                    bitmap.recycle();
                    scaled.recycle();

                    uploadImage(path);

                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Every permission asked for from onImageClick must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {

            if (requestCode == 100) {
                tempFile = null;
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                tempFile = fileHelper.getFile(System.currentTimeMillis() + ".jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(intent, 101);
            }

            //如果是存储权限
            else if (requestCode == 101) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                tempFile = null;
                tempFile = fileHelper.getFile(System.currentTimeMillis() + ".jpg");

                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, tempFile.getAbsolutePath());

                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, 101);
            }


        } else {
            Toast.makeText(this, "没有权限,请在设置里面修改相应权限", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 成比例缩放图片
     */
    private Bitmap scaleBitmap(Bitmap source, int maxWidth) {
        Bitmap bitmap = source;
        int width = source.getWidth();
        int height = source.getHeight();

        if (width >= maxWidth) {
            float scale = (float) maxWidth / width;
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);

            bitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
        }
        return bitmap;
    }

    /**
     * 保存图片到文件
     */
    private String saveBitmap(Bitmap bitmap) {

        BufferedOutputStream bos = null;


        String path = "";
        try {

            //随机图片名称
            File file = fileHelper.getFile(System.currentTimeMillis() + ".jpg");

            path = file.getAbsolutePath();


            bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);

            if (bos != null) {
                bos.flush();
                bos.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            path = "";
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return path;
    }


    /**
     * Returns null for a null Uri or when MediaStore cannot decode the image.
     */
    private Bitmap loadBitmap(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }


    //上传
    public void uploadImage(final String path) {
        if (path.equals("")) {
            Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
            return;
        }

        if (loadingDialog == null) loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        File file = new File(path);


        String url = ApiConfig.baseUrl + ApiConfig.upImage;

        SignedRequestParams params = new SignedRequestParams(this, url);
        params.addQueryStringParameter("Ext", file.getName());
        params.addQueryStringParameter("fid", forumId);

        params.setMultipart(true);
        params.addBodyParameter("filedata", file);

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {

                Log.v("111", "onSuccess--" + result);
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("ResultCode");
                    String msg = json.getString("ResultMessage");


                    // A ResultCode of 1 means success. Only then is the picture inserted and its
                    // code recorded. The server message is toasted in either case, while a JSON
                    // parse failure only prints a stack trace.
                    if (code == 1) {
                        JSONObject data = json.getJSONObject("data");
                        JSONObject ret = data.getJSONObject("ret");
                        String aId = ret.getString("aId");

                        //插入图片url
                        editor.insertImage(path, "上传图片");

                        // This string must match the HTML that insertImage produced character for
                        // character, or encodeImageTags will not find it on submit.
                        String imgTag = "<img src=\"" + path + "\" alt=\"上传图片\">";
                        String imgCode = "[attach]" + aId + "[/attach]\r\n";

                        Log.v("111", "imgTag--" + imgTag + "..." + imgCode);

                        imageTags.put(imgCode, imgTag);


                    }

                    Toast.makeText(ReplyPostActivity.this, msg, Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.v("111", "onError--" + ex.toString());
                Toast.makeText(ReplyPostActivity.this, "上传图片失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // The xUtils callback reaches onFinished after success, error or cancellation, so
                // the dialog is always closed.
                loadingDialog.dismiss();
            }
        });
    }


    //插入超链接
    @Event(R.id.a_p_alink)
    private void onLinkClick(View view) {
        // The link dialog is built once. The input fields are cleared after each successful
        // insert, so the dialog reopens empty.
        if (linkDialog == null) {
            View linkView = View.inflate(ReplyPostActivity.this, R.layout.dialog_addlink, null);

            final EditText tagText = linkView.findViewById(R.id.d_a_tag);
            final EditText addressText = linkView.findViewById(R.id.d_a_address);

            //确定添加
            linkView.findViewById(R.id.d_a_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String tag = tagText.getText().toString().trim();
                    String address = addressText.getText().toString().trim();

                    if (tag != null && address != null &&
                            !tag.equals("") && !address.equals("")) {
                        linkDialog.dismiss();
                        editor.insertLink(address, tag);

                        if (linkTags == null) {
                            linkTags = new HashMap<>();
                        }
                        // Both strings are built from the same trimmed input. For example, name
                        // "docs" and address "addr" give <a href="addr">docs</a> mapped to
                        // [url=addr]docs[/url]. The anchor must equal the editor's inserted HTML
                        // exactly for encodeLinkTags to replace it.
                        String linkTag = "<a href=\"" + address + "\">" + tag + "</a>";

                        String linkCode = "[url=" + address + "]" + tag + "[/url]";
                        linkTags.put(linkCode, linkTag);


                        tagText.setText("");
                        addressText.setText("");
                    } else {
                        Toast.makeText(ReplyPostActivity.this, "名称和地址不能为空", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            //取消添加
            linkView.findViewById(R.id.d_a_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linkDialog.dismiss();
                }
            });

            linkDialog = new RemindDialog.Builder(ReplyPostActivity.this).setContentView(linkView).createDefault();
        }

        linkDialog.show();


    }


    @Override
    public void onRequestResult(Result result, int type) {
        // Type 0 is the reply post sent by onSubmitClick. Success reports RESULT_OK to the
        // launching activity and closes this one; other types are ignored.
        switch (type) {
            case 0:
                setResult(RESULT_OK);
                finish();
                Toast.makeText(this, "回复成功", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onRequestError(com.rallevel.zuanke8.entity.Error error, int type) {
        super.onRequestError(error, type);
        // Shows the error's msg text for any failed request.
        Toast.makeText(this, error.msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestFinished(int type) {
        super.onRequestFinished(type);

        // The null check covers a callback arriving before any dialog was created. The soft
        // keyboard is then hidden using the decor view's window token.
        if (loadingDialog != null) loadingDialog.dismiss();


        InputMethodManager imm = (InputMethodManager) ReplyPostActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

    }
}
