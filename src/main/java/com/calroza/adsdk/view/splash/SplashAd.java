/*
 * Loads one splash ad and drives it from display to close. The constructor builds a hidden
 * SplashAdView, posts an asynchronous request and prepares a six-second countdown.
 * onRequestComplete parses the reply, loads the first ad into the view and adds the view to the
 * host container. The view then calls back through SplashAdCloseListener: onAdDisplay shows it,
 * starts the countdown and sends show reports, and onAdClick sends click reports and launches the
 * action chosen by the ad's type. onAdClose or the countdown's end notifies the listener once,
 * through the shared closed flag, and the ADModel travels between these steps as the view's
 * R.id.ad tag.
 */
package com.calroza.adsdk.view.splash;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calroza.adsdk.R;
import com.calroza.adsdk.constant.Constant;
import com.calroza.adsdk.imageload.ImageLoader;
import com.calroza.adsdk.listener.OnAdListener;
import com.calroza.adsdk.model.ADModel;
import com.calroza.adsdk.model.ADRequestModel;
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

import java.util.Map;

/** 闪屏 */
public class SplashAd extends AdManager implements HttpUtils.CallBack,SplashAdView.SplashAdCloseListener{
	private SplashAdView adView;
	private SplashCountDownTimer countDownTimer;
	private ViewGroup adContainer;
	/**
	 * Set by whichever comes first, the close label or the countdown finish, so onClose reaches
	 * the listener at most once.
	 */
	private boolean closed=false;

