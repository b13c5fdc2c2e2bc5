/*
 * Requests native ads from the ad server, filters the returned list, and hands it to the
 * NativeAdLoadListener as AdNativesResponse objects, each holding a reference back to this
 * manager. Those responses call recordImpression and handleClick here, which send one server
 * report plus the monitor URLs per ADModel, guarded by the model's show and click flags. loadAd
 * and onRequestComplete share the isLoad flag, so only one request is in flight at a time.
 */
package com.calroza.adsdk.view.natives;

import android.content.Context;
import android.text.TextUtils;

import com.calroza.adsdk.constant.Constant;
import com.calroza.adsdk.listener.DownLoadInterface;
import com.calroza.adsdk.model.ADModel;
import com.calroza.adsdk.model.ADRequestModel;
import com.calroza.adsdk.model.ADResponseModel;
import com.calroza.adsdk.model.Location;
import com.calroza.adsdk.model.MoModel;
import com.calroza.adsdk.utils.DeviceUtils;
import com.calroza.adsdk.utils.HttpUtils;
import com.calroza.adsdk.utils.JSONUtils;
import com.calroza.adsdk.utils.LogUtils;
import com.calroza.adsdk.utils.RequestParamUtils;
import com.calroza.adsdk.view.AdManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class NativeAdManager extends AdManager implements HttpUtils.CallBack {
	/**
	 * 点击时，一直显示弹层;
	 */
    public static final int DOWNLOAD_APP_CONFIRM_ALWAYS = 1;
    
    /**
	 * 仅非WIFI环境下显示弹层;
	 */
    public static final int DOWNLOAD_APP_CONFIRM_ONLY_MOBILE = 2;
    
    /**
	 * 点击后直接下载，不显示弹层;
	 */
    public static final int DOWNLOAD_APP_CONFIRM_NEVER = 3;
	
    private NativeAdLoadListener loadListener;
    
    /**
     * Copied into each response at load time, so a later change affects only ads from later loads.
     */
    private int confirmPolicy = DOWNLOAD_APP_CONFIRM_ALWAYS;
    private int adStyle = 1;
    
    public NativeAdManager(Context context, String adverId, int adStyle, NativeAdLoadListener loadListener) {
    	super(context);
        this.adverId = adverId;
        this.mContext = context;
        this.adStyle = adStyle;
        this.loadListener = loadListener;
        DownLoadInterface.setDownloadListener(this);
    }
    
    public void setDownAPPConfirmPolicy(int policy) {
    	this.confirmPolicy = policy;
    }
    
    @Override
    protected ADRequestModel getRequestModel(){
    	// Built once and reused, so the id and style given to the constructor stay fixed for the
    	// manager's lifetime.
    	if(requestModel==null)
    		requestModel = new ADRequestModel(mContext, adverId, getPid(),7,adStyle);
    	return requestModel;
    }
    
	public void loadAd() {
		try {
			// A call made while a request is pending is ignored; onRequestComplete clears the
			// flag.
			if(isLoad)
				return;
	    	isLoad = true;
	    	// Once requestFileCnt reaches 10, the listener gets onNativeFail and no request is
	    	// sent.
	    	if (requestFileCnt < 10) {
				Map<String, String> initAdMap = RequestParamUtils.getParams(
						getRequestModel(), null,
						Constant.REQUEST_TYPE.INIT_AD, cnt);
				LogUtils.i(initAdMap);
				HttpUtils.doPostAsyn("https://ga.a.adserver.example/", initAdMap, this);
			}else {
				if(loadListener!=null)
					loadListener.onNativeFail();
			}
    	} catch (Exception e) {
    		e.printStackTrace();
        }
	}

	@Override
	public void onRequestComplete(String result) {
		isLoad = false;
		LogUtils.i("NativeAdManager", "result===="+result);
		// The bare replies "1" to "4" count as failures before any JSON parsing.
		if("1".equals(result)||"2".equals(result)||"3".equals(result)||"4".equals(result)) {
			if(loadListener!=null)
				loadListener.onNativeFail();
		}else{
			ADResponseModel model = JSONUtils.getModelByJson(result);
			if (model==null||model.getAl()==null||model.getAl().size() == 0){
				if(loadListener!=null)
					loadListener.onNativeFail();
			}else{
				responseModel = model;
				// Counts successful responses; the count is sent with the next request's
				// parameters.
				cnt++;
				List<ADModel> adList = responseModel.getAl();
				List<LYNativeResponse> nativeResponse = new ArrayList<LYNativeResponse>();
				HashSet<String> packageNames = new HashSet<String>();
				for (ADModel adModel : adList) {
					boolean keep = true;
					boolean isInstalled = false;
					// For getA() 5 ads outside the gdt and adeaz unions that have a package name,
					// only the first ad per package is kept. For example, packages p, p, q keep
					// the first p and q. An installed package turns that response into an open-app
					// ad. The first ad is always kept, so onNativeLoad never receives an empty
					// list.
					if(adModel.getA()==5&&!"gdt".equals(adModel.getUnion())&&!"adeaz".equals(adModel.getUnion())&&!TextUtils.isEmpty(adModel.getPn())){
						if(!packageNames.contains(adModel.getPn())){
							packageNames.add(adModel.getPn());
							if(DeviceUtils.isInstalled(mContext,adModel.getPn()))
								isInstalled= true;
						}else{
							keep = false;
						}
					}
					if(keep){
						AdNativesResponse response = new AdNativesResponse(adModel,this);
						if(isInstalled)
							response.setDownloadApp(false);
						response.setDownAPPConfirmPolicy(confirmPolicy);
						nativeResponse.add(response);
					}
				}
				if(loadListener!=null)
					loadListener.onNativeLoad(nativeResponse);
			}
		}
	}
	
	/**
	 * The isShow flag limits this to one report per ADModel. It needs responseModel from a
	 * successful load for getT().
	 */
	protected void recordImpression(ADModel adModel) {
		if(!adModel.isShow()){
			adModel.setShow(true);
			HttpUtils.doGetAsyn("https://s.r.adserver.example/", RequestParamUtils.getParams(getRequestModel(), adModel, Constant.REQUEST_TYPE.SHOW_REPORT_AD,responseModel.getT()), null);
			if(adModel.getMo()!=null&&adModel.getMo().size()>0){
				for(MoModel moModel : adModel.getMo()){
					if(!TextUtils.isEmpty(moModel.getS()))
						HttpUtils.doGetAsyn(moModel.getS(), null, null);
				}
			}
		}
	}
	
	protected void handleClick(ADModel adModel,Location location) {
		if(!adModel.isClick()){
			adModel.setClick(true);
			HttpUtils.doGetAsyn("https://c.r.adserver.example/", RequestParamUtils.getParams(getRequestModel(), adModel, Constant.REQUEST_TYPE.CLICK_REPORT_AD,responseModel.getT()), null);
			if(adModel.getMo()!=null&&adModel.getMo().size()>0){
				for(MoModel moModel : adModel.getMo()){
					// Coordinate macros are written into getC() only when getS() is 1. Each entry
					// is fired whenever getC() is non-empty.
					if (adModel.getS() == 1 && moModel.getC() != null)
						moModel.setC(moModel.getC().replace("[down_x]",String.valueOf(location.down_x==0?-999f:location.down_x)).replace("[down_x_int]",String.valueOf(location.down_x==0?-999:(int)location.down_x))
								.replace("[down_y]",String.valueOf(location.down_y==0?-999f:location.down_y)).replace("[down_y_int]",String.valueOf(location.down_y==0?-999:(int)location.down_y))
								.replace("[up_x]",String.valueOf(location.up_x==0?-999f:location.up_x)).replace("[up_x_int]",String.valueOf(location.up_x==0?-999:(int)location.up_x))
								.replace("[up_y]",String.valueOf(location.up_y==0?-999f:location.up_y)).replace("[up_y_int]",String.valueOf(location.up_y==0?-999:(int)location.up_y)));
					if(!TextUtils.isEmpty(moModel.getC()))
						HttpUtils.doGetAsyn(moModel.getC(), null, null);
				}
			}
		}
	}

	@Override
	public void destory() {
		super.destory();
	}
}
