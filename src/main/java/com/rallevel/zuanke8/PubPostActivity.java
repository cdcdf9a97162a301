/*
 * Runs the post-composition screen, where the user picks a subtitle from a server-fetched list,
 * types a title and rich-text body, and inserts links and uploaded images before handing off to
 * CommitPostActivity. Images come from the camera or gallery, are shrunk to fit the screen width
 * and saved as JPEG, then uploaded with the forum id and the subtitle hash. When an upload
 * answers, the image is put into the editor by its local path. On send, the editor HTML is
 * rewritten into the forum's markup, and its attachment descriptors are passed on with it. Shared
 * fields such as threadTypes, selectedFilter, filterHash, uploadedPath and attachIds carry state
 * between the click handlers, the activity-result callbacks and the request callbacks.
 */
package com.rallevel.zuanke8;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.zuanke8.entity.FilterEntity;
import com.rallevel.zuanke8.entity.ImageEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.util.AppStorage;
import com.rallevel.zuanke8.view.LoadingDialog;
import com.rallevel.zuanke8.view.RemindDialog;

import id.zelory.compressor.Compressor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import jp.wasabeef.richeditor.RichEditor;

import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Screen for composing a post. The editor holds HTML, and image and link tags are recorded in maps
 * keyed by their bbcode form. They are swapped to bbcode only at send time. Request results come
 * back through onRequestResult with flag 1 for the subtitle list and flag 2 for an image upload.
 */
@ContentView(R.layout.activity_pub)
public class PubPostActivity extends BaseActivity {
    /**
     * Created lazily, either on the first subtitle fetch or when onRequestResult needs an outer
     * instance to build a fallback FilterEntity.Info.
     */
    FilterEntity filterRequest;
    /**
     * Read from the launching intent in onCreate and forwarded unchanged to CommitPostActivity;
     * forumId is also sent with the subtitle fetch and with every image upload.
     */
    String forumId;
    String forumName;
    String readPermission;
    String readTitle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Swipe-back is switched off, so leaving goes through the back key or the top-bar click,
        // both of which call confirmExit.
        swipeBackLayout.swipeEnabled = false;

        // Must exist before any camera or gallery flow, since those call getFile, getUploadPicFile
        // and getUploadPicPath on it.
        fileHelper = new AppStorage(this);
        forumId = getIntent().getStringExtra("fid");
        forumName = getIntent().getStringExtra("fname");
        readPermission = getIntent().getStringExtra("readPerm");
        readTitle = getIntent().getStringExtra("readTitle");