	public SplashAd(Context context, ViewGroup adContainer,String adverId) {
		super(context);
		adView=new SplashAdView(context);
		adView.setSplashAdCloseListener(this);
		this.adverId=adverId;
		this.adContainer=adContainer;
		// Runs inside the constructor, so setOnAdListener cannot yet have been called on this
		// object when the request goes out.
		requestSplashAd();
		// 6000 ms in total with a tick every 1000 ms; the timer is only started in onAdDisplay,
		// not here.
		countDownTimer=new SplashCountDownTimer(6000, 1000);//默认6秒
		// Stays hidden until the web page reports full load progress.
		adView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected ADRequestModel getRequestModel() {
		// Built lazily once and reused by the request and by the show and click reports.
		if(requestModel==null){
			requestModel=new ADRequestModel(mContext,adverId, getPid(), 6,0);
		}
		return requestModel;
	}

	private void requestSplashAd() {
		try {
			// isLoad blocks a second request while one is outstanding; onRequestComplete clears
			// it.
			if(isLoad)
				return;
			else
				isLoad=true;
			
			// Requests stop once requestFileCnt reaches 10; every failure branch of
			// onRequestComplete adds one to it.
			if(requestFileCnt<10){
				// cnt goes into the parameters and is advanced after each reply that passes the
				// error-code check.
				Map params = RequestParamUtils.getParams(getRequestModel(), null, Constant.REQUEST_TYPE.INIT_AD, cnt);
				if(onAdListener!=null)
					onAdListener.onRequest();
				
				LogUtils.i(params);
				// The reply is delivered to onRequestComplete on this object.
				HttpUtils.doPostAsyn("https://ga.a.adsdk.example/", params, this);
			}else{
				if(onAdListener!=null)
					onAdListener.onFailure("splash ad is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestComplete(String result) {
		try {
			// Cleared first so that a later request is allowed whatever this reply turns out to
			// be.
			isLoad=false;
			// A body of exactly "1" to "4" is treated as an error code rather than JSON; for
			// example, "3" gives onFailure("error code 3").
			if ("1".equals(result) || "2".equals(result)|| "3".equals(result) || "4".equals(result)) {
				requestFileCnt++;
				if(onAdListener!=null)
					onAdListener.onFailure("error code "+result);
				return;
			}
			

			cnt++;
			LogUtils.i("reslut=======" + result);
			responseModel=JSONUtils.getModelByJson(result);
			
			if(responseModel==null){
				requestFileCnt++;
				if(onAdListener!=null)
					onAdListener.onFailure("splash ad is null");
				return;
			}
			
			// At least one ad is needed, and the first must have a non-empty getPi(); later
			// entries are ignored.
			if(responseModel.getAl()==null || responseModel.getAl().size()==0 || TextUtils.isEmpty(responseModel.getAl().get(0).getPi())){
				requestFileCnt++;
				if(onAdListener!=null)
					onAdListener.onFailure("splash ad is null");
				return;
			}
			
			ADModel model=responseModel.getAl().get(0);
			adView.setAdContent(model.getPi());
			ImageLoader.getInstance().loadImage(model.getAlogo(), adView.getLogo(),true);
			ImageLoader.getInstance().loadImage(model.getAtext(), adView.getIvAd(),true);
			
			// The tag carries the model to onAdDisplay and onAdClick.
			adView.setTag(R.id.ad, model);
			
			ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Added while still INVISIBLE; it only becomes visible through onAdDisplay.
			adContainer.addView(adView,params);
			
		} catch (Exception e) {
			// Any exception counts as one failure and its message goes to the listener.
			requestFileCnt++;
			if(onAdListener!=null)
				onAdListener.onFailure(e.getMessage());
		}
	}

	@Override
	public void onAdClose() {
		if(onAdListener!=null && !closed){
			closed=true;
			onAdListener.onClose();
		}
	}

	@Override
	public void onAdDisplay() {
		adView.setVisibility(View.VISIBLE);
		countDownTimer.start();
		if(onAdListener!=null)
			onAdListener.onShow();
		
		// Without a tagged model the view is shown, but no reports are sent.
		ADModel adModel=(ADModel) adView.getTag(R.id.ad);
		if(adModel==null)
			return;
		
		// The isShow flag on the model ensures show reports go out only once per ad.
		if(adModel.isShow())
			return;
		else
			adModel.setShow(true);
		
		HttpUtils.doGetAsyn("https://s.r.adsdk.example/", RequestParamUtils.getParams(getRequestModel(), adModel, Constant.REQUEST_TYPE.SHOW_REPORT_AD, responseModel.getT()), null);
		// Each MoModel with a non-empty getS() gets a GET with no callback.
		if(adModel.getMo()!=null && adModel.getMo().size()>0){
			for(MoModel moModel:adModel.getMo()){
				if(!TextUtils.isEmpty(moModel.getS())){
					HttpUtils.doGetAsyn(moModel.getS(), null, null);
				}
			}
		}
	}

	@Override
	public void onAdClick() {
		// The intent stays null for branches that act without launching an activity (case 5, a
		// successful deep link, unknown types), so the launch at the end is skipped.
		Intent intent=null;
		final ADModel adModel=(ADModel) adView.getTag(R.id.ad);

		if(adModel==null)
			return;

		// Click reports are sent once per ad, but the action below runs on every click.
		if(!adModel.isClick()){
			adModel.setClick(true);
			HttpUtils.doGetAsyn("https://c.r.adsdk.example/", RequestParamUtils.getParams(getRequestModel(), adModel, Constant.REQUEST_TYPE.CLICK_REPORT_AD, responseModel.getT()), null);
			if(adModel.getMo()!=null && adModel.getMo().size()>0){
				for(MoModel moModel:adModel.getMo()){
					if(!TextUtils.isEmpty(moModel.getC())){
						// When getS() is 1, placeholders are filled from the last recorded touch.
						// A coordinate of exactly 0 becomes -999, printed as "-999.0" in the plain
						// placeholders and "-999" in the _int ones. For example, down_x 123.7
						// gives "123.7" and "123". The result is written back into the model.
						if(adModel.getS()==1){
							Location location=getSplashAdView().getLocations();
							moModel.setC(moModel.getC()
									.replace("[down_x]", String.valueOf(location.down_x==0?-999:location.down_x))
									.replace("[down_x_int]",String.valueOf(location.down_x==0?-999:(int)location.down_x))
									.replace("[down_y]", String.valueOf(location.down_y==0?-999:location.down_y))
									.replace("[down_y_int]",String.valueOf(location.down_y==0?-999:(int)location.down_y))
									.replace("[up_x]", String.valueOf(location.up_x==0?-999:location.up_x))
									.replace("[up_x_int]",String.valueOf(location.up_x==0?-999:(int)location.up_x))
									.replace("[up_y]", String.valueOf(location.up_y==0?-999:location.up_y))
									.replace("[up_y_int]",String.valueOf(location.up_y==0?-999:(int)location.up_y)));
						}
						// Sent whether or not substitution happened.
						HttpUtils.doGetAsyn(moModel.getC(), null, null);
					}
				}
			}
		}
		
		// getA() picks the action: 1 web page, 2 phone call, 3 SMS, 4 email, 5 app download or
		// open, 6 view URI, 9 deep link.
		int type=adModel.getA();
		
		// The listener hears of the click before the action runs.
		if(onAdListener!=null)
			onAdListener.onClick(type);
		
		switch (type) {
		case 1:
			if(adModel.getS()==1){
				Location location=getSplashAdView().getLocations();
				adModel.setCu(adModel.getCu()
						.replace("[down_x]", String.valueOf(location.down_x==0?-999:location.down_x))
						.replace("[down_x_int]",String.valueOf(location.down_x==0?-999:(int)location.down_x))
						.replace("[down_y]", String.valueOf(location.down_y==0?-999:location.down_y))
						.replace("[down_y_int]",String.valueOf(location.down_y==0?-999:(int)location.down_y))
						.replace("[up_x]", String.valueOf(location.up_x==0?-999:location.up_x))
						.replace("[up_x_int]",String.valueOf(location.up_x==0?-999:(int)location.up_x))
						.replace("[up_y]", String.valueOf(location.up_y==0?-999:location.up_y))
						.replace("[up_y_int]",String.valueOf(location.up_y==0?-999:(int)location.up_y)));
			}

			if (adModel.getWb()==1) {
				intent=new Intent(mContext, AdActivity.class);
				intent.putExtra(AdActivity.URL, adModel.getCu());
			}else if (adModel.getCu().startsWith("http://") || adModel.getCu().startsWith("https://")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adModel.getCu()));
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + adModel.getCu()));
			}
			break;

		case 2:
			// ACTION_CALL dials straight away, which needs the CALL_PHONE permission on the
			// device.
			intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + adModel.getPh()));
			break;

