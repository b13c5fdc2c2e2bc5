/*
 * Holds one process-wide DownloadListener in a static field; each set replaces the previous one,
 * and passing null clears it.
 */
package com.calroza.adsdk.listener;

/**
 * 保存当前注册的下载回调
 */
public class DownLoadInterface {
    private static DownloadListener downloadListener;

    public static void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    public static DownloadListener getDownloadListener() {
        return downloadListener;
    }
}
