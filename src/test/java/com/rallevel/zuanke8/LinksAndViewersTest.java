/*
 * Checks what a post's content leads to, and the two viewer screens, against the stub store.
 * Thread 902 is seeded with four posts whose messages are a thread link, a web link, an image and
 * a thread link without a number. tap() presses the start of each post's text and returns the
 * intent that was started. ImageActivity is checked with an image served by the stub and with a
 * missing one. CusWebViewActivity is checked with a web address, an ftp address and none at all.
 * Both viewer screens have swiping back turned off.
 */
package com.rallevel.zuanke8;

import static com.rallevel.zuanke8.TestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.rallevel.zuanke8.htmltext.HtmlTextView;
import com.rallevel.zuanke8.htmltext.LocalLinkMovementMethod;

import forumstub.Store;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Links and images in a post, the image viewer and the web view. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndViewersTest {
    Store st;

    @Before
    public void setUp() {
        st = server().store;
        logout();
        ShadowToast.reset();
    }

    /** Taps the start of a post's text, where its link or image is. */
    static Intent tap(RecyclerView rv, int pos) {
        HtmlTextView tv = (HtmlTextView) row(rv, pos).findViewById(R.id.item_p_content);
        // The tap lands half way down the first line and one pixel inside the left padding, so it
        // hits the first character, where each message's link or image starts.
        float y = tv.getTotalPaddingTop() + tv.getLayout().getLineBottom(0) / 2f;
        // A down then an up, both at time 0, make a click for the link movement method.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, tv.getTotalPaddingLeft() + 1, y, 0));
        }
        return next();
    }

    @Test
    public void aThreadLinkOpensTheThreadAnotherLinkTheWebViewAnImageTheViewer() throws Exception {
        // the links start their screens from the first context they ever got: this test's
        Field first = LocalLinkMovementMethod.class.getDeclaredField("instance");
        // The static field is cleared through reflection, so the next post screen creates it
        // again.
        first.setAccessible(true);
        first.set(null, null);
        String img = server().img("avatar/1.png");
        // Creates thread 902 whose posts have pids 90200 to 90203, which the loop below relies on.
        addThread(st, 902, 11, 2, 4);
        String[] messages = {"<a href=\"http://www.forum.example/thread-103-1-1.html\">这帖</a>",
                "<a href=\"http://127.0.0.1/page\">这页</a>", "<img src=\"" + img + "\">",
                "<a href=\"http://127.0.0.1/thread-.html\">无编号</a>"};
        for (int i = 0; i < 4; i++) {
            st.find("posts", "pid", 90200 + i).addProperty("message", messages[i]);
        }
        RecyclerView post = list(PostDetailActivityTest.open("902"), R.id.a_pp_cparent);
        // Rows 1, 3, 4 and 5 carry messages 0 to 3.
        Intent thread = tap(post, 1);
        assertEquals(PostDetailActivity.class.getName(), thread.getComponent().getClassName());
        // The tid is read from the thread link's address.
        assertEquals("103", thread.getStringExtra("tid"));
        Intent web = tap(post, 3);
        assertEquals(CusWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/page", web.getStringExtra("url"));
        Intent image = tap(post, 4);
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(img, image.getStringExtra("url"));
        Intent noTid = tap(post, 5); // a thread link without a number opens as a page
        assertEquals(CusWebViewActivity.class.getName(), noTid.getComponent().getClassName());
    }

    @Test
    public void imageViewerShowsThePictureSavesItOnLongPressAndGoesBack() throws Exception {
        // The stub serves the bytes of the app's own def_big.png for this path, so Glide has a
        // real picture to decode.
        st.files.put("pic/1.png", Files.readAllBytes(Paths.get("src/main/res/mipmap/def_big.png")));
        ImageActivity a = open(ImageActivity.class, new Intent().putExtra("url", server().img("pic/1.png")));
        ImageView iv = a.findViewById(R.id.a_i_iv);
        // Glide loads asynchronously, so the test waits for its drawable.
        waitFor(() -> iv.getDrawable() instanceof GlideDrawable);
        assertFalse(a.swipeBackLayout.swipeEnabled);
        // A long press opens the save dialog.
        iv.performLongClick();
        click(inDialog(R.id.d_s_save));
        assertEquals("图片已保存,稍后会保存在系统相册里", toast());
        assertFalse(dialog().isShowing());
        click(a, R.id.a_i_back);
        assertTrue(a.isFinishing());

        // a picture that cannot be loaded shows the error image and cannot be saved
        ImageActivity missing = open(ImageActivity.class, new Intent().putExtra("url", server().img("pic/none.png")));
        ImageView none = missing.findViewById(R.id.a_i_iv);
        waitFor(() -> none.getDrawable() != null);
        // A failed load shows the error drawable.
        assertEquals(R.mipmap.error, shadowOf(none.getDrawable()).getCreatedFromResId());
        none.performLongClick();
        click(inDialog(R.id.d_s_save));
        assertEquals("暂不能保存", toast());
    }

    @Test
    public void webViewLoadsTheUrlOpensItOutsideAndGoesBack() {
        String url = server().restBase() + "thread-101-1-1.html";
        CusWebViewActivity a = open(CusWebViewActivity.class, new Intent().putExtra("url", url));
        WebView wv = a.findViewById(R.id.a_w_wv);
        // The page is loaded when the screen opens.
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        assertFalse(a.swipeBackLayout.swipeEnabled);
        // Both toolbar entries start an ACTION_VIEW of the same address.
        for (int id : new int[]{R.id.tb_openex, R.id.tb_copylink}) {
            click(a.findViewById(id));
            Intent outside = next();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(url, outside.getDataString());
        }
        click(a, R.id.a_w_back);
        assertTrue(a.isFinishing());

        CusWebViewActivity ftp = open(CusWebViewActivity.class, new Intent().putExtra("url", "ftp://127.0.0.1/a"));
        // An ftp address is refused with a toast.
        click(ftp, R.id.tb_openex);
        assertEquals("地址格式不正确,暂不能打开外部浏览器", toast());
        // With no url extra, copy link is refused with a different toast.
        CusWebViewActivity none = open(CusWebViewActivity.class, new Intent());
        click(none, R.id.tb_copylink);
        assertEquals("无效地址,暂不能打开外部浏览器", toast());
    }
}