		case 3:
			intent=new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + adModel.getPh()));
			intent.putExtra("sms_body",adModel.getMe());
			break;

		case 4:
			intent=new Intent(Intent.ACTION_SENDTO);
			// getEm() is parsed as the whole URI; no scheme is added here.
			intent.setData(Uri.parse(adModel.getEm()));
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			intent.putExtra(Intent.EXTRA_TEXT, adModel.getMe());
			break;

		case 5:
			// If the package from getPn() is already installed, the app is opened instead of
			// downloaded.
			if(!DeviceUtils.isInstalled(mContext, adModel.getPn())){
				//判断是否为链接点击就下载应用
				if("gdt".equals(adModel.getUnion())||adModel.getDownload_type()==1){
					// With no click id yet, the touch-filled getCu() is fetched first, and the
					// download starts only from that reply. With an id present, the download
					// service starts directly.
					if(TextUtils.isEmpty(adModel.getGdtclickid())){
						Location location=getSplashAdView().getLocations();
						adModel.setCu(adModel.getCu()
								.replace("[down_x]", String.valueOf(location.down_x==0?-999:location.down_x))
								.replace("[down_x_int]",String.valueOf(location.down_x==0?-999:(int)location.down_x))
								.replace("[down_y]", String.valueOf(location.down_y==0?-999:location.down_y))
								.replace("[down_y_int]",String.valueOf(location.down_y==0?-999:(int)location.down_y))
								.replace("[up_x]", String.valueOf(location.up_x==0?-999:location.up_x))
								.replace("[up_x_int]",String.valueOf(location.up_x==0?-999:(int)location.up_x))
								.replace("[up_y]", String.valueOf(location.up_y==0?-999:location.up_y))
								.replace("[up_y_int]",String.valueOf(location.up_y==0?-999:(int)location.up_y)));
						HttpUtils.doGetAsyn(adModel.getCu(), null, new HttpUtils.CallBack() {
							@Override
							public void onRequestComplete(String result) {

								// An empty reply, an unparsable one, or a ret other than 0 leaves
								// the model unchanged and starts no download.
								if(TextUtils.isEmpty(result)){
									return;
								}

								GdtModel gdtModel=JSONUtils.getGdtModel(result);
								if(gdtModel==null || gdtModel.ret!=0)
									return;
								adModel.setCu(gdtModel.data.dstlink);
								adModel.setGdtclickid(gdtModel.data.clickid);
								if(adModel.getMo()!=null && adModel.getMo().size()>0){
									for(MoModel moModel:adModel.getMo()){
										if(!TextUtils.isEmpty(moModel.getDl())){
											// Each download_start link gets [clickid] replaced
											// with the id just received.
											HttpUtils.doGetAsyn(JSONUtils.getDownLink(moModel.getDl()).download_start.replace("[clickid]",adModel.getGdtclickid()), null, null);
										}
									}
								}
								// DownUtil receives the ad as a Parcelable under the key "AL".
								Intent intent=new Intent(mContext,DownUtil.class);
								Bundle bundle=new Bundle();
								bundle.putParcelable("AL", adModel);
								intent.putExtras(bundle);
								mContext.startService(intent);

							}
						});
						// Leaves the switch with a null intent; the download follows later from
						// the callback.
						break;
					}else{
						intent=new Intent(mContext,DownUtil.class);
						Bundle bundle=new Bundle();
						bundle.putParcelable("AL", adModel);
						intent.putExtras(bundle);
						mContext.startService(intent);
						break;
					}
				}

				// This path is for ads that are not gdt and have a download_type other than 1:
				// placeholders are filled only when getS() is 1, and download_start links are sent
				// without any click id.
				if(adModel.getS()==1){
					Location location=getSplashAdView().getLocations();
					adModel.setCu(adModel.getCu()
							.replace("[down_x]", String.valueOf(location.down_x==0?-999:location.down_x))
							.replace("[down_x_int]",String.valueOf(location.down_x==0?-999:(int)location.down_x))
							.replace("[down_y]", String.valueOf(location.down_y==0?-999:location.down_y))
							.replace("[down_y_int]",String.valueOf(location.down_y==0?-999:(int)location.down_y))
							.replace("[up_x]", String.valueOf(location.up_x==0?-999:location.up_x))
							.replace("[up_x_int]",String.valueOf(location.up_x==0?-999:(int)location.up_x))
							.replace("[up_y]", String.valueOf(location.up_y==0?-999:location.up_y))
							.replace("[up_y_int]",String.valueOf(location.up_y==0?-999:(int)location.up_y)));
				}

				if(adModel.getMo()!=null && adModel.getMo().size()>0){
					for(MoModel moModel:adModel.getMo()){
						if(!TextUtils.isEmpty(moModel.getDl())){
							HttpUtils.doGetAsyn(JSONUtils.getDownLink(moModel.getDl()).download_start, null, null);
						}
					}
				}

				Intent downIntent=new Intent(mContext,DownUtil.class);
				Bundle bundle=new Bundle();
				bundle.putParcelable("AL", adModel);
				downIntent.putExtras(bundle);
				mContext.startService(downIntent);

			}else{
				Utils.openApp(mContext, adModel.getPn());
			}

			break;

		case 6:
			// Unlike case 1, no scheme is added and AdActivity is never used.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adModel.getCu()));
			break;
			
		case 9:
			if(TextUtils.isEmpty(adModel.getDplurl()))
				break;
			// If the deep link opens, getCd() links are reported with touch values filled in
			// whatever getS() is. Otherwise the ad falls back to the same web handling as case 1.
			if(DeepLinkUtil.dealDeepLink(adModel.getDplurl(),mContext)){
				if(adModel.getMo()!=null){
					for(MoModel moModel:adModel.getMo()){
						if(!TextUtils.isEmpty(moModel.getCd())){
							Location location=getSplashAdView().getLocations();
							moModel.setCd(moModel.getCd()
									.replace("[down_x]", String.valueOf(location.down_x==0?-999:location.down_x))
									.replace("[down_x_int]",String.valueOf(location.down_x==0?-999:(int)location.down_x))
									.replace("[down_y]", String.valueOf(location.down_y==0?-999:location.down_y))
									.replace("[down_y_int]",String.valueOf(location.down_y==0?-999:(int)location.down_y))
									.replace("[up_x]", String.valueOf(location.up_x==0?-999:location.up_x))
									.replace("[up_x_int]",String.valueOf(location.up_x==0?-999:(int)location.up_x))
									.replace("[up_y]", String.valueOf(location.up_y==0?-999:location.up_y))
									.replace("[up_y_int]",String.valueOf(location.up_y==0?-999:(int)location.up_y)));
							HttpUtils.doGetAsyn(moModel.getCd(), null, null);
						}
					}
				}
			}else{
				if (adModel.getWb()==1) {
					intent=new Intent(mContext, AdActivity.class);
					intent.putExtra(AdActivity.URL, adModel.getCu());
				}else if (adModel.getCu().startsWith("http://") || adModel.getCu().startsWith("https://")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adModel.getCu()));
				} else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + adModel.getCu()));
				}
			}
			break;

		default:
			break;
		}

		if(intent!=null){
			try {
				// NEW_TASK is required to start an activity from a non-Activity context; a launch
				// failure such as a missing handler is printed and swallowed.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	class SplashCountDownTimer extends CountDownTimer{

		public SplashCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division shows whole seconds left; for example, 5400 ms shows "5".
			adView.setTvDownTimer(String.valueOf(millisUntilFinished/1000));
		}

		@Override
		public void onFinish() {
			// Shows 0, then closes unless the close label already did.
			adView.setTvDownTimer(String.valueOf(0));
			
			if(onAdListener!=null && !closed){
				closed=true;
				onAdListener.onClose();
			}
		}
		
	}
	
	public void setOnAdListener(OnAdListener onAdListener) {
		this.onAdListener = onAdListener;
	}

	public SplashAdView getSplashAdView(){
		return adView;
	}

	@Override
	public void destory() {
		if(adView!=null){
			adView=null;
		}

		if(countDownTimer!=null){
			// Cancelling stops further ticks and the closing onFinish.
			countDownTimer.cancel();
		}
	}
	
}
