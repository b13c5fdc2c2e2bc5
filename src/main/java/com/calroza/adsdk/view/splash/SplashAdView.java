/*
 * Shows the ad page in a web view, with a tappable countdown/close label, an ad badge image and a
 * logo overlaid. It reports three events to its SplashAdCloseListener: full page load
 * (onAdDisplay, at most once), a click on the page element with id "ad" (onAdClick, through a
 * JavaScript bridge injected after each page finishes), and a tap on the label (onAdClose). Touch
 * down and up positions on the web view go into a static Location shared by every instance, which
 * SplashAd reads to fill URL placeholders.
 */
package com.calroza.adsdk.view.splash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calroza.adsdk.model.Location;
import com.calroza.adsdk.utils.LogUtils;
import com.calroza.adsdk.widget.MyADWebView;

@SuppressLint("SetJavaScriptEnabled")
public class SplashAdView extends RelativeLayout{
	private MyADWebView webView;
	private ImageView ivAd;
	private ImageView logo;
	private TextView timerText;
	private SplashAdCloseListener closeListener;

	//触摸坐标
	private static Location touchLocation =new Location();

	public SplashAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SplashAdView(Context context) {
		super(context);
		initView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initView(){
		webView=new MyADWebView(getContext());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setWebViewClient(new MyWebClient());
		// The name "adClickListener" must match window.adClickListener in the injected script.
		webView.addJavascriptInterface(new JavaScriptInterface(), "adClickListener");
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// Coordinates are relative to the web view.
					case MotionEvent.ACTION_DOWN: {
						touchLocation.down_x=event.getX();
						touchLocation.down_y=event.getY();
						LogUtils.i("SplashAdView","down_x==" + touchLocation.down_x);
						LogUtils.i("SplashAdView","down_y==" + touchLocation.down_y);
					}
					break;
					case MotionEvent.ACTION_UP: {
						touchLocation.up_x=event.getX();
						touchLocation.up_y=event.getY();
						LogUtils.i("SplashAdView","up_x==" + touchLocation.up_x);
						LogUtils.i("SplashAdView","up_y==" + touchLocation.up_y);
					}
					break;
				}
				// Returning false lets the web view still handle the touch, so page clicks keep
				// working.
				return false;
			}
		});
		LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(webView, params);
		
		timerText=new TextView(getContext());
		timerText.setTextSize(16);
		timerText.setPadding(5, 5, 5, 5);
		timerText.setBackgroundColor(Color.GRAY);
		timerText.setAlpha(0.5f);
		LayoutParams paramsTimer = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsTimer.addRule(ALIGN_PARENT_RIGHT);
		paramsTimer.addRule(ALIGN_PARENT_TOP);
		paramsTimer.topMargin=10;
		paramsTimer.rightMargin=10;
		addView(timerText,paramsTimer);
		// Tapping the countdown label is the manual close.
		timerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(closeListener!=null)
					closeListener.onAdClose();
			}
		});
		
		// Sizes are raw pixels: 50x26 for the ad badge and 40x42 for the logo.
		LayoutParams paramsAd = new LayoutParams(50, 26);
		ivAd=new ImageView(getContext());
		ivAd.setScaleType(ImageView.ScaleType.FIT_XY);
		paramsAd.addRule(ALIGN_PARENT_RIGHT);
		paramsAd.addRule(ALIGN_PARENT_BOTTOM);
		addView(ivAd,paramsAd);
		
		LayoutParams paramsLogo = new LayoutParams(40, 42);
		logo=new ImageView(getContext());
		logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		paramsLogo.addRule(ALIGN_PARENT_LEFT);
		paramsLogo.addRule(ALIGN_PARENT_BOTTOM);
		addView(logo,paramsLogo);
	}
	
	public void setSplashAdCloseListener(SplashAdCloseListener closeListener){
		this.closeListener=closeListener;
	}
	
	
	public void setAdContent(String url){
		webView.setIconImage(url);
	}
	
	public ImageView getIvAd() {
		return ivAd;
	}

	public ImageView getLogo() {
		return logo;
	}
	
	public void setTvDownTimer(String text) {
		// For example, "5" shows as "5 | 关闭".
		timerText.setText(String.format("%s | 关闭", text));
	}

	/**
	 * Keeps onAdDisplay to one call even if progress reaches 100 again for later pages.
	 */
	private boolean displayed=false;
	
	class MyWebChromeClient extends WebChromeClient {
		@Keep
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			   LogUtils.i("newProgress=====" + newProgress);
			if (newProgress == 100 && !displayed) {
				displayed=true;
				if(closeListener!=null){
					closeListener.onAdDisplay();
				}
			}
		}
	}
	
	private class MyWebClient extends WebViewClient {

		@Keep
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Every navigation stays inside this web view instead of going to another app.
			webView.loadUrl(url);
			return true;
		}

		@Keep
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Re-injected after each page, since a new page drops the earlier handler.
			injectClickScript();
		}
	}
	public Location getLocations() {
		return touchLocation;
	}
	public class JavaScriptInterface {
		public JavaScriptInterface() {
		}

		@JavascriptInterface
		public void onAdClick() {
			if (closeListener != null)
				closeListener.onAdClick();
		}
	}

	private void injectClickScript() {
		// If the page has no element with id "ad", obj is null and no click handler is attached.
		String js = "javascript:(function(){" +"var obj = document.getElementById(\"ad\"); " +
				"    obj.onclick=function(){window.adClickListener.onAdClick();}" +
				"})()";
		webView.loadUrl(js);
	}
	
	/**
	 * Implemented by SplashAd, which receives all three view events.
	 */
	protected interface SplashAdCloseListener{
		void onAdClose();
		void onAdDisplay();
		void onAdClick();
	}

}
