/*
 * A base class for ad managers. It wires shared SDK services at construction: the HTTP user agent,
 * this object as the download-result listener, and the location lookup. It resolves the app key,
 * which is shared by all instances and comes from setAppKey or from the manifest. When a download
 * succeeds, it reports the download to a fixed endpoint and then fires each monitor link of the
 * ad, picking the link by the ad's type. Subclasses supply the request model used for that report.
 */
package com.calroza.adsdk.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.calroza.adsdk.constant.Constant;
import com.calroza.adsdk.listener.DownLoadInterface;
import com.calroza.adsdk.listener.DownloadListener;
import com.calroza.adsdk.listener.OnAdListener;
import com.calroza.adsdk.model.ADModel;
import com.calroza.adsdk.model.ADRequestModel;
import com.calroza.adsdk.model.ADResponseModel;
import com.calroza.adsdk.model.DownLink;
import com.calroza.adsdk.model.MoModel;
import com.calroza.adsdk.utils.DeviceUtils;
import com.calroza.adsdk.utils.HttpUtils;
import com.calroza.adsdk.utils.JSONUtils;
import com.calroza.adsdk.utils.LocationUtils;
import com.calroza.adsdk.utils.RequestParamUtils;

public abstract class AdManager implements DownloadListener {
    protected boolean isLoad = false;
    /**
     * Static, so the key set or loaded by one manager applies to every manager in the process.
     */
    protected static String pid;
    protected ADRequestModel requestModel;
    protected ADResponseModel responseModel;
    protected String adverId;
    protected Context mContext;
    public int cnt = 1;
    public int requestFileCnt;

    public AdManager(Context context) {
        this.mContext = context;
        // Registering this instance as the download listener through a static setter means the
        // most recently constructed manager receives the callbacks.
        HttpUtils.setUserAgent(DeviceUtils.getCurrentUserAgent(mContext));
        //注册回调接口用于下载成功/失败的回调函数
        DownLoadInterface.setDownloadListener(this);
        //注册位置信息获取功能
        LocationUtils.getLocation(mContext);
    }

    public static void setAppKey(String pid) {
        AdManager.pid = pid;
    }

    public String getPid() {
        if (TextUtils.isEmpty(pid)) {
            // The manifest is read lazily only while the key is empty, and the result is cached in
            // the static field.
            pid = loadAppKeyFromManifest(this.mContext);
        }
        return pid;
    }

    protected OnAdListener onAdListener;

    /**
     * 从清单文件的meta-data中读取CALROZA_APP_KEY (必要)
     */
    private String loadAppKeyFromManifest(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String pid = appInfo.metaData == null ? null : appInfo.metaData.getString("CALROZA_APP_KEY");
            // A missing key notifies onAdListener if one is set. The exception thrown here is
            // caught below, so the caller gets null rather than an exception.
            if (TextUtils.isEmpty(pid)) {
                if (onAdListener != null) {
                    onAdListener.onFailure("CALROZA_APP_KEY not found! Please in AndroidManifest.xml configuration");
                }
                throw new IllegalArgumentException("CALROZA_APP_KEY not found! Please in AndroidManifest.xml configuration");
            }
            return pid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void destory() {
    }

    protected abstract ADRequestModel getRequestModel();

    @Override
    public void downSuccess(final ADModel admodel) {
        // responseModel must be non-null here, since its getT() value goes into the report
        // parameters.
        HttpUtils.doGetAsyn("https://d.r.adsdk.example/",
                RequestParamUtils.getParams(getRequestModel(), admodel, Constant.REQUEST_TYPE.DOWNLOAD_REPORT_AD, responseModel.getT()), null);

        if (null != admodel.getMo() && 0 != admodel.getMo().size()) {
            for (final MoModel moModel : admodel.getMo()) {
                // A monitor without a dl value uses its d link if present. With a dl value, the
                // type picks the event: 1 for download_complete, 2 for install (which
                // Utils.getAppOpen sets once the process is seen), and 3 for installed.
                if (TextUtils.isEmpty(moModel.getDl())) {
                    if (!TextUtils.isEmpty(moModel.getD())) {
                        // 下载成功传 d 链接过去处理
                        HttpUtils.doGetAsyn(moModel.getD(), null, null);
                    }
                } else {
                    if (admodel.getType() == 1) {
                        if (TextUtils.isEmpty(moModel.getDl()))
                            continue;
                        DownLink dl = JSONUtils.getDownLink(moModel.getDl());
                        // When gdtclickid is present, each "[clickid]" in the chosen link is
                        // replaced by it, so a link ending "cid=[clickid]" with click id "abc" is
                        // sent ending "cid=abc".
                        HttpUtils.doGetAsyn(TextUtils.isEmpty(admodel.getGdtclickid()) ? dl.download_complete : dl.download_complete.replace("[clickid]", admodel.getGdtclickid()), null, null);
                    } else if (admodel.getType() == 2) {
                        if (TextUtils.isEmpty(moModel.getDl()))
                            continue;
                        DownLink dl = JSONUtils.getDownLink(moModel.getDl());
                        HttpUtils.doGetAsyn(TextUtils.isEmpty(admodel.getGdtclickid()) ? dl.install : dl.install.replace("[clickid]", admodel.getGdtclickid()), null, null);
                    } else if (admodel.getType() == 3) {
                        if (TextUtils.isEmpty(moModel.getDl()))
                            continue;
                        DownLink dl = JSONUtils.getDownLink(moModel.getDl());
                        HttpUtils.doGetAsyn(TextUtils.isEmpty(admodel.getGdtclickid()) ? dl.installed : dl.installed.replace("[clickid]", admodel.getGdtclickid()), null, null);
                    }
                }
            }
        }


    }

}
