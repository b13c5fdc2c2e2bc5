/*
 * Loads interstitial ads with an asynchronous POST. Each returned ADModel that has an image
 * address becomes an InterstitialAdView kept in a queue, and showAd puts the front of that queue
 * inside one Dialog. onRequestComplete is the HttpUtils callback for loadAd: it fills adViews and
 * clears the isLoad guard, so a second loadAd does nothing until the first reply arrives.
 * pollAdView starts a refill when one or fewer views remain. Touch coordinates recorded on the
 * image are shared with adClickListener, which reports the click and then acts on the ad's type.
 */
package com.calroza.adsdk.view.interstitial;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calroza.adsdk.R;
import com.calroza.adsdk.constant.Constant;
import com.calroza.adsdk.imageload.ImageLoader;
import com.calroza.adsdk.listener.OnAdListener;
import com.calroza.adsdk.model.ADModel;
import com.calroza.adsdk.model.ADRequestModel;
import com.calroza.adsdk.model.ADResponseModel;
import com.calroza.adsdk.model.GdtModel;
import com.calroza.adsdk.model.Location;
import com.calroza.adsdk.model.MoModel;
import com.calroza.adsdk.utils.DeepLinkUtil;
import com.calroza.adsdk.utils.DeviceUtils;
import com.calroza.adsdk.utils.DownUtil;
import com.calroza.adsdk.utils.HttpUtils;
import com.calroza.adsdk.utils.JSONUtils;
import com.calroza.adsdk.utils.LogUtils;
import com.calroza.adsdk.utils.RequestParamUtils;
import com.calroza.adsdk.utils.Utils;
import com.calroza.adsdk.view.AdActivity;
import com.calroza.adsdk.view.AdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*插屏广告*/
public class InterstitialAdManager extends AdManager implements HttpUtils.CallBack {

    /**
     * Queue of prepared ad views, filled by onRequestComplete and taken from the front by
     * pollAdView; each image view carries its ADModel under the R.id.ad_model tag.
     */
    private List<InterstitialAdView> adViews = new ArrayList<>();
    private Dialog dialog;//广告容器

    /**
     * Written by the touch listener set in showAd and read by adClickListener to fill coordinate
     * placeholders; one instance is reused, so values carry over from the previous touch.
     */
    private Location touchLocation = new Location();//点击坐标


    //初始化
    public InterstitialAdManager(Context mContext, String adverId) {
        super(mContext);
        this.mContext = mContext;
        this.adverId = adverId;
    }

