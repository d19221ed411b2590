/*
 * Displays a web page in a WebView, taking the initial title and URL from the intent built by the
 * static startActivity helper. A loading overlay is shown while each page loads and the title bar
 * then shows the page's own title. All link navigation stays inside the WebView, and both the
 * title-bar left area and the hardware back key step back through its history before closing the
 * screen. On destroy the WebView is detached, blanked and destroyed.
 */
package com.sl.fdq.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sl.fdq.R;
import com.sl.fdq.utils.TitleBarUtil;

public class SkillsActivity extends AppCompatActivity {
    private static final String TAG = "SkillsActivity";
    /**
     * Extra keys shared by the launcher and onCreate; both must use these same names.
     */
    private static final String URL = "url", TITLE = "title";

    private WebView mWebView;
    private String url;
    private TextView tvTitle;
    private FrameLayout layLoading;

    /**
     * Starts this screen from any Context; a non-activity context would also need a new-task flag,
     * which is not added here.
     */
    public static void startActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, SkillsActivity.class);
        intent.putExtra(TITLE, title);
        intent.putExtra(URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skills);
        // A missing URL extra gives null, which is passed as-is to loadUrl in initUI.
        url = getIntent().getStringExtra(URL);
        logShow("url: " + url);
        initUI();
        String title = getIntent().getStringExtra(TITLE);
        // The title from the intent is only shown until the first page finishes loading, when
        // onPageFinished replaces it.
        tvTitle.setText(title);
    }

    private void initUI() {
        LinearLayout layRoot = (LinearLayout) findViewById(R.id.lay_root);
        mWebView = (WebView) findViewById(R.id.wv_skills);
        layLoading = (FrameLayout) findViewById(R.id.lay_loading);
        RelativeLayout rlLeft = (RelativeLayout) findViewById(R.id.rl_left);
        // 沉浸式
        initTitle(layRoot, false);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        // Goes back one page if the WebView has history, otherwise closes the activity.
        rlLeft.setOnClickListener(view -> {
            if (mWebView != null) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        //开启缓存机制
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 设置缓存模式
        //开启javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        //设置WebViewClient，处理页面上面的具体操作事件，比如点击链接，页面开始加载，结束加载等等。
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                logShow("onPageStarted");
                // Overlay visibility follows page loads: shown on start, hidden on finish.
                layLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                logShow("onPageFinished");
                layLoading.setVisibility(View.GONE);
                logShow("title: " + view.getTitle());
                tvTitle.setText(view.getTitle());
            }


            @Override
            public void onLoadResource(WebView view, String url) {
                logShow("onLoadResource url ："+url);
                super.onLoadResource(view, url);
            }

            // Every link is loaded inside this WebView and reported as handled, so no external
            // browser is opened.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                logShow("shouldOverrideUrlLoading url ："+url);
                view.loadUrl(url);
                return true;
            }
        });
        // Loading starts only after the client is set so the first page also triggers the overlay
        // and title callbacks.
        mWebView.loadUrl(url);
    }

    /**
     * 沉浸式状态栏
     *
     * @param innerView
     * @param isLightMode 是否状态栏文字和图标颜色。
     *                    true:黑色，表示亮色模式。 false:白色，表示暗色模式。
     */
    protected void initTitle(final View innerView, boolean isLightMode) {
        // 透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Below API 23 a plain title-bar setup is used; from API 23 on, the bar is made
        // translucent with light or dark icons and the view is padded by the height returned from
        // createStatusView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TitleBarUtil.setTitleBar(this);
        } else {
            TitleBarUtil.setTranslucentTitleBar(this, isLightMode);
            innerView.setPadding(0, TitleBarUtil.createStatusView(this), 0, 0);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the client is removed so no callback touches views, a blank page is
        // loaded, history cleared, the view detached from its parent and then destroyed, and the
        // field cleared so later checks see null.
        if (mWebView != null) {
            mWebView.setWebViewClient(null);
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearHistory();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * 键盘按键点击回调
     * 处理webView 的返回键
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key presses walk the WebView history first and finish the activity only when there
        // is none; the event is then consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mWebView != null) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }else {
                finish();
            }

            return true;
        }
        // Keys other than back are reported as unhandled.
        return false;
    }

    private void logShow(String text) {
        Log.e(TAG, text);
    }
}
