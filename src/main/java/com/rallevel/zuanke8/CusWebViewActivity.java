/*
 * Shows one web page, whose address comes in the url extra, in a WebView with JavaScript, zoom and
 * a wide viewport turned on, and lets the user pass that address to an outside browser. Each
 * navigation stays in this WebView and is loaded with the same headers map. A progress bar follows
 * load progress, a main-frame load error reveals errorButton, and certificate errors cancel the
 * load.
 */
package com.rallevel.zuanke8;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_webview)
public class CusWebViewActivity extends BaseActivity {
    @ViewInject(R.id.a_w_wv) WebView webView;
    @ViewInject(R.id.a_w_progress) ProgressBar progressBar;
    @ViewInject(R.id.a_w_btn) Button errorButton;
    String url = "";
    String userAgent = "";
    Map<String,String> headers;
    int screenWidth;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the base activity's swipe-back gesture on this screen.
        swipeBackLayout.swipeEnabled = false;
        // May be null if the intent has no url extra; the button handlers check for that.
        url = getIntent().getStringExtra("url");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//设置可以运行JS脚本
        webSettings.setAllowContentAccess(true);//设置可以访问content URL
        webSettings.setDatabaseEnabled(true);//设置执行数据库存储的操作
        webSettings.setAllowFileAccessFromFileURLs(false);//设置不允许file URL中的JS访问其他本地文件
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);//设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//设置支持JS自动打开新窗口
        webSettings.setSupportZoom(true);//设置支持缩放操作
        webSettings.setBuiltInZoomControls(true);//设置内置缩放控件
        webSettings.setUseWideViewPort(true);//设置让宽度适应屏幕
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);//设置让页面缩放至适应屏幕
        userAgent = webSettings.getUserAgentString();
        // Starts empty; the same map goes with the first load and every navigation below.
        headers = new HashMap<>();
        webView.setWebViewClient(new CusWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.loadUrl(url,headers);
        screenWidth = DensityUtil.getScreenWidth();
    }

    @Event(value = R.id.tb_openex)
    private void onOpenExternal(View view){
        // Only http and https addresses go to the system VIEW intent; any other scheme, or a null
        // url, shows a toast instead.
        if(url!=null){
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Checks the address from the intent, not whatever page the WebView has navigated to
            // since.
            if("http".equals(scheme)||"https".equals(scheme)){
                intent.setData(uri);
                startActivity(intent);
            }else{
                Toast.makeText(this,"地址格式不正确,暂不能打开外部浏览器",Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this,"无效地址,暂不能打开外部浏览器",Toast.LENGTH_SHORT).show();
        }
    }

    @Event(value = R.id.tb_copylink)
    private void onOpenInBrowser(View view){
        if(url!=null){
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if("http".equals(scheme)||"https".equals(scheme)){
                intent.setData(uri);
                startActivity(intent);
            }else{
                Toast.makeText(this,"地址格式不正确,暂不能打开外部浏览器",Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this,"无效地址,暂不能打开外部浏览器",Toast.LENGTH_SHORT).show();
        }
    }


    @Event(R.id.a_w_back)
    private void onBackClick(View view){
        finish();
    }
    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs from 0 to 100 and is copied straight to the progress bar.
            progressBar.setProgress(newProgress);
        }
    }


    public class CusWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the address here and returning true keeps navigation in this WebView and
            // resends the headers map.
            view.loadUrl(url,headers);
            return true;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString(),headers);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On API 23 and above the newer overload below handles errors, so this one acts only
            // on older versions.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
                errorButton.setVisibility(View.VISIBLE);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only failures of the main page show the button; failed images or scripts inside the
            // page do not.
            if(request.isForMainFrame()){
                errorButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            Log.v("111","onReceivedSslError");
            // Cancels the load on any certificate error, so such pages are not shown.
            handler.cancel();
        }
    }
}