    /**
     * Creates the Dialog on first use and returns the same instance afterwards, so each shown ad
     * replaces the content of one dialog; outside touches do not cancel it, which leaves the close
     * button to dismiss it.
     */
    private Dialog obtainDialog() {
        if (dialog == null) {
            dialog = new Dialog(mContext, android.R.style.Theme_Holo_Dialog_NoActionBar);
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    @Override
    protected ADRequestModel getRequestModel() {
        // Built once and cached, so later show and click reports reuse the same request model.
        if (requestModel == null) {
            requestModel = new ADRequestModel(mContext, adverId, getPid(), 2, 0);
        }
        return requestModel;
    }

    public void loadAd() {
        try {
            // isLoad blocks overlapping requests; only onRequestComplete clears it, so while a
            // reply is pending, later loadAd calls return here.
            if (isLoad) return;
            isLoad = true;
            // requestFileCnt counts empty or adless replies; once it reaches 10, no request is
            // sent and the listener gets a failure, with isLoad left true.
            if (requestFileCnt < 10) {
                // cnt, the number of non-empty replies so far, goes into the request parameters.
                Map map = RequestParamUtils.getParams(getRequestModel(), null, Constant.REQUEST_TYPE.INIT_AD, cnt);
                if (onAdListener != null) onAdListener.onRequest();
                LogUtils.i(map);
                HttpUtils.doPostAsyn("https://ga.a.longyunad.com/", map, this);
            } else {
                if (onAdListener != null)
                    onAdListener.onFailure("interstitial ad load fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private InterstitialAdView pollAdView() {
        // When at most one view remains, a new load starts before one is taken, so the queue is
        // refilled ahead of need; the load is asynchronous, so an empty queue still yields null on
        // this call.
        if (adViews.size() <= 1) {
            loadAd();
        }
        if (adViews.size() == 0) return null;
        InterstitialAdView adView = adViews.get(0);
        // The taken view leaves the queue, so each prepared view is handed out once.
        adViews.remove(adView);
        return adView;
    }


    @Override
    public void onRequestComplete(String result) {
        // Cleared first so that any branch below may start another load.
        isLoad = false;
        LogUtils.i("请求返回参数====" + result);
        // The literal replies 1 to 4 are passed to the listener as error codes, with no retry and
        // no change to requestFileCnt.
        if ("1".equals(result) || "2".equals(result) || "3".equals(result) || "4".equals(result)) {
            if (onAdListener != null)
                onAdListener.onFailure("error code " + result);
            return;
        }
        // An empty reply counts as a failed attempt and retries at once; at the tenth, the retry
        // call itself reports failure and isLoad stays set, so no further loads run.
        if (TextUtils.isEmpty(result)) {
            requestFileCnt++;
            loadAd();
            if (requestFileCnt >= 10) isLoad = true;
            return;
        } else {
            // Counts every non-empty reply, including ones that parse to no ads.
            cnt++;
            ADResponseModel model = JSONUtils.getModelByJson(result);
            // responseModel is replaced only when the reply holds at least one ad; its getT value
            // is later sent with show and click reports.
            if (model != null && model.getAl() != null && model.getAl().size() > 0) {
                responseModel = model;
                for (ADModel adModel : responseModel.getAl()) {
                    // A view is built and tagged for every ad, but one without an image address is
                    // skipped and never queued.
                    InterstitialAdView interstitialAdView = new InterstitialAdView(mContext);
                    ImageView adimageView = interstitialAdView.getAdimageView();
                    adimageView.setTag(R.id.ad_model, adModel);
                    if (TextUtils.isEmpty(adModel.getPi())) continue;
                    // Image loading starts here, before the view is ever shown.
                    ImageLoader.getInstance().loadImage(adModel.getPi(), adimageView, true);
                    adViews.add(interstitialAdView);
                }
                // onSuccess fires even when every ad lacked an image and nothing was queued.
                if (onAdListener != null) onAdListener.onSuccess();
            } else {
                // A parsed reply with no ads counts toward the limit of 10 but, unlike an empty
                // reply, is not retried.
                requestFileCnt++;
                if (onAdListener != null)
                    onAdListener.onFailure("interstitial ad is null");
            }
        }

    }

    /**
     * 显示广告
     */
    public void showAd() {
        // Returns silently when no view is queued; the refill started by pollAdView reports
        // through the listener.
        InterstitialAdView adView = pollAdView();
        if (adView == null) return;
        obtainDialog().setContentView(adView);
        ImageView adimageView = adView.getAdimageView();
        adimageView.setOnClickListener(adClickListener);
        // Records down and up coordinates and returns false, so the event still reaches the click
        // listener set above.
        adimageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchLocation.down_x = event.getX();
                        touchLocation.down_y = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchLocation.up_x = event.getX();
                        touchLocation.up_y = event.getY();
                        break;
                }
                return false;
            }
        });

        // Dismisses only while the dialog is showing, so onClose fires once per visible ad.
        adView.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (obtainDialog() != null && obtainDialog().isShowing()) {
                        obtainDialog().dismiss();
                        if (onAdListener != null) onAdListener.onClose();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            obtainDialog().show();

            // The ADModel tagged in onRequestComplete; it drives the reports and the icon and logo
            // images.
            ADModel adModel = (ADModel) adimageView.getTag(R.id.ad_model);

            // Show-report parameters combine the cached request model, this ad and the getT value
            // of the latest responseModel.
            Map map = RequestParamUtils.getParams(getRequestModel(), adModel, Constant.REQUEST_TYPE.SHOW_REPORT_AD, responseModel.getT());
            LogUtils.i("logo========" + (adModel.getAlogo()));
            // getAtext is used as the icon's image address; getAdIcon and getLogo create their
            // views on first call.
            ImageLoader.getInstance().loadImage(adModel.getAtext(), adView.getAdIcon(), true);
            ImageLoader.getInstance().loadImage(adModel.getAlogo(), adView.getLogo(), true);
            HttpUtils.doGetAsyn("https://s.r.longyunad.com/", map, null);
            // Each monitor entry with a non-empty getS value is requested as a show tracking
            // address.
            if (adModel.getMo() != null && adModel.getMo().size() > 0) {
                for (MoModel moModel : adModel.getMo()) {
                    if (!TextUtils.isEmpty(moModel.getS())) {
                        HttpUtils.doGetAsyn(moModel.getS(), null, null);
                    }
                }
            }
            if (onAdListener != null)
                onAdListener.onShow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Click handler for the ad image. The first click on a given ADModel sends the click report
     * and the monitor click addresses; every click then acts according to getA. Any Intent built
     * is started at the end with FLAG_ACTIVITY_NEW_TASK.
     */
    View.OnClickListener adClickListener = new View.OnClickListener() {

        @Keep
        @Override
        public void onClick(View v) {
            Intent intent = null;
            ADModel adModel = (ADModel) v.getTag(R.id.ad_model);
            // The isClick flag on the model makes the reports fire once per ad, however often the
            // image is clicked.
            if (!adModel.isClick()) {
                adModel.setClick(true);
                HttpUtils.doGetAsyn("https://c.r.longyunad.com/", RequestParamUtils.getParams(getRequestModel(), adModel, Constant.REQUEST_TYPE.CLICK_REPORT_AD, responseModel.getT()), null);
                if (adModel.getMo() != null && adModel.getMo().size() > 0) {
                    for (MoModel moModel : adModel.getMo()) {
                        if (!TextUtils.isEmpty(moModel.getC())) {
                            // When getS is 1, placeholders such as [down_x] and [up_y_int] are
                            // replaced by the recorded touch values, and a coordinate of exactly 0
                            // becomes -999. Example: down_x 120.6 gives [down_x] 120.6 and
                            // [down_x_int] 120. The result is stored back into the model.
                            if (adModel.getS() == 1) {
                                moModel.setC(moModel.getC()
                                        .replace("[down_x]"
                                                , String.valueOf(touchLocation.down_x == 0.0f ? -999.0f : touchLocation.down_x))
                                        .replace("[down_x_int]"
                                                , String.valueOf(touchLocation.down_x == 0.0f ? -999 : (int) touchLocation.down_x))
                                        .replace("[down_y]"
                                                , String.valueOf(touchLocation.down_y == 0.0f ? -999.0f : touchLocation.down_y))
                                        .replace("[down_y_int]"
                                                , String.valueOf(touchLocation.down_y == 0.0f ? -999 : (int) touchLocation.down_y))
                                        .replace("[up_x]"
                                                , String.valueOf(touchLocation.up_x == 0.0f ? -999.0f : touchLocation.up_x))
                                        .replace("[up_x_int]"
                                                , String.valueOf(touchLocation.up_x == 0.0f ? -999 : (int) touchLocation.up_x))
                                        .replace("[up_y]"
                                                , String.valueOf(touchLocation.up_y == 0.0f ? -999.0f : touchLocation.up_y))
                                        .replace("[up_y_int]"
                                                , String.valueOf(touchLocation.up_y == 0.0f ? -999 : (int) touchLocation.up_y))
                                );
                            }
                            HttpUtils.doGetAsyn(moModel.getC(), null, null);
                        }
                    }

                }
            }

            // getA chooses the action, and onClick receives it before the action runs; types not
            // listed leave intent null, so nothing is started.
            int type = adModel.getA();
            if (onAdListener != null) onAdListener.onClick(type);
            LogUtils.i(">>>>>>>>>>>>>>type===" + type);
            switch (type) {
                case 1: // open url
                    // The click address gets the same coordinate substitution as the monitor
                    // addresses.
                    if (adModel.getS() == 1) {
                        adModel.setCu(adModel.getCu()
                                .replace("[down_x]"
                                        , String.valueOf(touchLocation.down_x == 0.0f ? -999.0f : touchLocation.down_x))
                                .replace("[down_x_int]"
                                        , String.valueOf(touchLocation.down_x == 0.0f ? -999 : (int) touchLocation.down_x))
                                .replace("[down_y]"
                                        , String.valueOf(touchLocation.down_y == 0.0f ? -999.0f : touchLocation.down_y))
                                .replace("[down_y_int]"
                                        , String.valueOf(touchLocation.down_y == 0.0f ? -999 : (int) touchLocation.down_y))
                                .replace("[up_x]"
                                        , String.valueOf(touchLocation.up_x == 0.0f ? -999.0f : touchLocation.up_x))
                                .replace("[up_x_int]"
                                        , String.valueOf(touchLocation.up_x == 0.0f ? -999 : (int) touchLocation.up_x))
                                .replace("[up_y]"
                                        , String.valueOf(touchLocation.up_y == 0.0f ? -999.0f : touchLocation.up_y))
                                .replace("[up_y_int]"
                                        , String.valueOf(touchLocation.up_y == 0.0f ? -999 : (int) touchLocation.up_y))
                        );
                    }
                    if (adModel.getWb() == 1) {
                        intent = new Intent(mContext, AdActivity.class);
                        intent.putExtra(AdActivity.URL, adModel.getCu());
                    } else {
                        if (adModel.getCu().startsWith("http://") || adModel.getCu().startsWith("https://")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adModel.getCu()));
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + adModel.getCu()));
                        }
                    }
                    break;
                case 2: // phone call
                    // ACTION_CALL places the call directly instead of opening the dialer.
                    intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + adModel.getPh()));
                    break;
                case 3: // sms
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + adModel.getPh()));
                    intent.putExtra("sms_body", adModel.getMe());
                    break;
                case 4: // e-mail
                    intent = new Intent(Intent.ACTION_SENDTO);
                    // getEm is parsed as the whole URI, so it must carry its own scheme.
                    intent.setData(Uri.parse(adModel.getEm()));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "");
                    intent.putExtra(Intent.EXTRA_TEXT, adModel.getMe());
                    break;
                case 5: // app download or launch
                    // An installed package is opened; otherwise the download path runs and returns
                    // before the shared activity start.
                    boolean isInstalled = DeviceUtils.isInstalled(mContext, adModel.getPn());
                    if (!isInstalled) {
                        // For the "gdt" union or download type 1 with no stored click id, the
                        // substituted address is fetched first and the download starts only from
                        // its reply; with a click id stored, control falls through to the direct
                        // download below.
                        if ("gdt".equals(adModel.getUnion()) || adModel.getDownload_type() == 1) {
                            if (TextUtils.isEmpty(adModel.getGdtclickid())) {
                                adModel.setCu(adModel.getCu()
                                        .replace("[down_x]"
                                                , String.valueOf(touchLocation.down_x == 0.0f ? -999.0f : touchLocation.down_x))
                                        .replace("[down_x_int]"
                                                , String.valueOf(touchLocation.down_x == 0.0f ? -999 : (int) touchLocation.down_x))
                                        .replace("[down_y]"
                                                , String.valueOf(touchLocation.down_y == 0.0f ? -999.0f : touchLocation.down_y))
                                        .replace("[down_y_int]"
                                                , String.valueOf(touchLocation.down_y == 0.0f ? -999 : (int) touchLocation.down_y))
                                        .replace("[up_x]"
                                                , String.valueOf(touchLocation.up_x == 0.0f ? -999.0f : touchLocation.up_x))
                                        .replace("[up_x_int]"
                                                , String.valueOf(touchLocation.up_x == 0.0f ? -999 : (int) touchLocation.up_x))
                                        .replace("[up_y]"
                                                , String.valueOf(touchLocation.up_y == 0.0f ? -999.0f : touchLocation.up_y))
                                        .replace("[up_y_int]"
                                                , String.valueOf(touchLocation.up_y == 0.0f ? -999 : (int) touchLocation.up_y))
                                );
                                // Only a reply whose GdtModel has ret 0 replaces the address with
                                // dstlink, stores clickid, sends each download-start address with
                                // [clickid] filled in, and starts DownUtil; any other reply ends
                                // silently.
                                HttpUtils.doGetAsyn(adModel.getCu(), null, new HttpUtils.CallBack() {
                                    @Override
                                    public void onRequestComplete(String result) {
                                        LogUtils.i("DownUtils", "result====" + result);
                                        GdtModel gdtModel = JSONUtils.getGdtModel(result);
                                        if (gdtModel != null && gdtModel.ret == 0) {
                                            LogUtils.i("DownUtils", "dstlink===" + gdtModel.data.dstlink);
                                            adModel.setCu(gdtModel.data.dstlink);
                                            adModel.setGdtclickid(gdtModel.data.clickid);
                                            if (adModel.getMo() != null && adModel.getMo().size() > 0) {
                                                for (MoModel moModel : adModel.getMo()) {
                                                    if (!TextUtils.isEmpty(moModel.getDl())) {
                                                        HttpUtils.doGetAsyn(JSONUtils.getDownLink(moModel.getDl()).download_start.replace("[clickid]", adModel.getGdtclickid()), null, null);
                                                    }
                                                }
                                            }
                                            Intent downIntent = new Intent(mContext, DownUtil.class);
                                            Bundle b = new Bundle();
                                            b.putParcelable("AL", adModel);
                                            downIntent.putExtras(b);//把参数放入意图
                                            mContext.startService(downIntent);
                                        }
                                    }
                                });
                                // Returns here; the download waits for the asynchronous reply.
                                return;
                            }
                        } else {
                            // Other download ads get coordinate substitution only when getS is 1,
                            // and their download-start addresses are sent without a click id.
                            if (adModel.getS() == 1) {
                                adModel.setCu(adModel.getCu()
                                        .replace("[down_x]"
                                                , String.valueOf(touchLocation.down_x == 0.0f ? -999.0f : touchLocation.down_x))
                                        .replace("[down_x_int]"
                                                , String.valueOf(touchLocation.down_x == 0.0f ? -999 : (int) touchLocation.down_x))
                                        .replace("[down_y]"
                                                , String.valueOf(touchLocation.down_y == 0.0f ? -999.0f : touchLocation.down_y))
                                        .replace("[down_y_int]"
                                                , String.valueOf(touchLocation.down_y == 0.0f ? -999 : (int) touchLocation.down_y))
                                        .replace("[up_x]"
                                                , String.valueOf(touchLocation.up_x == 0.0f ? -999.0f : touchLocation.up_x))
                                        .replace("[up_x_int]"
                                                , String.valueOf(touchLocation.up_x == 0.0f ? -999 : (int) touchLocation.up_x))
                                        .replace("[up_y]"
                                                , String.valueOf(touchLocation.up_y == 0.0f ? -999.0f : touchLocation.up_y))
                                        .replace("[up_y_int]"
                                                , String.valueOf(touchLocation.up_y == 0.0f ? -999 : (int) touchLocation.up_y))
                                );
                            }
                            if (adModel.getMo() != null && adModel.getMo().size() > 0) {
                                for (MoModel moModel : adModel.getMo()) {
                                    if (!TextUtils.isEmpty(moModel.getDl())) {
                                        HttpUtils.doGetAsyn(JSONUtils.getDownLink(moModel.getDl()).download_start, null, null);
                                    }
                                }
                            }
                        }
                        // DownUtil is started as a service with the ADModel under the "AL" key.
                        Intent downIntent = new Intent(mContext, DownUtil.class);
                        Bundle b = new Bundle();
                        b.putParcelable("AL", adModel);
                        downIntent.putExtras(b);//把参数放入意图
                        mContext.startService(downIntent);
                        // Returns here so the activity start below is skipped.
                        return;
                    } else {
                        Utils.openApp(mContext, adModel.getPn());
                    }
                    break;
                case 6: // map
                    // Map ads use the address as it stands, with no scheme fix and no
                    // substitution.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adModel.getCu()));
                    break;
                case 9: // deep link, falls back to the url
                    // With an empty deep link, type 9 does nothing beyond the click reports.
                    if (!TextUtils.isEmpty(adModel.getDplurl())) {
                        // When dealDeepLink returns true, each non-empty monitor getCd address
                        // gets coordinate substitution and is requested; when false, the click
                        // address opens as in type 1 but without substitution.
                        if (DeepLinkUtil.dealDeepLink(adModel.getDplurl(), mContext)) {
                            if (adModel.getMo() != null) {
                                for (MoModel moModel : adModel.getMo()) {
                                    if (!TextUtils.isEmpty(moModel.getCd())) {
                                        moModel.setCd(moModel.getCd()
                                                .replace("[down_x]"
                                                        , String.valueOf(touchLocation.down_x == 0.0f ? -999.0f : touchLocation.down_x))
                                                .replace("[down_x_int]"
                                                        , String.valueOf(touchLocation.down_x == 0.0f ? -999 : (int) touchLocation.down_x))
                                                .replace("[down_y]"
                                                        , String.valueOf(touchLocation.down_y == 0.0f ? -999.0f : touchLocation.down_y))
                                                .replace("[down_y_int]"
                                                        , String.valueOf(touchLocation.down_y == 0.0f ? -999 : (int) touchLocation.down_y))
                                                .replace("[up_x]"
                                                        , String.valueOf(touchLocation.up_x == 0.0f ? -999.0f : touchLocation.up_x))
                                                .replace("[up_x_int]"
                                                        , String.valueOf(touchLocation.up_x == 0.0f ? -999 : (int) touchLocation.up_x))
                                                .replace("[up_y]"
                                                        , String.valueOf(touchLocation.up_y == 0.0f ? -999.0f : touchLocation.up_y))
                                                .replace("[up_y_int]"
                                                        , String.valueOf(touchLocation.up_y == 0.0f ? -999 : (int) touchLocation.up_y))
                                        );
                                        HttpUtils.doGetAsyn(moModel.getCd(), null, null);
                                    }
                                }
                            }
                        } else {
                            if (adModel.getWb() == 1) {

                                intent = new Intent(mContext, AdActivity.class);
                                intent.putExtra(AdActivity.URL, adModel.getCu());
                            } else {
                                if (adModel.getCu().startsWith("http://") || adModel.getCu().startsWith("https://")) {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adModel.getCu()));
                                } else {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + adModel.getCu()));
                                }

                            }
                        }
                    }
                    break;
            }

            try {

                // FLAG_ACTIVITY_NEW_TASK lets mContext start an activity even when it is not an
                // Activity; launch errors are caught and printed, so a failed click does not
                // throw.
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Set before loadAd to receive onRequest and the result callbacks; each callback site checks
     * for null.
     */
    public void setOnAdListener(OnAdListener onAdListener) {
        this.onAdListener = onAdListener;
    }

}
