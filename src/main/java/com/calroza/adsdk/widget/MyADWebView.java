/*
 * Shows one ad image in a WebView. The constructor turns on JavaScript and hides both scroll bars.
 * setIconImage wraps the URL in an img tag with id ad at full width and height, and loads that
 * markup as inline HTML.
 */
package com.calroza.adsdk.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * 显示广告图片的 WebView，图片元素的 id 为 ad
 */
public class MyADWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public MyADWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    public void setIconImage(String url) {
        String html = "<html><body style=\"margin:0;padding:0\">"
                + "<img id=\"ad\" src=\"" + url + "\" style=\"width:100%;height:100%\"/>"
                + "</body></html>";
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
