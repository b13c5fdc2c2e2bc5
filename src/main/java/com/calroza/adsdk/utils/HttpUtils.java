/*
 * Sends GET or form-encoded POST requests on a shared cached thread pool and hands the response
 * body to a callback on the main thread. Parameters become a URL-encoded query string, added to
 * the URL for GET or written as the body for POST. A non-200 status or an exception gives the
 * callback an empty string, the same as an empty 200 body. A user agent set through setUserAgent
 * applies to every request sent after it.
 */
package com.calroza.adsdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步网络请求，结果在主线程回调，失败时回调空字符串
 */
public class HttpUtils {
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 10000;
    /**
     * The cached pool starts a thread for each concurrent request and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read on the worker thread when a request is sent, so a change affects only requests not yet
     * sent.
     */
    private static String userAgent;

    public interface CallBack {
        void onRequestComplete(String result);
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static void doGetAsyn(String url, Map<String, ?> params, CallBack callBack) {
        String query = toQuery(params);
        // Joins with "&" when the URL already has a query; for example, "a?x=1" with "y=2" gives
        // "a?x=1&y=2". An empty query leaves the URL unchanged.
        String fullUrl = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
        request(fullUrl, null, callBack);
    }

    public static void doPostAsyn(String url, Map<String, ?> params, CallBack callBack) {
        // A null or empty map still gives a non-null empty body, so the request is still a POST.
        request(url, toQuery(params), callBack);
    }

    private static void request(final String url, final String body, final CallBack callBack) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String result = send(url, body);
                // With no callback the request is still sent and its result dropped.
                if (callBack != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onRequestComplete(result);
                        }
                    });
                }
            }
        });
    }

    private static String send(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            // Any non-null body, even an empty one, switches the request to POST.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Anything but 200, including other 2xx codes, is treated as a failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            in.close();
            // The response is decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            LogUtils.i("HttpUtils", url + " " + e);
            return "";
        } finally {
            // disconnect runs on every path, including the early return for a non-200 status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Skips entries with null values and encodes each key and value as UTF-8 in the map's
     * iteration order; for example, {a=1, b=x y} gives "a=1&b=x+y".
     */
    private static String toQuery(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            // An encoding failure stops the loop, and the text built so far is still returned.
            e.printStackTrace();
        }
        return sb.toString();
    }
}
