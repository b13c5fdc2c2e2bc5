package com.calroza.adsdk.listener;

/**
 *广告监听
 */
public interface OnAdListener {

    //请求广告
    void onRequest();
    //请求广告成功
    void onSuccess();
    //请求广告失败
    void onFailure(String msg);
    //广告展示
    void onShow();
    //广告点击
    void onClick(int code);
    //广告下载完成
    void downloadSuccess();
    //广告关闭
    void onClose();

}
