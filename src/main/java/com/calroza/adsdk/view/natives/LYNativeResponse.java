package com.calroza.adsdk.view.natives;

import android.view.View;

public interface LYNativeResponse {
	public void recordImpression(View adView);
	
	public void handleClick(View adView);

	/**
	* @Description: 获取广告标题
	 */
	public String getTitle();
	
	/**
	* @Description: 获取广告文案
	 */
	public String getDesc();
	
	/**
	* @Description: 获取广告ICON
	 */
	public String getIconUrl();
	
	/**
	* @Description: 获取广告主图
	 */
	public String getImageUrl();
	
	/**
	* @Description: 获取广告LOGO图
	 */
	public String getAdLogoUrl();
	
	/**
	* @Description: 获取广告标
	 */
	public String getAdIcon();
	
	public String getAppPackage();
	
	/**
	* @Description: 若为true，则点击后下载应用
	 */
	public boolean isDownloadApp();
	
	/**
	* @Description: 设置下载前确认弹层策略
	 */
	public void setDownAPPConfirmPolicy(int policy);
	
	public int getDownAPPConfirmPolicy();
}
