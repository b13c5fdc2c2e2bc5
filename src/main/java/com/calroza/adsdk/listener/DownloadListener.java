package com.calroza.adsdk.listener;

import com.calroza.adsdk.model.ADModel;

/**
 * 下载回调，type 1 下载完成，2 开始安装，3 安装完成
 */
public interface DownloadListener {
    void downSuccess(ADModel adModel);
}
