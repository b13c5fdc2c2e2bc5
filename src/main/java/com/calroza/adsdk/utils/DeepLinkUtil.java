/*
 * Opens a URL with an ACTION_VIEW intent only if some activity can handle it, and returns whether
 * that activity was started.
 */
package com.calroza.adsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * deep link 跳转，有应用接收时返回 true
 */
public class DeepLinkUtil {

    public static boolean dealDeepLink(String url, Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets a non-Activity context start the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return false;
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
