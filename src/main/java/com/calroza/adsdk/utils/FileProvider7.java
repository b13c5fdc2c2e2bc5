/*
 * Puts a file Uri and MIME type on an Intent. From Android 7.0 on, it uses a FileProvider content
 * Uri with the authority "<package>.fileprovider" and grants read access, plus write access if
 * asked. Older versions get a plain file Uri.
 */
package com.calroza.adsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Android 7.0 起用 FileProvider 的 content uri 共享文件
 */
public class FileProvider7 {

    public static void setIntentDataAndType(Context context, Intent intent, String type, File file, boolean writeAble) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Throws if no FileProvider with this authority covers the file's directory in the
            // manifest configuration.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(uri, type);
            // Without this grant, the receiving app cannot open the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (writeAble) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            // Before Android 7.0 a file Uri can be shared directly, so no grant flags are added.
            intent.setDataAndType(Uri.fromFile(file), type);
        }
    }
}
