/*
 * Reacts to package-install broadcasts by checking the new package against the downloads recorded
 * in DownUtil.map_downloadsuccess. For each matching record it opens the app, sets the model's
 * type to 3 and passes the model to the download listener's downSuccess. The cu values of matched
 * records are collected first and removed from the map after the loop.
 */
package com.calroza.adsdk.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.calroza.adsdk.listener.DownLoadInterface;
import com.calroza.adsdk.model.ADModel;
import com.calroza.adsdk.model.DownloadTask;
import com.calroza.adsdk.utils.DownUtil;
import com.calroza.adsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 监听应用安装完成，打开已下载的应用并回调
 */
public class AppReceiver extends BroadcastReceiver {

    @Keep
    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)) {
            // Returns early when no download is recorded, so installs unrelated to a tracked
            // download cost nothing.
            if (null == DownUtil.map_downloadsuccess || DownUtil.map_downloadsuccess.isEmpty())
                return;
            // For ACTION_PACKAGE_ADDED the data URI has the form package:<name>, so the
            // scheme-specific part is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            List<String> list = new ArrayList<>();
            for (Map.Entry<String, DownloadTask> entry : DownUtil.map_downloadsuccess.entrySet()) {
                ADModel adModel = entry.getValue().getAdModel();
                // An entry matches if its pn equals the installed package, or if it has no pn but a
                // gdtclickid. With no listener set, nothing is opened, reported or removed.
                if ((packageName.equals(adModel.getPn()) || (TextUtils.isEmpty(adModel.getPn()) && !TextUtils.isEmpty(adModel.getGdtclickid()))) && DownLoadInterface.getDownloadListener() != null) {
                    Utils.openApp(context, packageName);
                    adModel.setType(3);
                    DownLoadInterface.getDownloadListener().downSuccess(adModel);
                    list.add(adModel.getCu());
                }
            }
            // Removal waits until the loop ends so the map is not changed while its entry set is
            // being iterated.
            if (list.size() > 0)
                for (String cu : list)
                    DownUtil.map_downloadsuccess.remove(cu);
        }
    }
}
