/*
 * Drives the posting screens against the stub forum server as the user logged in by setUp (uid 2,
 * as the stored rows show). The flow covers choosing a forum and a read permission, composing in
 * the rich editor, previewing and submitting, replying and sending feedback. It also covers
 * refusals made on the device and refusals made by the server. The editor is a WebView whose page
 * never runs under Robolectric, so three helpers stand in for it: editor() fires the page-loaded
 * callback by hand, type() plays the callback the page would send while the user types, and js()
 * reads the last script the app sent. Each test checks both the intents and toasts the screens
 * produce and the rows the server stored.
 */
package com.rallevel.zuanke8;

import static com.rallevel.zuanke8.TestEnv.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallevel.zuanke8.entity.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import jp.wasabeef.richeditor.RichEditor;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    @Before
    public void setUp() {
        server();
        login("小明", "123456");
    }

    /** The editor page has loaded (under Robolectric its script never runs), so commands reach it. */
    static RichEditor editor(Activity screen) {
        RichEditor editor = screen.findViewById(R.id.a_p_rich);
        // Fired by hand with the editor's own asset address, as the page would fire it on load.
        shadowOf((WebView) editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // onCreate's commands, held until now
        return editor;
    }

    /** What the editor page reports while the user types. */
    static void type(RichEditor editor, String html) {
        shadowOf((WebView) editor).getWebViewClient().shouldOverrideUrlLoading(editor, "re-callback://" + Uri.encode(html));
    }

    static String js(RichEditor editor) {
        // Only the last script is kept, so callers assert right after the click that sent it; any
        // later command replaces it.
        return shadowOf((WebView) editor).getLastEvaluatedJavascript();
    }

    static File jpeg(File file, int w, int h) throws Exception {
        // Creates the parent folders first, then writes a black RGB JPEG of w by h pixels with
        // ImageIO.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Types the tag and address into the link dialog and presses its confirm button; whether the
     * dialog closes is left to the screen, as the blank-tag case shows.
     */
    static void fill(Dialog dialog, String tag, String address) {
        ((EditText) dialog.findViewById(R.id.d_a_tag)).setText(tag);
        ((EditText) dialog.findViewById(R.id.d_a_address)).setText(address);
        dialog.findViewById(R.id.d_a_sure).performClick();
    }

    /** The media store as it answers an app of target SDK 28 (legacy storage): it takes the capture's path. */
    public static class LegacyMediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * insert appends "1" to the collection URI, and that is the output URI the capture intent
         * must carry; the other operations return fixed values.
         */
        public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return "image/jpeg"; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static List<JsonObject> table(String name) {
        return server().store.table(name);
    }

    static JsonObject last(String name) {
        // Returns the newest row of a table by insertion order; fails when the table is empty.
        return table(name).get(table(name).size() - 1);
    }

    @Test
    public void choosesAForumToPostIn() throws Exception {
        SelectPlatActivity plat = open(SelectPlatActivity.class, new Intent());
        ListView list = plat.findViewById(R.id.a_s_lv);
        // The forum list arrives from the server asynchronously; three forums are expected.
        waitFor(() -> list.getCount() == 3);
        // Row 1 is the forum with fid 21, as the extras below confirm.
        list.performItemClick(null, 1, 1);
        // A fresh view from the adapter shows whether row 1 now carries the check mark.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.item_s_iv).getVisibility());
        click(plat, R.id.a_s_confirm);
        Intent next = next(SelectPermActivity.class);
        assertEquals("21", next.getStringExtra("fid"));
        assertEquals("优惠线报", next.getStringExtra("fname"));
    }

    @Test
    public void choosesAReadPermission() throws Exception {
        SelectPermActivity perm = open(SelectPermActivity.class, extras("fid", "11", "fname", "综合讨论区"));
        ListView list = perm.findViewById(R.id.a_s_lv);
        // 小明 is a 中级会员 (read access 50): no group above his own is offered.
        waitFor(() -> list.getCount() == 2);
        // Before any click, row 0 is the selected one.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.item_s_iv).getVisibility());
        // Row 1 is the group with read access 50, which is passed on below.
        list.performItemClick(null, 1, 1);
        click(perm, R.id.a_s_ok);
        Intent next = next(PubPostActivity.class);
        assertEquals("11", next.getStringExtra("fid"));
        assertEquals("综合讨论区", next.getStringExtra("fname"));
        assertEquals("50", next.getStringExtra("readPerm"));
        assertEquals("中级会员", next.getStringExtra("readTitle"));
    }

    @Test
    public void composesPreviewsAndSubmitsAThread() throws Exception {
        PubPostActivity pub = open(PubPostActivity.class, extras("fid", "21", "fname", "优惠线报", "readPerm", "50", "readTitle", "中级会员"));
        RichEditor editor = editor(pub);
        ((EditText) pub.findViewById(R.id.a_p_title)).setText("周末优惠");

        // Subtitle: the forum's types come from the server.
        click(pub, R.id.a_p_sfilter);
        // The subtitle types are fetched on the click, so the dialog exists only once the answer
        // has arrived.
        waitFor(() -> pub.filterDialog != null && pub.filterDialog.isShowing());
        ((ListView) pub.filterDialog.findViewById(R.id.dialog_f_lv)).performItemClick(null, 0, 0);
        // Item 0 is picked, then confirmed; its typeid 3 comes back as filterId in the preview.
        pub.filterDialog.findViewById(R.id.dialog_f_send).performClick();
        assertEquals("线报", text(pub, R.id.a_p_secondtitle));

        // A picture from the camera, compressed to the editor's width and uploaded.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // Both permissions are granted up front, so the camera starts without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(pub, R.id.a_p_image);
        // d_s_1 is the camera entry; d_s_2, used elsewhere, is the album.
        pub.imagePickDialog.findViewById(R.id.d_s_1).performClick();
        IntentForResult camera = shadowOf(pub).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes the 3000 by 1500 picture where the camera would have saved it, before the result
        // arrives.
        jpeg(pub.cameraFile, 3000, 1500);
        shadowOf(pub).receiveResult(camera.intent, Activity.RESULT_OK, null);
        toast("上传成功");
        String path = pub.uploadedPath;
        // The capture is deleted once its compressed copy has been uploaded.
        assertFalse(pub.cameraFile.exists());
        // Compressor subsamples by powers of two down towards the editor's width (300 px here).
        assertEquals(375, ImageIO.read(new File(path)).getWidth());
        assertTrue(js(editor).contains("RE.insertImage('" + path + "', '上传图片')"));
        // This is the aid the server gave the upload; the preview's bbcode must reference it.
        String aid = last("attachments").get("aid").getAsString();

        // A link, italic and bold.
        click(pub, R.id.a_p_link);
        fill(pub.linkDialog, "活动页", "http://127.0.0.1/act");
        assertTrue(js(editor).contains("RE.insertLink('http://127.0.0.1/act', '活动页')"));
        click(pub, R.id.a_p_italic);
        // Italic sends its toggle command and switches the icon to its focused drawable.
        assertEquals("javascript:RE.setItalic();", js(editor));
        assertEquals(R.mipmap.italic_focus, shadowOf(pub.findViewById(R.id.a_p_ivitalic).getBackground()).getCreatedFromResId());
        // a_p_isource sends the bold command.
        click(pub, R.id.a_p_isource);
        assertEquals("javascript:RE.setBold();", js(editor));

        // The body as the editor reports it, and its word count.
        String html = "周末&nbsp;满减<br><img src=\"" + path + "\" alt=\"上传图片\"><a href=\"http://127.0.0.1/act\">活动页</a>";
        type(editor, html);
        // The counter counts the raw HTML string the editor reports, tags and entities included,
        // not the visible characters.
        assertEquals(html.length() + "字", text(pub, R.id.a_p_tvcount));

        // Leaving with unsent text asks first; 取消 stays.
        pub.onBackPressed();
        // dialog() returns the latest dialog shown.
        Dialog ask = dialog();
        assertEquals("当前正在编辑中,确认要退出吗?", ((TextView) ask.findViewById(R.id.d_r_message)).getText().toString());
        ask.findViewById(R.id.d_r_negative).performClick();
        assertFalse(ask.isShowing());
        assertFalse(pub.isFinishing());
        // A swipe right does not leave either.
        long t = SystemClock.uptimeMillis();
        // Each row is {action, x}, with y at 300: a drag from x 10 to 600 that lifts there.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}})
            pub.swipeBackLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 300, 0));
        idle();
        // The layout never scrolled, so this screen ignores the swipe instead of leaving with
        // unsent text.
        assertEquals(0, pub.swipeBackLayout.getScrollX());
        assertFalse(pub.isFinishing());

        click(pub, R.id.a_p_send);
        Intent preview = next();
        // Traced from the HTML above: &nbsp; becomes a space and <br> becomes \r. The image tag
        // becomes \r\n[attach]aid[/attach]\r\n, hence the \r\r\n, and the anchor becomes a
        // [url=…]…[/url] pair.
        String bbcode = "周末 满减\r\r\n[attach]" + aid + "[/attach]\r\n[url=http://127.0.0.1/act]活动页[/url]";
        assertEquals(bbcode, preview.getStringExtra("content"));
        assertEquals("周末优惠", preview.getStringExtra("title"));
        assertEquals("3", preview.getStringExtra("filterId"));
        // The list holds one description field per picture still in the body.
        assertEquals(Arrays.asList("attachnew[" + aid + "][description]"), preview.getStringArrayListExtra("list"));

        // Preview and submit.
        CommitPostActivity commit = open(CommitPostActivity.class, preview);
        // The preview title joins the forum name and the thread title with \r.
        assertEquals("优惠线报\r周末优惠", text(commit, R.id.a_c_title));
        assertEquals("阅读权限  中级会员用户及以上用户组可以浏览", text(commit, R.id.a_c_readtitle));
        assertEquals(bbcode, text(commit, R.id.a_c_content));
        click(commit, R.id.a_c_submit);
        toast("发帖成功");
        Intent detail = next();
        // These are the thread and the post the server stored on submit.
        JsonObject thread = last("threads"), post = last("posts");
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(thread.get("tid").getAsString(), detail.getStringExtra("tid"));
        // The joined values are fid 21, authorid 2, the subject, readperm 50 and typeid 3,
        // separated by spaces.
        assertEquals("21 2 周末优惠 50 3", thread.get("fid") + " " + thread.get("authorid") + " " + thread.get("subject").getAsString()
                + " " + thread.get("readperm") + " " + thread.get("typeid"));
        String url = server().img("attach/" + aid + ".jpeg");
        // The server turns the bbcode back into HTML: \r and each \r\n become <br>, giving two
        // breaks before the picture and one after it. The attachment becomes an image at the
        // server's own address.
        assertEquals("周末 满减<br><br><img src=\"" + url + "\"><br><a href=\"http://127.0.0.1/act\">活动页</a>", post.get("message").getAsString());
        // The attachment is now bound to the new thread.
        assertEquals(thread.get("tid"), last("attachments").get("tid"));
    }

    @Test
    public void repliesWithAPictureAndALink() throws Exception {
        ReplyPostActivity reply = open(ReplyPostActivity.class, extras("tid", "101", "fid", "11"));
        RichEditor editor = editor(reply);
        // A picture from the album, uploaded through /Forum/UpImage.
        click(reply, R.id.a_p_iva);
        reply.pictureDialog.findViewById(R.id.d_s_2).performClick();
        IntentForResult album = shadowOf(reply).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        // A 200 by 100 picture, narrower than the editor, saved in the app's files folder.
        File photo = jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "album.jpg"), 200, 100);
        shadowOf(reply).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Uploading is asynchronous; the tag map fills once the server has answered.
        waitFor(() -> reply.imageTags.size() == 1);
        assertEquals("上传成功", toast());
        // img is the <img> tag inserted for the picture; splitting on the double quote yields its
        // src path.
        String img = reply.imageTags.values().iterator().next(), aid = last("attachments").get("aid").getAsString();
        byte[] stored = server().store.files.get("attach/" + aid + ".jpg");
        // The server stored exactly the bytes of the file the tag points at.
        assertArrayEquals(Files.readAllBytes(new File(img.split("\"")[1]).toPath()), stored);
        assertNotNull(ImageIO.read(new ByteArrayInputStream(stored)));
        assertTrue(js(editor).contains("RE.insertImage('" + img.split("\"")[1] + "', '上传图片')"));

        click(reply, R.id.a_p_alink);
        fill(reply.linkDialog, "原帖", "http://127.0.0.1/t");
        assertTrue(js(editor).contains("RE.insertLink('http://127.0.0.1/t', '原帖')"));

        type(editor, "同意" + img + "<a href=\"http://127.0.0.1/t\">原帖</a>");
        click(reply, R.id.a_p_submit);
        waitFor(reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        assertEquals("回复成功", toast());
        JsonObject post = last("posts");
        assertEquals(101, post.get("tid").getAsInt());
        // In the reply the picture follows the text directly, and one <br> separates it from the
        // link.
        assertEquals("同意<img src=\"" + server().img("attach/" + aid + ".jpg") + "\"><br><a href=\"http://127.0.0.1/t\">原帖</a>",
                post.get("message").getAsString());
        // The attachment is bound to the new post's pid.
        assertEquals(post.get("pid"), last("attachments").get("pid"));
    }

    @Test
    public void editorToolbarsTellTheEditorAndLightTheirIcons() throws Exception {
        // heading 1, heading 2, blue, red, italic: PubPostActivity's buttons, then ReplyPostActivity's
        int[][] buttons = {{R.id.a_p_h1, R.id.a_p_h2, R.id.a_p_blue, R.id.a_p_red, R.id.a_p_italic},
                {R.id.a_p_ivh1, R.id.a_p_ivh2, R.id.a_p_ivblue, R.id.a_p_ivred, R.id.a_p_ivitalic}};
        // Both screens are opened first; each is then checked in turn below with its own button
        // ids.
        Activity[] screens = {open(PubPostActivity.class, extras("fid", "21", "fname", "优惠线报")),
                open(ReplyPostActivity.class, extras("tid", "101", "fid", "11"))};
        for (int i = 0; i < 2; i++) {
            Activity a = screens[i];
            RichEditor editor = editor(a);
            // The icons share their ids on both screens, so one lookup serves both.
            View blue = a.findViewById(R.id.a_p_ivblue), red = a.findViewById(R.id.a_p_ivred), italic = a.findViewById(R.id.a_p_ivitalic);
            click(a, buttons[i][0]);
            assertEquals("javascript:RE.setHeading('1');", js(editor));
            click(a, buttons[i][1]);
            assertEquals("javascript:RE.setHeading('2');", js(editor));
            // Blue is a toggle: the first click sets #0000FF and selects its icon, and the second
            // resets to #000000 and clears it.
            click(a, buttons[i][2]);
            assertEquals("javascript:RE.setTextColor('#0000FF');", js(editor));
            assertTrue(blue.isSelected() && !red.isSelected());
            click(a, buttons[i][2]);
            assertEquals("javascript:RE.setTextColor('#000000');", js(editor));
            assertFalse(blue.isSelected());
            // Red replaces blue, so choosing red deselects the blue icon.
            click(a, buttons[i][3]);
            assertEquals("javascript:RE.setTextColor('#FF0000');", js(editor));
            assertTrue(red.isSelected() && !blue.isSelected());
            click(a, buttons[i][3]);
            assertFalse(red.isSelected());
            // Two italic clicks send the command twice and leave the icon unfocused again.
            click(a, buttons[i][4]);
            click(a, buttons[i][4]);
            assertEquals("javascript:RE.setItalic();", js(editor));
            assertEquals(R.mipmap.italic, shadowOf(italic.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void sendsFeedback() throws Exception {
        // Reaches the feedback screen through the Me tab, as a user would.
        MainActivity main = open(MainActivity.class, new Intent());
        click(main, R.id.a_m_me);
        click(main, R.id.a_m_question);
        QuestionActivity question = open(QuestionActivity.class, next());
        EditText content = question.findViewById(R.id.a_q_content);
        content.setText("希望增加夜间模式");
        click(question, R.id.a_q_submit);
        // A successful submit clears the field, and the test polls for that.
        waitFor(() -> content.length() == 0);
        assertEquals("提交成功,感谢您的反馈", toast());
        assertEquals("希望增加夜间模式", last("suggestions").get("content").getAsString());
        // The stored row carries the logged-in uid 2.
        assertEquals(2, last("suggestions").get("uid").getAsInt());
    }

    @Test
    public void refusalsBeforeAnythingIsSent() throws Exception {
        SelectPlatActivity plat = open(SelectPlatActivity.class, new Intent());
        // Confirming without a forum chosen is refused and starts nothing.
        click(plat, R.id.a_s_confirm);
        assertEquals("请先选择版块", toast());
        assertNull(next());

        PubPostActivity untouched = open(PubPostActivity.class, extras("fid", "21", "fname", "优惠线报"));
        // With nothing typed, back leaves at once.
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());
        PubPostActivity titled = open(PubPostActivity.class, extras("fid", "21", "fname", "优惠线报"));
        ((EditText) titled.findViewById(R.id.a_p_title)).setText("只有标题");
        // A title alone counts as unsent text, so back asks first.
        titled.onBackPressed();
        assertTrue(dialog().isShowing());
        assertFalse(titled.isFinishing());

        PubPostActivity pub = open(PubPostActivity.class, extras("fid", "21", "fname", "优惠线报"));
        RichEditor editor = editor(pub);
        // An empty body is checked first; the title and subtitle checks come after it.
        click(pub, R.id.a_p_send);
        assertEquals("请输入内容", toast());
        type(editor, "正文");
        ((EditText) pub.findViewById(R.id.a_p_title)).setText("标题");
        // Body and title are present, but no subtitle has been chosen.
        click(pub, R.id.a_p_send);
        assertEquals("填写信息不完整,副标题、标题、内容缺一不可", toast());
        assertNull(next());
        click(pub, R.id.a_p_link);
        // A tag of one space counts as empty: the dialog stays open and no link is recorded.
        fill(pub.linkDialog, " ", "http://127.0.0.1/");
        assertEquals("名称和地址不能为空", toast());
        assertTrue(pub.linkDialog.isShowing());
        assertNull(pub.linkTagMap);

        ReplyPostActivity reply = open(ReplyPostActivity.class, extras("tid", "101", "fid", "11"));
        // A body of one space is refused for the reply too.
        type(editor(reply), " ");
        int posts = table("posts").size();
        click(reply, R.id.a_p_submit);
        // Lets queued work run, so a request sent in error would have added a post by now.
        idle();
        assertEquals("请输入内容", toast());
        assertEquals(posts, table("posts").size());
        assertFalse(reply.isFinishing());

        QuestionActivity question = open(QuestionActivity.class, new Intent());
        // Empty feedback is refused on the device.
        click(question, R.id.a_q_submit);
        assertEquals("请填写内容", toast());
    }

    @Test
    public void serverRefusalsShowTheirMessage() throws Exception {
        // An unknown forum: the permission list falls back to one entry open to everyone.
        SelectPermActivity perm = open(SelectPermActivity.class, extras("fid", "99", "fname", "无此版块"));
        ListView list = perm.findViewById(R.id.a_s_lv);
        // A single fallback entry, with an empty readPerm and the unlimited title.
        waitFor(() -> list.getCount() == 1);
        click(perm, R.id.a_s_ok);
        Intent next = next();
        assertEquals("无限", next.getStringExtra("readTitle"));
        assertEquals("", next.getStringExtra("readPerm"));

        // A forum closed to posting.
        Intent preview = extras("fid", "12", "fname", "站务公告", "readPerm", "", "readTitle", "无限", "title", "公告", "content", "正文", "filterId", "");
        CommitPostActivity commit = open(CommitPostActivity.class, preview.putStringArrayListExtra("list", new ArrayList<>()));
        int threads = table("threads").size();
        click(commit, R.id.a_c_submit);
        toast("本版块不允许发帖");
        assertNull(next());
        // The loading dialog is dismissed after the refusal, and no thread is stored.
        assertFalse(commit.loadingDialog.isShowing());
        assertEquals(threads, table("threads").size());

        // A thread that does not exist.
        ReplyPostActivity reply = open(ReplyPostActivity.class, extras("tid", "999", "fid", "11"));
        type(editor(reply), "回复");
        click(reply, R.id.a_p_submit);
        // The server's refusal is shown, and the screen stays open.
        toast("帖子不存在或已被删除");
        assertFalse(reply.isFinishing());

        // Blank feedback is sent by the app and refused by the server; the text stays.
        QuestionActivity question = open(QuestionActivity.class, new Intent());
        ((EditText) question.findViewById(R.id.a_q_content)).setText("   ");
        // Three spaces pass the local emptiness check, so the request goes out.
        click(question, R.id.a_q_submit);
        toast("反馈内容不能为空");
        assertEquals("   ", text(question, R.id.a_q_content));

        // A picture from the album before the subtitles (and so the upload hash) were fetched.
        PubPostActivity pub = open(PubPostActivity.class, extras("fid", "21", "fname", "优惠线报"));
        click(pub, R.id.a_p_image);
        pub.imagePickDialog.findViewById(R.id.d_s_2).performClick();
        IntentForResult album = shadowOf(pub).getNextStartedActivityForResult();
        // A 900 by 600 album picture.
        File photo = jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "wide.jpg"), 900, 600);
        shadowOf(pub).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Without the upload hash the upload is refused, and no picture is recorded.
        toast("上传参数错误,请重新进入");
        assertTrue(pub.imageTagMap.isEmpty());
    }

    @Test
    public void cameraPermissionIsAskedForAndItsRefusalTold() throws Exception {
        // The provider is registered so that, once permissions are granted, the capture URI can be
        // created.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        PubPostActivity pub = open(PubPostActivity.class, extras("fid", "21", "fname", "优惠线报"));
        click(pub, R.id.a_p_image);
        pub.imagePickDialog.findViewById(R.id.d_s_1).performClick();
        // The camera entry asks for camera and storage together, with request code 101.
        PermissionsRequest asked = shadowOf(pub).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        shadowOf(pub).getNextStartedActivityForResult(); // the system's permission prompt

        for (int[] results : new int[][] {{-1, -1}, {0, -1}}) { // refused, and the camera without storage
            // Results use -1 for denied and 0 for granted; any denial gets the same toast and
            // starts no camera.
            pub.onRequestPermissionsResult(101, asked.requestedPermissions, results);
            assertEquals("没有权限,请在设置里面修改相应权限", toast());
            assertNull(shadowOf(pub).getNextStartedActivityForResult());
        }
        ReplyPostActivity reply = open(ReplyPostActivity.class, extras("tid", "101", "fid", "11"));
        // ReplyPostActivity answers a partial grant the same way.
        reply.onRequestPermissionsResult(101, asked.requestedPermissions, new int[] {0, -1});
        assertEquals("没有权限,请在设置里面修改相应权限", toast());
        assertNull(shadowOf(reply).getNextStartedActivityForResult());

        // With both granted, the camera starts for request 101 with the provider's inserted URI as
        // its output.
        pub.onRequestPermissionsResult(101, asked.requestedPermissions, new int[] {0, 0});
        IntentForResult camera = shadowOf(pub).getNextStartedActivityForResult();
        assertEquals(101, camera.requestCode);
        assertEquals(Uri.parse("content://media/external/images/media/1"), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A cancelled capture uploads nothing.
        shadowOf(pub).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", pub.uploadedPath);
    }

    @Test
    public void sendTurnsTheEditorsHtmlIntoBbcode() throws Exception {
        // A forum without subtitle types gets one named after the forum, with an empty typeid.
        PubPostActivity pub = open(PubPostActivity.class, extras("fid", "22", "fname", "活动分享"));
        RichEditor editor = editor(pub);
        click(pub, R.id.a_p_sfilter);
        waitFor(() -> pub.filterDialog != null && pub.filterDialog.isShowing());
        // Confirming with nothing picked is refused, and the subtitle label keeps its prompt.
        pub.filterDialog.findViewById(R.id.dialog_f_send).performClick();
        assertEquals("请选择筛选标题", toast());
        assertEquals("请选择副标题", text(pub, R.id.a_p_secondtitle));
        click(pub, R.id.a_p_sfilter);
        ((ListView) pub.filterDialog.findViewById(R.id.dialog_f_lv)).performItemClick(null, 0, 0);
        // Picks the only entry, which is named after the forum, and confirms it.
        pub.filterDialog.findViewById(R.id.dialog_f_send).performClick();
        assertEquals("活动分享", text(pub, R.id.a_p_secondtitle));

        // Two uploaded pictures, one of them deleted in the editor since, and a link used twice.
        for (String aid : new String[] {"7", "8"}) {
            // The maps are keyed by the bbcode of each picture and hold its <img> tag and
            // description field, as an upload would leave them.
            pub.imageTagMap.put("\r\n[attach]" + aid + "[/attach]\r\n", "<img src=\"/p" + aid + ".jpg\" alt=\"上传图片\">");
            pub.attachDescMap.put("\r\n[attach]" + aid + "[/attach]\r\n", "attachnew[" + aid + "][description]");
        }
        click(pub, R.id.a_p_link);
        fill(pub.linkDialog, "x", "http://x/");
        ((EditText) pub.findViewById(R.id.a_p_title)).setText("标题");
        // Only picture 7 remains in the body; <i> and <b> pass through unchanged, and both copies
        // of the link are converted.
        type(editor, "<i>斜</i><b>粗</b><img src=\"/p7.jpg\" alt=\"上传图片\"><a href=\"http://x/\">x</a>,<a href=\"http://x/\">x</a>");
        click(pub, R.id.a_p_send);
        Intent preview = next();
        assertEquals("<i>斜</i><b>粗</b>\r\n[attach]7[/attach]\r\n[url=http://x/]x[/url],[url=http://x/]x[/url]", preview.getStringExtra("content"));
        // Picture 8 is no longer in the body, so its description is left out.
        assertEquals(Arrays.asList("attachnew[7][description]"), preview.getStringArrayListExtra("list"));
        click(pub, R.id.a_p_send); // sent again, back from the preview
        // A second send rebuilds the list from the body instead of adding to the first one.
        assertEquals(Arrays.asList("attachnew[7][description]"), next().getStringArrayListExtra("list"));
        // This forum's single subtitle carries an empty typeid.
        assertEquals("", preview.getStringExtra("filterId"));
    }
}