        lineView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        editor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
                Log.v("111", "onTextChange--" + text);
                // Counts every character of the string the editor reports, which for RichEditor is
                // its HTML, so markup adds to the count.
                countView.setText(text.length() + "字");
            }
        });
        editor.setEditorHeight(200);

        editor.setPlaceholder("请输入正文");
        // linkTagMap is not created here but on the first inserted link, which is why
        // convertLinksToBbcode checks it for null.
        imageTagMap = new HashMap<>();
        attachDescMap = new HashMap<>();

        // Screen width minus a 10dp margin on each side; for example, a 1080px screen at density 3
        // gives 1080 - 30 * 2 = 1020px.
        maxImageWidth = DensityUtil.getScreenWidth() - DensityUtil.dip2px(10) * 2;
    }

    boolean topBarVisible = false;

    /**
     * Bound to the same id as topBar, so tapping that bar asks to leave just like the back key.
     */
    @Event(R.id.a_p_top)
    private void onBackButtonClick(View view) {
        confirmExit();
    }

    @Event(R.id.a_p_sfilter)
    private void onFilterClick(View view) {
        // Subtitles are fetched only while the list is empty. The fetch answers in onRequestResult with
        // flag 1, which opens the dialog itself.
        if (threadTypes != null && threadTypes.size() > 0) {
            showFilterDialog();
        } else {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
            }
            progressDialog.show();

            if (filterRequest == null) {
                filterRequest = new FilterEntity(this);
            }
            filterRequest.request(forumId, 1);
        }
    }

    /**
     * Built once on the first showFilterDialog call and then only re-shown; adapter is kept as a
     * field so the row click listener can redraw the list.
     */
    RemindDialog filterDialog = null;
    BaseAdapter adapter;

    /**
     * Called either from onFilterClick when threadTypes already has entries or from
     * onRequestResult after the list arrives, so the adapter always has a list to read.
     */
    public void showFilterDialog() {
        if (filterDialog == null) {
            View view = View.inflate(this, R.layout.dialog_filter, null);
            view.findViewById(R.id.dialog_f_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filterDialog.dismiss();
                    // selectedFilter was already set by the row tap, so the cancel button does not
                    // undo a choice; onSendClick reads it no matter which button closed the
                    // dialog.
                    if (selectedFilter != -1) {
                        secondTitleView.setText(Html.fromHtml(threadTypes.get(selectedFilter).typename));
                        secondTitleView.setTextColor(getResources().getColor(R.color.color_text_primary));
                    } else {
                        Toast.makeText(PubPostActivity.this, "请选择筛选标题", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            view.findViewById(R.id.dialog_f_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filterDialog.dismiss();
                }
            });

            ListView lv = view.findViewById(R.id.dialog_f_lv);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A tap only stores the index and redraws; the highlight itself is applied in
                    // getView.
                    selectedFilter = i;
                    adapter.notifyDataSetChanged();
                }
            });
            adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    // Reads the field on every call, so a list replaced in onRequestResult is picked up
                    // without a new adapter.
                    return threadTypes.size();
                }

                @Override
                public Object getItem(int i) {
                    // Returns the position rather than the Info, since nothing reads items through
                    // the adapter.
                    return i;
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    if (view == null) {
                        view = View.inflate(PubPostActivity.this, R.layout.dialog_item_filter, null);
                    }

                    LinearLayout ll = view.findViewById(R.id.dialog_item_f_ll);
                    TextView tv = view.findViewById(R.id.dialog_item_f_tv);
                    tv.setText(Html.fromHtml(threadTypes.get(i).typename));

                    // Both branches set colour and background, so a recycled row never keeps the
                    // highlight of the row it showed before.
                    if (i == selectedFilter) {
                        tv.setTextColor(getResources().getColor(R.color.color_common_title));
                        ll.setBackgroundResource(R.drawable.drawable_red_stroke2);
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.color_text_primary));
                        ll.setBackgroundResource(R.drawable.drawable_gray_stroke);
                    }

                    return view;
                }
            };
            lv.setAdapter(adapter);

            // Full screen width, anchored to the bottom with the AnimBottom style.
            filterDialog = new RemindDialog.Builder(this).setContentView(view).create(DensityUtil.getScreenWidth(), R.style.AnimBottom, Gravity.BOTTOM);
        }
        filterDialog.show();
    }

    /**
     * Asks for confirmation only when the body HTML or the title is non-blank; a chosen subtitle
     * alone does not count as unsaved work, and a null HTML is treated as empty.
     */
    public void confirmExit() {
        if ((editor.getHtml() != null && !editor.getHtml().trim().equals("")) || !titleEdit.getText().toString().trim().equals("")) {
            new RemindDialog.Builder(this).setTitle("提醒").setMessage("当前正在编辑中,确认要退出吗?").setPositiveButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).createDefault().show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Event(R.id.a_p_send)
    private void onSendClick(View view) {
        // getHtml is null until the editor has reported content, and that case gets its own
        // message.
        if (editor.getHtml() != null) {
            String content = editor.getHtml().trim();
            String title = titleEdit.getText().toString().trim();

            // All three are required: selectedFilter stays -1 until a subtitle row is tapped.
            if (content.equals("") || title.equals("") || selectedFilter == -1) {
                Toast.makeText(PubPostActivity.this, "填写信息不完整,副标题、标题、内容缺一不可", Toast.LENGTH_SHORT).show();
                return;
            }

            // Tag swaps run before the <br> and &nbsp; rewrites so the stored HTML strings still
            // match the content. Neither pattern holds a regex metacharacter, so replaceAll acts
            // literally here.
            String contentConverted = convertImagesToBbcode(content);
            contentConverted = convertLinksToBbcode(contentConverted);
            // For example "a<br>b&nbsp;c" becomes "a\rb c".
            contentConverted = contentConverted.replaceAll("<br>", "\r");
            contentConverted = contentConverted.replaceAll("&nbsp;", " ");

            Intent intent = new Intent(PubPostActivity.this, CommitPostActivity.class);
            intent.putExtra("fid", forumId);
            intent.putExtra("fname", forumName);
            intent.putExtra("readPerm", readPermission);
            intent.putExtra("readTitle", readTitle);
            intent.putExtra("title", title);
            intent.putExtra("content", contentConverted);

            // May be an empty string when onRequestResult added a subtitle named after the forum.
            intent.putExtra("filterId", threadTypes.get(selectedFilter).typeid);
            // attachIds was just rebuilt by convertImagesToBbcode, so it lists only images still
            // present in this content; the ArrayList goes through the Serializable overload of
            // putExtra.
            intent.putExtra("list", attachIds);

            startActivity(intent);
        } else {
            Toast.makeText(PubPostActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps each attach bbcode tag to the exact <img> HTML the editor received for that upload.
     */
    public HashMap<String, String> imageTagMap;
    /**
     * Maps the same attach bbcode tag to the form-field name attachnew[aId][description] sent with
     * the post.
     */
    public HashMap<String, String> attachDescMap;
    /**
     * Maps each url bbcode tag to the <a> HTML built for it; null until the first link is added.
     */
    public HashMap<String, String> linkTagMap;

    /**
     * Clears attachIds and then, for each uploaded image whose HTML still appears in content,
     * records its descriptor and swaps the tag. Images deleted from the editor are skipped, so
     * their attachments are not sent. With a key for aId 57, content holding its <img> yields one
     * attachnew[57][description] entry and the bbcode in its place.
     */
    public String convertImagesToBbcode(String content) {
        attachIds.clear();
        if (imageTagMap != null) {
            for (String bbcodeTag : imageTagMap.keySet()) {
                String htmlTag = imageTagMap.get(bbcodeTag);

                if (content.contains(htmlTag)) {
                    String attachDesc = attachDescMap.get(bbcodeTag);
                    if (attachDesc != null && !attachDesc.equals("")) {
                        attachIds.add(attachDesc);
                    }

                    // String.replace swaps every literal occurrence, so an image that appears
                    // twice becomes two attach tags but adds only one descriptor.
                    content = content.replace(htmlTag, bbcodeTag);
                }
            }
        }
        return content;
    }

    /**
     * Each recorded link is replaced whether or not it is still present; a missing one leaves
     * content unchanged.
     */
    public String convertLinksToBbcode(String content) {
        if (linkTagMap != null) {
            for (String bbcodeTag : linkTagMap.keySet()) {
                String htmlTag = linkTagMap.get(bbcodeTag);

                content = content.replace(htmlTag, bbcodeTag);
            }
        }
        return content;
    }

    @Event(R.id.a_p_switch)
    private void onToggleTopBar(View view) {
        // Each click flips the flag; true shows topBar with the focused icon, false removes it
        // from layout with GONE.
        topBarVisible = !topBarVisible;
        if (topBarVisible) {
            switchIcon.setBackgroundResource(R.mipmap.a_focus);
            topBar.setVisibility(View.VISIBLE);
        } else {
            switchIcon.setBackgroundResource(R.mipmap.a);
            topBar.setVisibility(View.GONE);
        }
    }

    boolean sourceMode = false; //模式转换

    @Event(R.id.a_p_isource)
    private void onToggleSourceMode(View view) {
        sourceMode = !sourceMode;
        editor.setBold();
    }

    boolean italicMode = false; //当前为斜体模式

    @Event(R.id.a_p_italic)
    private void onItalicClick(View view) {
        // italicMode follows click parity: each click flips it and calls setItalic, and the icon
        // is picked from the flag, not read back from the editor.
        italicMode = !italicMode;
        editor.setItalic();
        italicIcon.setBackgroundResource(italicMode ? R.mipmap.italic_focus : R.mipmap.italic);
    }

    @Event(R.id.a_p_h1)
    private void onHeading1Click(View view) {
        editor.setHeading(1);
    }

    @Event(R.id.a_p_h2)
    private void onHeading2Click(View view) {
        editor.setHeading(2);
    }

    boolean blueSelected = false;
    boolean headingFlag = false;
    boolean blueToggled = false;    //蓝色模式
    boolean redToggled = false;     //红色模式

    @Event(R.id.a_p_blue)
    private void onBlueClick(View view) {
        // Each colour button keeps its own flag; turning one off sets black and leaves the other
        // button's flag and icon as they were.
        blueToggled = !blueToggled;
        editor.setTextColor(blueToggled ? Color.BLUE : Color.BLACK);
        blueIcon.setSelected(blueToggled);
    }

    @Event(R.id.a_p_red)
    private void onRedClick(View view) {
        redToggled = !redToggled;
        editor.setTextColor(redToggled ? Color.RED : Color.BLACK);
        redIcon.setSelected(redToggled);
    }

    View pickerView = null;
    RemindDialog imagePickDialog = null;    //弹窗
    /**
     * Zero until onCreate sets it from the screen width.
     */
    int maxImageWidth = 0;

    @Event(R.id.a_p_image)
    private void onPickImageClick(View view) {
        editor.setFocusable(true);

        // The picker dialog and its listeners are built once and reused on later clicks.
        if (imagePickDialog == null) {
            pickerView = View.inflate(this, R.layout.dialog_selectpicture, null);
            pickerView.findViewById(R.id.d_s_1).setOnClickListener(new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onClick(View view) {
                    imagePickDialog.dismiss();
                    int sdkInt = Build.VERSION.SDK_INT; // 6.0

                    // A millisecond timestamp names both the capture file and, in
                    // onActivityResult, the compressed copy.
                    cameraFileName = System.currentTimeMillis() + ".jpeg";
                    // Three paths by API level. Exactly 23 checks the camera permission and passes
                    // a file Uri, requesting permissions with code 100. Above 23 checks storage
                    // permission and passes a MediaStore content Uri, since file Uris given to
                    // other apps are rejected from API 24 on, and requests permissions with code
                    // 101. Below 23 permissions are granted at install, so the file Uri is used
                    // directly.
                    if (sdkInt == Build.VERSION_CODES.M) {
                        if (getPackageManager().checkPermission("android.permission.CAMERA", "com.rallevel.zhuankeba") != PackageManager.PERMISSION_GRANTED) {
                            String[] permissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
                            requestPermissions(permissions, 100);
                        } else {
                            cameraFile = null;
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraFile = fileHelper.getFile(cameraFileName);
                            Uri uri = Uri.fromFile(cameraFile);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                            // Every camera path starts the capture with request code 101, and
                            // onActivityResult reads cameraFile to find the photo.
                            startActivityForResult(cameraIntent, 101);
                        }
                    } else if (sdkInt > Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(PubPostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            String[] permissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
                            requestPermissions(permissions, 101);

                        } else {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraFile = null;
                            cameraFile = fileHelper.getFile(cameraFileName);

                            ContentValues contentValues = new ContentValues(1);
                            contentValues.put(MediaStore.Images.Media.DATA, cameraFile.getAbsolutePath());

                            // The inserted row's DATA column points at cameraFile, so the camera
                            // writes through the returned Uri and the photo can later be decoded
                            // from cameraFile's path.
                            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            startActivityForResult(cameraIntent, 101);
                        }
                    } else {
                        cameraFile = null;
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraFile = fileHelper.getFile(cameraFileName);
                        Uri uri = Uri.fromFile(cameraFile);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        startActivityForResult(cameraIntent, 101);
                    }
                }
            });
            pickerView.findViewById(R.id.d_s_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    imagePickDialog.dismiss();
                    // Both gallery intents answer with request code 100 in onActivityResult; that
                    // code does not clash with permission code 100, which comes back through a
                    // different callback.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { // 适配7.0
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 100);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, 100);
                    }
                }
            });

            imagePickDialog = new RemindDialog.Builder(this).setContentView(pickerView).createDefault();
        }
        imagePickDialog.show();
    }

    File cameraFile = null;
    AppStorage fileHelper = null;
    String cameraFileName = "";
    /**
     * Stored when a gallery image is chosen; nothing in this class reads it afterwards.
     */
    public Uri pendingUri = null;   //选中的图片Uri
    /**
     * Holds the path of the most recent upload; the flag-2 response builds the <img> tag from it.
     */
    String uploadedPath = "";       //上传的文件路径

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick or capture is dropped without a message.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == 100) {   // 本地相册
            if (data == null) {
                Toast.makeText(this, "选择图片失败", Toast.LENGTH_SHORT).show();
                return;
            }

            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            pendingUri = uri;

            //缩放并保存图片
            Bitmap bitmap = loadBitmapFromUri(uri);
            if (bitmap == null) {
                Toast.makeText(this, "选择图片失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // After this, bitmap refers to the scaled result; only that reference is recycled
            // below.
            bitmap = scaleBitmap(bitmap, maxImageWidth);

            // An empty string comes back on write failure, and uploadImage turns that into an
            // error toast.
            String newPath = saveBitmapToFile(bitmap);

            if (bitmap != null) {
                bitmap.recycle();
            }
            uploadImage(newPath);
        } else if (requestCode == 101) {   // 相机上传
            if (cameraFile != null) {
                Bitmap sourceBitmap = BitmapFactory.decodeFile(cameraFile.getAbsolutePath());
                if (sourceBitmap == null) {
                    Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Caps the width and keeps the aspect ratio: a 4000x3000 photo with maxImageWidth
                // 1020 scales by 0.255, giving 1020x765. Narrower photos keep their size.
                int width = sourceBitmap.getWidth();
                int height = sourceBitmap.getHeight();
                if (width >= maxImageWidth) {
                    width = maxImageWidth;
                    float scaleWidth = ((float) width / sourceBitmap.getWidth());
                    height = (int) (height * scaleWidth);
                }
                // Built from the same cameraFileName as the capture, inside the upload-picture
                // storage; this path is what gets uploaded.
                String compressName = fileHelper.getUploadPicFile(cameraFileName).getAbsolutePath();

                try {
                    new Compressor(this)
                            .setMaxWidth(width)
                            .setMaxHeight(height)
                            .setQuality(75)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(fileHelper.getUploadPicPath())
                            .compressToFile(cameraFile);
                } catch (IOException e) {
                    // A compression failure is only printed, and the upload below still goes ahead
                    // with compressName.
                    e.printStackTrace();
                }

                // The original capture is removed once compressed; sourceBitmap was decoded only
                // to read its dimensions.
                cameraFile.delete();
                sourceBitmap.recycle();

                uploadImage(compressName);
            } else {
                Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Picks MB above 1 MB, else KB, each rounded up to two decimals. For example, 1572864 bytes
     * gives "1.5MB"; 512000 bytes gives 0.49 MB, which is not above 1, so it falls to "500.0KB";
     * exactly 1048576 bytes gives "1024.0KB".
     */
    public static String formatSize(long bytes) {
        BigDecimal filesize = new BigDecimal(bytes);
        BigDecimal megabyte = new BigDecimal(1024 * 1024);
        float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP)
                .floatValue();
        if (returnValue > 1)
            return (returnValue + "MB");
        BigDecimal kilobyte = new BigDecimal(1024);
        returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP)
                .floatValue();
        return (returnValue + "KB");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every permission in both request arrays (CAMERA and storage) must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            // Code 100 comes from the API 23 path and reuses its file Uri; code 101 comes from the
            // API 24+ path and reuses its MediaStore Uri. Both start the capture with request code
            // 101.
            if (requestCode == 100) {
                cameraFile = null;
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraFile = fileHelper.getFile(cameraFileName);
                Uri uri = Uri.fromFile(cameraFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(cameraIntent, 101);
            } else if (requestCode == 101) {

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraFile = null;
                cameraFile = fileHelper.getFile(cameraFileName);

                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, cameraFile.getAbsolutePath());

                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(cameraIntent, 101);

            }
        } else {
            // An empty result array or any denial lands here, and no capture is started.
            Toast.makeText(PubPostActivity.this, "没有权限,请在设置里面修改相应权限", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 按比例缩放图片
     *
     * @param origin        原图
     * @param maxImageWidth 最大宽度
     * @return 新的bitmap
     */
    private Bitmap scaleBitmap(Bitmap origin, int maxImageWidth) {
        // Returns the same bitmap when it is narrower than the limit; otherwise both axes are
        // scaled by one ratio. A 2040x1530 image with a 1020 limit gets ratio 0.5 and becomes
        // 1020x765, and a width exactly at the limit is still copied, at ratio 1.
        int oldWidth = origin.getWidth();
        if (oldWidth < maxImageWidth) {
            return origin;
        }

        int oldHeight = origin.getHeight();
        float ratio = (float) maxImageWidth / oldWidth;
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);
        return Bitmap.createBitmap(origin, 0, 0, oldWidth, oldHeight, matrix, true);
    }


    /**
     * 把图片写入文件并返回文件路径
     */
    private String saveBitmapToFile(Bitmap bm) {
        // Writes JPEG at quality 75 to a new millisecond-named file. It returns "" when getting or
        // writing the file fails.
        BufferedOutputStream bos = null;
        String newFileName = "";
        try {
            File file = fileHelper.getFile(System.currentTimeMillis() + ".jpg");
            newFileName = file.getAbsolutePath();
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
            if (bos != null) {
                bos.flush();    //刷新缓冲区
                bos.close();    //关闭流
            }
        } catch (Exception e) {
            e.printStackTrace();
            newFileName = "";
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return newFileName;
    }

    /**
     * Returns null for a null Uri or when decoding throws, which the caller reports as a failed
     * pick.
     */
    private Bitmap loadBitmapFromUri(Uri uri) {
        Bitmap newBitmap = null;
        if (uri != null) {
            try {
                newBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return newBitmap;
    }

    LoadingDialog progressDialog = null;

    /**
     * 上传图片
     */
    public void uploadImage(String newPath) {
        // The empty string is the failure value from saveBitmapToFile.
        if (newPath.equals("")) {
            Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(PubPostActivity.this);
        }
        progressDialog.show();

        // Set before the request goes out, and the flag-2 response reads it when it arrives, so
        // each answer pairs with whatever path this holds at that moment.
        uploadedPath = newPath;
        // Flag 2 routes the answer to onRequestResult. filterHash is still "" if subtitles were never
        // fetched.
        new ImageEntity(PubPostActivity.this).request(UserInfo.getInstance().UserID + "", forumId, uploadedPath, filterHash, 2);
    }

    RemindDialog linkDialog = null;

    @Event(R.id.a_p_link)
    private void onAddLinkClick(View view) {
        // Built once; after a successful insert both fields are cleared so the dialog can be
        // reused.
        if (linkDialog == null) {
            View linkView = View.inflate(this, R.layout.dialog_addlink, null);

            EditText tagEdit = linkView.findViewById(R.id.d_a_tag);
            EditText addressEdit = linkView.findViewById(R.id.d_a_address);
            linkView.findViewById(R.id.d_a_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String tag = tagEdit.getText().toString().trim();
                    String address = addressEdit.getText().toString().trim();
                    // Both the link text and the address must be non-empty after trimming.
                    if (tag != null && address != null && !tag.equals("") && !address.equals("")) {
                        linkDialog.dismiss();
                        editor.insertLink(address, tag);

                        if (linkTagMap == null) {
                            linkTagMap = new HashMap<>();
                        }

                        //提交时再转换
                        String htmlTag = "<a href=\"" + address + "\">" + tag + "</a>";
                        String bbcodeTag = "[url=" + address + "]" + tag + "[/url]";
                        linkTagMap.put(bbcodeTag, htmlTag);

                        tagEdit.setText("");
                        addressEdit.setText("");
                    } else {
                        Toast.makeText(PubPostActivity.this, "名称和地址不能为空", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            linkView.findViewById(R.id.d_a_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    linkDialog.dismiss();
                }
            });

            linkDialog = new RemindDialog.Builder(this).setContentView(linkView).createDefault();
        }
        linkDialog.show();
    }

    @Override
    public void onRequestResult(Result result, int flag) {
        // Flag 1 is the subtitle fetch started in onFilterClick; flag 2 is the upload started in
        // uploadImage.
        switch (flag) {
            case 1:
                dismissProgress();

                FilterEntity.Entity entity = (FilterEntity.Entity) result;
                // A missing or empty hash is treated as bad data: the list is not stored and the
                // dialog does not open.
                if (entity == null || entity.data == null || entity.data.hash == null || entity.data.hash.equals("")) {
                    Toast.makeText(PubPostActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (entity.data.threadtypes == null) {
                    entity.data.threadtypes = new ArrayList<>();
                }

                // The added entry has an empty typeid and the forum name as its label, so a forum
                // without subtitles still lets the send check pass.
                if (entity.data.threadtypes.size() == 0) { //没有副标题就补一个副标题
                    if (filterRequest == null) {
                        filterRequest = new FilterEntity(this);
                    }
                    FilterEntity.Info info = filterRequest.new Info();
                    info.typeid = "";
                    info.typename = forumName;
                    entity.data.threadtypes.add(info);
                }

                // Kept for every later image upload.
                filterHash = entity.data.hash;

                // Replacing the field is enough; the adapter's getCount and getView read it on
                // each call.
                threadTypes = entity.data.threadtypes;
                showFilterDialog();

                break;
            case 2:
                dismissProgress();

                ImageEntity.Entity imageResponse = (ImageEntity.Entity) result;
                String aId = imageResponse.data.ret.aId;//获取上传图片后返回的标示

                // The editor shows the local file path as the image source, and htmlTag below is
                // built to match that markup for the swap at send time.
                editor.insertImage(uploadedPath, "上传图片");

                String htmlTag = "<img src=\"" + uploadedPath + "\" alt=\"上传图片\">";
                // For aId 57 this gives "\r\n[attach]57[/attach]\r\n" as the key and
                // attachnew[57][description] as its descriptor.
                String bbcodeTag = "\r\n[attach]" + aId + "[/attach]\r\n";

                imageTagMap.put(bbcodeTag, htmlTag);
                attachDescMap.put(bbcodeTag, "attachnew[" + aId + "][description]");

                Toast.makeText(PubPostActivity.this, "上传成功", Toast.LENGTH_SHORT).show();

                break;
            default:
                break;
        }
    }

    /**
     * Checks for null and isShowing so it can be called from any response path.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onRequestError(com.rallevel.zuanke8.entity.Error error, int flag) {
        // Used for failures of both flags; the server's message is shown as is.
        progressDialog.dismiss();
        Toast.makeText(PubPostActivity.this, error.msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestFinished(int flag) {
    }

    @ViewInject(R.id.a_p_top)
    LinearLayout topBar;
    @ViewInject(R.id.a_p_tvcount)
    TextView countView;
    @ViewInject(R.id.a_p_iva)
    ImageView switchIcon;
    @ViewInject(R.id.a_p_ivitalic)
    ImageView italicIcon;
    @ViewInject(R.id.a_p_ivh1)
    ImageView heading1Icon;
    @ViewInject(R.id.a_p_ivh2)
    ImageView heading2Icon;
    @ViewInject(R.id.a_p_line)
    View lineView;
    @ViewInject(R.id.a_p_title)
    EditText titleEdit;
    @ViewInject(R.id.a_p_rich)
    RichEditor editor;

    @ViewInject(R.id.a_p_ivblue)
    ImageView blueIcon;
    @ViewInject(R.id.a_p_ivred)
    ImageView redIcon;

    @ViewInject(R.id.a_p_secondtitle)
    TextView secondTitleView;
    @ViewInject(R.id.a_p_headerll)
    LinearLayout headerLayout;

    /**
     * Empty until the first fetch, then replaced whole in onRequestResult.
     */
    public ArrayList<FilterEntity.Info> threadTypes = new ArrayList<>();
    /**
     * Index into threadTypes of the chosen subtitle, or -1 while none is chosen.
     */
    int selectedFilter = -1;

    /**
     * Empty until the first subtitle response, then sent with each image upload.
     */
    String filterHash = "";

    /**
     * Rebuilt on each send by convertImagesToBbcode and forwarded as the "list" extra.
     */
    ArrayList<String> attachIds = new ArrayList<>();


}
