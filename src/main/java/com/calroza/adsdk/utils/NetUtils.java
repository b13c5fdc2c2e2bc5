/*
 * Network helpers: whether the active network is Wi-Fi, the first non-loopback IPv4 address, and a
 * blocking HTTP download to a file. downloadFile reports whole percentages through an optional
 * Handler and deletes the partial file on failure; DownUtil calls it from a worker thread.
 */
package com.calroza.adsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

/**
 * 网络状态与文件下载
 */
public class NetUtils {

    public static boolean isWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network counts as not Wi-Fi.
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 本机第一个非回环 IPv4 地址，没有时为空字符串
     */
    public static String getIP() {
        try {
            // Interfaces and addresses are scanned in the order the system gives them, and the
            // first match wins.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 下载文件到 localPath，成功返回 true；handler 不为空时以 msg.arg1 发送下载百分比
     */
    public static boolean downloadFile(String url, String localPath, Handler handler) {
        File file = new File(localPath);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Only a 200 response counts; any other status returns false before a file is created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the server sends no length, and then no progress messages are sent.
            long total = conn.getContentLength();
            if (file.getParentFile() != null) {
                // Creates missing parent directories; if that fails, the error shows up when the
                // file stream is opened.
                file.getParentFile().mkdirs();
            }
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                long done = 0;
                int len, percent = -1;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // A message is sent only when the whole percent changes. For example, a
                    // 10000-byte total read in 4096-byte chunks sends 40, 81 and 100.
                    if (handler != null && total > 0 && done * 100 / total != percent) {
                        percent = (int) (done * 100 / total);
                        handler.sendMessage(handler.obtainMessage(0, percent, 0));
                    }
                }
            } finally {
                // Both streams are closed even when a write fails, and the exception then reaches
                // the outer catch.
                out.close();
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partly written file, so a failed download leaves no file behind.
            file.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
