/*
 * A full-screen in-app browser for an ad page whose address arrives in the launching intent's URL
 * extra. The screen is built in code as a vertical stack: a title bar above a WebView. The title
 * bar holds a back button, the page title and a thin progress bar, all of which the page's own
 * callbacks update. Links ending in .apk and any non-web scheme are handed to other apps through
 * ACTION_VIEW. A page can be loaded again later through an activity result carrying a new url, or
 * through the two refresh flags checked in onResume.
 */
package com.calroza.adsdk.view;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calroza.adsdk.utils.AssetsUtil;
import com.calroza.adsdk.utils.IdUtils;
import com.calroza.adsdk.utils.ScreenUtils;
import com.calroza.adsdk.widget.NumberProgressBar;

public class AdActivity extends Activity {
    /**
     * Generated once per process so initTitleBar can both assign it and refer to it in the title's
     * RIGHT_OF rule.
     */
    private static final int backButtonId = IdUtils.generateViewId();
    public static final String URL = "URL";
    private WebView webView;
    private TextView titleView;
    private NumberProgressBar progressBar;
    protected String url;
    /**
     * Checked and cleared in onResume: when true, the original intent URL is loaded again.
     * delayRefresh instead reloads the current page, and ifRefresh takes precedence when both are
     * set.
     */
    protected Boolean ifRefresh = false; // 是否刷新数据
    protected Boolean delayRefresh = false; //延时刷新

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout manageLayout = new LinearLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        manageLayout.setLayoutParams(params);
        manageLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout titleBar = new RelativeLayout(this);
        params = manageLayout.getLayoutParams();
        // The title bar takes the full screen width and 49 dp of height; the WebView below fills
        // the rest of the vertical layout.
        params.width = ScreenUtils.getScreenWidth(AdActivity.this);
        params.height = ScreenUtils.dip2px(AdActivity.this, 49);
        titleBar.setLayoutParams(params);
        manageLayout.addView(titleBar);

        webView = new WebView(this);
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        manageLayout.addView(webView);
        // The content view is set before the title bar and WebView are configured. The clients are
        // attached before initData, so the very first load already goes through the URL and
        // progress handling below.
        setContentView(manageLayout);
        initTitleBar(titleBar);
        initWebView();

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Both "file.apk" and "file.apk?x=1" count as APK links; these leave the
                    // WebView for whatever app handles ACTION_VIEW, and true stops the page from
                    // loading them.
                    if (url.endsWith(".apk") || url.contains(".apk?")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        AdActivity.this.startActivity(intent);
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    try {
                        // Non-http schemes are opened as browsable intents with component and
                        // selector cleared, so the link can only pick an activity by its data. The
                        // intent is started only if some activity resolves it. True is returned on
                        // every path so the WebView never tries to load the scheme itself.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                        return true;
                    }
                    return true;
                }
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden; any lower value shows it again, so a new navigation
                // brings the bar back.
                if (newProgress == 100) {
                    AdActivity.this.progressBar.setVisibility(View.GONE);
                } else {
                    AdActivity.this.progressBar.setVisibility(View.VISIBLE);
                    AdActivity.this.progressBar.setProgress(newProgress);
                }
            }

            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title text follows the page's own title, shortened with an ending ellipsis
                // to one line.
                AdActivity.this.titleView.setText(title);
            }
        });
        initData();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        WebSettings webSettings = webView.getSettings();
        // 设置支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 加载图片
        webSettings.setLoadsImagesAutomatically(true);
        // Wide viewport plus overview mode lays pages out at their declared width and zooms out to
        // fit the screen; zoom support is then turned off.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        //不保存表单数据
        webSettings.setSaveFormData(false);
        //不保存密码
        webSettings.setSavePassword(false);
        //默认缩放模式
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        //关闭缩放支持
        webSettings.setSupportZoom(false);


        // 支持Cookies
        CookieManager.getInstance().setAcceptCookie(true);

        // 支持Plugin
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            // Plugins load on demand only where the API level is above Froyo, since the call is
            // guarded by that check.
            webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
        webView.setLongClickable(false);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setDrawingCacheEnabled(true);

        // 设置Web支持缓存 使用html5的缓存机制
        webSettings.setAppCacheEnabled(true);
        // Database and DOM storage are enabled alongside the app cache so HTML5 storage works
        // within pages.
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
    }

    public void initData() {
        url = getIntent().getStringExtra(URL);
        // A missing URL extra is treated as a programming error and throws, which ends onCreate;
        // an empty string is still accepted and loaded.
        if (url == null) {
            throw new RuntimeException("url can't be blank");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // The ActionBar is hidden on Honeycomb and later because the custom title bar
                // replaces it.
                actionBar.hide();
            }
        }
        webView.loadUrl(url);
    }


    /**
     * 初始化标题栏
     */
    private void initTitleBar(RelativeLayout titleBar) {
        ImageView backButton = new ImageView(this);
        backButton.setId(backButtonId);
        backButton.setImageDrawable(AssetsUtil.getInstance(AdActivity.this).getDrawable("btn_back.png"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ScreenUtils.dip2px(AdActivity.this, 38), ScreenUtils.dip2px(AdActivity.this, 38));
        int padding = ScreenUtils.dip2px(AdActivity.this, 10);
        // These margins are raw pixels, while the button size and padding are converted from dp.
        params.setMargins(30, 0, 20, 0);
        backButton.setPadding(padding, padding, padding, padding);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        titleBar.addView(backButton, params);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = new TextView(this);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxLines(1);
        titleView.setTextSize(18);
        params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.RIGHT_OF, backButtonId);
        // The title sits right of the back button and is centred; the 60 px right margin keeps
        // long titles from running to the edge.
        params.setMargins(0, 0, 60, 0);
        titleBar.addView(titleView, params);
        View line = new View(AdActivity.this);
        line.setBackgroundColor(Color.argb(255, 222, 220, 220));
        params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 2);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        titleBar.addView(line, params);

        // Added after the divider and with the same 2 px height at the bottom, so the progress bar
        // is drawn over the divider.
        progressBar = new NumberProgressBar(AdActivity.this);

        params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 2);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        titleBar.addView(progressBar, params);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

        // Only result code 100 with a non-null "url" extra changes the page. It also clears
        // ifRefresh, so the following onResume does not replace this page with the intent URL.
        if (resultCode == 100) {
            if (returnedIntent.getStringExtra("url") != null) {
                url = returnedIntent.getStringExtra("url");
                webView.loadUrl(url);
                ifRefresh = false;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each flag causes one load and is then cleared, so later resumes do nothing until it is
        // set again.
        if (ifRefresh) {
            url = getIntent().getStringExtra(URL);
            webView.loadUrl(url);
            ifRefresh = false;
        } else if (delayRefresh) {
            webView.reload();
            delayRefresh = false;
        }

    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is destroyed before super.onDestroy.
            webView.destroy();
        }
        super.onDestroy();
    }
}
