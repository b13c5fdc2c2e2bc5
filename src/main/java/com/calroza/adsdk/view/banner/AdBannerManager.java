/*
 * Fetches banner ads over HTTP, shows each returned ad as an image page in an auto-scrolling
 * pager, and sends the impression and click reports and runs the click action of each ad. The
 * constructor builds the pager and sends the first request through loadAd, and onRequestComplete
 * parses the reply, fills the adapter and sets the scroll interval. A new request is sent when the
 * last page is selected, or after one interval when there is a single page, so the banner keeps
 * refreshing. The shared location field records the last touch on any page and fills the
 * coordinate macros in click URLs.
 */
package com.calroza.adsdk.view.banner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.calroza.adsdk.view.banner.adapter.ViewPagerAdapter;
import com.calroza.adsdk.widget.AutoScrollViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdBannerManager extends AdManager implements HttpUtils.CallBack {

	private AdBanner adBanner;
	private AutoScrollViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;
	/**
	 * Scroll interval in seconds, replaced by getIl() of each good response and turned into
	 * milliseconds by toMillis before it reaches the pager.
	 */
	private int interval = 30;
	
	/**
	 * Sequence number sent with each ad request; it advances only for a reply that is neither
	 * empty nor one of the error codes "1" to "4".
	 */
	private int requestSeq = 1;
	
	/**
	 * Counts empty replies and replies without usable ads; once it reaches 10, loadAd sends
	 * nothing more.
	 */
	private int failCount; //请求失败计数
	
	public View getBannerView() {
		return adBanner;
	}
	
	/**
	 * Field initializers, including location and both listeners, run before this body, so
	 * initViewPager can register pageChangeListener and the touch handlers never see a null
	 * location. The banner starts hidden and becomes visible only after a response with ads.
	 */
	public AdBannerManager(Context context, String adverId) {
		super(context);
		this.mContext = context;
		this.adverId = adverId;
		adBanner = new AdBanner(context);
		adBanner.setVisibility(View.GONE);
		initViewPager();
		loadAd();
	}
	
	private Location location = new Location();
	
	@Override
	protected ADRequestModel getRequestModel() {
		// Built once and cached, so every request and report from this banner reuses the same
		// request model.
		if (requestModel == null) {
			requestModel = new ADRequestModel(mContext, adverId, getPid(), 1, 0);
		}
		return requestModel;
	}
	
	/**
	 * 请求广告
	 */
	private void loadAd() {
		try {
			// isLoad keeps a second request from starting while one is in flight;
			// onRequestComplete clears it.
			if (isLoad) {
				return;
			}
			isLoad = true;
			// When failCount is 10 or more, isLoad has just been set and is not cleared here, so
			// every later call returns at the check above and the banner stops requesting.
			if(failCount<10){
				Map<String, Object> params = RequestParamUtils.getParams(getRequestModel(), null, Constant.REQUEST_TYPE.INIT_AD, requestSeq);
				if (onAdListener != null) {
					onAdListener.onRequest();
				}
				LogUtils.i(params);
				HttpUtils.doPostAsyn("https://ga.a.adsdk.example/", params, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRequestComplete(final String result) {
		// Cleared first so that the retry below and later page changes can start a new request.
		isLoad = false;
		LogUtils.i("请求返回参数===="+result);
		// These single-character replies are reported as failures without changing failCount or
		// requestSeq.
		if ("1".equals(result) || "2".equals(result) || "3".equals(result) || "4".equals(result)) {
			if (onAdListener != null) {
				onAdListener.onFailure("error code "+result);
			}
			return;
		}
		// An empty reply is retried at once. For example, ten empty replies in a row raise
		// failCount from 0 to 10, and on the tenth isLoad stays true, so loadAd returns without a
		// request.
		if (TextUtils.isEmpty(result)) {
			failCount++;
			if(failCount>=10){
				isLoad = true;
			}
			loadAd();
			return;
		}
		requestSeq++ ;
		ADResponseModel model = JSONUtils.getModelByJson(result);
		// pagerAdapter is set in the constructor, so this check mainly rejects an unparsable reply
		// or one with no ads; such a reply counts toward the limit of 10 but starts no retry.
		if (pagerAdapter == null 
			|| model == null 
			|| model.getAl() == null
			|| model.getAl().size() == 0) {
			failCount++ ;
			if (onAdListener != null) {
				onAdListener.onFailure("banner ad is null");
			}
			return;
		}
		// Must be stored before buildViews, which reads responseModel.getT() for the impression
		// report.
		responseModel = model;
		interval = responseModel.getIl();
		// For example, an interval of 30 gives 30000 ms between automatic page turns.
		viewPager.setInterval(toMillis(interval));
		pagerAdapter.setData(buildViews(responseModel.getAl()));
		if (adBanner.getVisibility() != View.VISIBLE) {
			adBanner.setVisibility(View.VISIBLE);
		}
		// With one page, onPageSelected never reaches a last-page change, so the next request is
		// scheduled on the pager after one interval instead.
		if (pagerAdapter.getCount() == 1) {
			viewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAd();
				}
			}, toMillis(interval));
		}
	}
	
	private long toMillis(int seconds) {
		// The long literal makes the product a long, so a large second count cannot overflow int.
		return seconds * 1000L;
	}
	
	private void initViewPager() {
		viewPager = adBanner.getViewPager();
		pagerAdapter = new ViewPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
	}
	
	/**
	 * 构建广告图片View
	 */
	private List<View> buildViews(List<ADModel> models) {
		// Each ad with a non-empty image address becomes one ImageView that carries its ADModel
		// under av_item_tag, which the click and page listeners read back.
		List<View> views = new ArrayList<View>();
		for (ADModel model : models) {
			if (model == null) {
				continue;
			}
			if (TextUtils.isEmpty(model.getPi())) {
				continue;
			}
			ImageView imageView = new ImageView(mContext);
			imageView.setTag(R.id.av_item_tag, model);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ImageLoader.getInstance().loadImage(model.getPi(), imageView, true);
			LogUtils.i(model.getPi());
			// the ad mark and logo of the first page; onPageSelected shows those of the others
			if (views.isEmpty()) {
				ImageLoader.getInstance().loadImage(model.getAtext(), adBanner.getAdIcon(), true);
				ImageLoader.getInstance().loadImage(model.getAlogo(), adBanner.getLogo(), true);
			}
			imageView.setOnClickListener(clickListener);
			// Stores the down and up coordinates of the latest touch in the shared location;
			// returning false lets the view still deliver the click to clickListener.
			imageView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							location.down_x = event.getX();
							location.down_y = event.getY();
							break;
						case MotionEvent.ACTION_UP:
							location.up_x = event.getX();
							location.up_y = event.getY();
							break;
					}
					return false;
				}
			});
			views.add(imageView);
		}
		// Reports the impression of the first entry of models, which is the page shown first;
		// isShow() keeps each model from being reported twice, and every non-empty getS() address
		// of its MoModel list is requested as well.
		if(models != null && models.size()>0){
			ADModel model = models.get(0);
			// 上报第一条广告的曝光
			if ( model != null && !model.isShow()) {
				model.setShow(true);
				HttpUtils.doGetAsyn("https://s.r.adsdk.example/", RequestParamUtils.getParams(getRequestModel(), model, Constant.REQUEST_TYPE.SHOW_REPORT_AD, responseModel.getT()), null);
				if (model.getMo() != null && model.getMo().size() > 0) {
					for (MoModel moModel : model.getMo()) {
						if (!TextUtils.isEmpty(moModel.getS())) {
							HttpUtils.doGetAsyn(moModel.getS(), null, null);
						}
					}
				}
			}
		}
		return views;
	}
	
	/**
	 * Page changes switch the ad mark and logo to the selected ad, report its impression once, and
	 * request new ads when the last page is reached.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		public void onPageSelected(int position) {
			if (AdBannerManager.this.viewPager.getVisibility() == View.VISIBLE) {
				// The adapter list holds the views from buildViews, so the tag read back here is
				// the ADModel of that page.
				ADModel model = (ADModel) pagerAdapter.getList().get(position).getTag(R.id.av_item_tag);
				ImageLoader.getInstance().loadImage(model.getAtext(), adBanner.getAdIcon(), true);
				ImageLoader.getInstance().loadImage(model.getAlogo(), adBanner.getLogo(), true);
				if (!model.isShow()) {
					model.setShow(true);
					//上报曝光
					HttpUtils.doGetAsyn("https://s.r.adsdk.example/", RequestParamUtils.getParams(getRequestModel(), model, Constant.REQUEST_TYPE.SHOW_REPORT_AD, responseModel.getT()), null);
					if (model.getMo() != null && model.getMo().size() > 0) {
						for (MoModel moModel : model.getMo()) {
							if (!TextUtils.isEmpty(moModel.getS())) {
								HttpUtils.doGetAsyn(moModel.getS(), null, null);
							}
						}
					}
				}
				// Reaching the last page triggers the next request; loadAd ignores it while a
				// request is pending or after the failure limit.
				if (pagerAdapter.getCount()-1 == position) {
					loadAd();
				}
			}
		}
		
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		
		public void onPageScrollStateChanged(int arg0) {
			
		}
	};
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		// Reports the click once per model, tells the listener the action type from getA(), then
		// acts on it: 1 web page, 2 call, 3 SMS, 4 mail, 5 open or download an app, 6 view a URL,
		// 9 deep link with web fallback.
		public void onClick(View v) {
			Intent intent = null;
			final ADModel model = (ADModel) v.getTag(R.id.av_item_tag);
			if (!model.isClick()) {
				model.setClick(true);
				//上报点击
				HttpUtils.doGetAsyn("https://c.r.adsdk.example/", RequestParamUtils.getParams(getRequestModel(), model, Constant.REQUEST_TYPE.CLICK_REPORT_AD, responseModel.getT()), null);
				if (model.getMo() != null && model.getMo().size() > 0) {
					for (MoModel moModel : model.getMo()) {
						// When getS() is 1, the coordinate macros are filled with the last touch,
						// and a coordinate of exactly 0 becomes -999. For example, a down_x of
						// 120.5 turns "[down_x]" into "120.5" and "[down_x_int]" into "120".
						if (model.getS() == 1 && moModel.getC() != null) {
							moModel.setC(moModel.getC()
									.replace("[down_x]", String.valueOf(location.down_x == 0 ? -999.0F : location.down_x))
									.replace("[down_x_int]", String.valueOf(location.down_x == 0 ? -999 : (int)location.down_x))
									.replace("[down_y]", String.valueOf(location.down_y == 0 ? -999.0F : location.down_y))
									.replace("[down_y_int]", String.valueOf(location.down_y == 0 ? -999 : (int)location.down_y))
									.replace("[up_x]", String.valueOf(location.up_x == 0 ? -999.0F : location.up_x))
									.replace("[up_x_int]", String.valueOf(location.up_x == 0 ? -999 : (int)location.up_x))
									.replace("[up_y]", String.valueOf(location.up_y == 0 ? -999.0F : location.up_y))
									.replace("[up_y_int]", String.valueOf(location.up_y == 0 ? -999 : (int)location.up_y)));
						}
						if (!TextUtils.isEmpty(moModel.getC())) {
							HttpUtils.doGetAsyn(moModel.getC(), null, null);
						}
					}
				}
			}
			final int actionType = model.getA();
			if (onAdListener != null) {
				onAdListener.onClick(actionType);
			}
			switch (actionType) {
				case 1:
					// Macros in the landing address are replaced only for models whose getS() is
					// 1.
					if (model.getS() == 1) {
						model.setCu(model.getCu()
								.replace("[down_x]", String.valueOf(location.down_x == 0 ? -999.0F : location.down_x))
								.replace("[down_x_int]", String.valueOf(location.down_x == 0 ? -999 : (int)location.down_x))
								.replace("[down_y]", String.valueOf(location.down_y == 0 ? -999.0F : location.down_y))
								.replace("[down_y_int]", String.valueOf(location.down_y == 0 ? -999 : (int)location.down_y))
								.replace("[up_x]", String.valueOf(location.up_x == 0 ? -999.0F : location.up_x))
								.replace("[up_x_int]", String.valueOf(location.up_x == 0 ? -999 : (int)location.up_x))
								.replace("[up_y]", String.valueOf(location.up_y == 0 ? -999.0F : location.up_y))
								.replace("[up_y_int]", String.valueOf(location.up_y == 0 ? -999 : (int)location.up_y))
						);
					}
					if (model.getWb() == 1) {
						intent = new Intent(mContext, AdActivity.class);
						intent.putExtra(AdActivity.URL, model.getCu());
					}else {
						// 打开网页
						if (!model.getCu().startsWith("http://") && !model.getCu().startsWith("https://")) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + model.getCu()));
						}else {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getCu()));
						}
					}
					break;
				case 5:
					// An installed package is opened directly, and no download service is started.
					if (DeviceUtils.isInstalled(mContext, model.getPn())) {
						Utils.openApp(mContext, model.getPn());
						return ;
					}
					if ("gdt".equals(model.getUnion()) || model.getDownload_type() == 1) {
						// 腾讯广告或下载类型为1：没有点击ID时先获取点击ID，再启动下载服务
						if (TextUtils.isEmpty(model.getGdtclickid())) {
							model.setCu(model.getCu()
									.replace("[down_x]", String.valueOf(location.down_x == 0 ? -999.0F : location.down_x))
									.replace("[down_x_int]", String.valueOf(location.down_x == 0 ? -999 : (int)location.down_x))
									.replace("[down_y]", String.valueOf(location.down_y == 0 ? -999.0F : location.down_y))
									.replace("[down_y_int]", String.valueOf(location.down_y == 0 ? -999 : (int)location.down_y))
									.replace("[up_x]", String.valueOf(location.up_x == 0 ? -999.0F : location.up_x))
									.replace("[up_x_int]", String.valueOf(location.up_x == 0 ? -999 : (int)location.up_x))
									.replace("[up_y]", String.valueOf(location.up_y == 0 ? -999.0F : location.up_y))
									.replace("[up_y_int]", String.valueOf(location.up_y == 0 ? -999 : (int)location.up_y))
							);
							HttpUtils.doGetAsyn(model.getCu(), null, new HttpUtils.CallBack(){
								@Override
								public void onRequestComplete(String result) {
									GdtModel gdtModel = JSONUtils.getGdtModel(result);
									if (gdtModel != null && gdtModel.ret == 0) {
										model.setCu(gdtModel.data.dstlink);
										model.setGdtclickid(gdtModel.data.clickid);
										if (model.getMo() != null && model.getMo().size() > 0) {
											for (MoModel moModel : model.getMo()) {

												if (!TextUtils.isEmpty(moModel.getDl())) {
													HttpUtils.doGetAsyn(JSONUtils.getDownLink(moModel.getDl()).download_start.replace("[clickid]", model.getGdtclickid()), null, null);
												}
											}
										}
										Intent downUtilIntent = new Intent(mContext, DownUtil.class);
										Bundle bundle = new Bundle();
										bundle.putParcelable("AL", model);
										downUtilIntent.putExtras(bundle);
										mContext.startService(downUtilIntent);
									}
								}
							});
							// Returns so that the download service is not also started with the
							// unresolved address below; when a click id is already stored, the
							// code falls through and starts the download at once.
							return ;
						}
					}else {
						if (model.getS() == 1) {
							model.setCu(model.getCu()
									.replace("[down_x]", String.valueOf(location.down_x == 0 ? -999.0F : location.down_x))
									.replace("[down_x_int]", String.valueOf(location.down_x == 0 ? -999 : (int)location.down_x))
									.replace("[down_y]", String.valueOf(location.down_y == 0 ? -999.0F : location.down_y))
									.replace("[down_y_int]", String.valueOf(location.down_y == 0 ? -999 : (int)location.down_y))
									.replace("[up_x]", String.valueOf(location.up_x == 0 ? -999.0F : location.up_x))
									.replace("[up_x_int]", String.valueOf(location.up_x == 0 ? -999 : (int)location.up_x))
									.replace("[up_y]", String.valueOf(location.up_y == 0 ? -999.0F : location.up_y))
									.replace("[up_y_int]", String.valueOf(location.up_y == 0 ? -999 : (int)location.up_y))
							);
						}
						// 上报开始下载
						if (model.getMo() != null && model.getMo().size() > 0) {
							for (MoModel moModel : model.getMo()) {
								if (!TextUtils.isEmpty(moModel.getDl())) {
									HttpUtils.doGetAsyn(JSONUtils.getDownLink(moModel.getDl()).download_start, null, null);
								}
							}
						}
					}
					// The model is passed to DownUtil as a Parcelable under the key "AL".
					Intent downUtilIntent = new Intent(mContext, DownUtil.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("AL", model);
					downUtilIntent.putExtras(bundle);
					mContext.startService(downUtilIntent);
					return ;
				case 2:
					// ACTION_CALL needs the call permission; a refusal is caught by the try around
					// startActivity below.
					intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + model.getPh()));
					break;
				case 3:
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + model.getPh()));
					intent.putExtra("sms_body", model.getMe());
					break;
				case 4: 
					intent = new Intent(Intent.ACTION_SENDTO); 
					// The mail intent takes its recipient from getEm() as the data URI and leaves
					// the subject empty.
					intent.setData(Uri.parse(model.getEm()));
					intent.putExtra(Intent.EXTRA_SUBJECT, ""); 
					intent.putExtra(Intent.EXTRA_TEXT, model.getMe()); 
					break;
				case 6:
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getCu()));
					break;
				case 9:
					if(!TextUtils.isEmpty(model.getDplurl())) {
						// Click macros in the getCd() addresses are filled and reported only when
						// dealDeepLink returns true; otherwise the landing address opens as for
						// action 1, without macro replacement. An empty deep link does nothing.
						if (DeepLinkUtil.dealDeepLink(model.getDplurl(), mContext)) {
							if (model.getMo() != null) {
								for (MoModel moModel : model.getMo()) {
									if (!TextUtils.isEmpty(moModel.getCd())) {
										moModel.setCd(moModel.getCd()
												.replace("[down_x]", String.valueOf(location.down_x == 0 ? -999.0F : location.down_x))
												.replace("[down_x_int]", String.valueOf(location.down_x == 0 ? -999 : (int)location.down_x))
												.replace("[down_y]", String.valueOf(location.down_y == 0 ? -999.0F : location.down_y))
												.replace("[down_y_int]", String.valueOf(location.down_y == 0 ? -999 : (int)location.down_y))
												.replace("[up_x]", String.valueOf(location.up_x == 0 ? -999.0F : location.up_x))
												.replace("[up_x_int]", String.valueOf(location.up_x == 0 ? -999 : (int)location.up_x))
												.replace("[up_y]", String.valueOf(location.up_y == 0 ? -999.0F : location.up_y))
												.replace("[up_y_int]", String.valueOf(location.up_y == 0 ? -999 : (int)location.up_y))
										);
										HttpUtils.doGetAsyn(moModel.getCd(), null, null);
									}
								}
							}
						} else {
							if (model.getWb() == 1) {
								intent = new Intent(mContext, AdActivity.class);
								intent.putExtra(AdActivity.URL, model.getCu());
							} else {
								// 打开网页
								if (!model.getCu().startsWith("http://") && !model.getCu().startsWith("https://")) {
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + model.getCu()));
								} else {
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getCu()));
								}
							}
						}
					}
					break;
			}

			if (intent != null) {
				try {
					// FLAG_ACTIVITY_NEW_TASK lets mContext start the activity even when it is not
					// an Activity; a failing start, such as no matching app, is only printed.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * The listener is kept for request, failure and click callbacks here and is also given to the
	 * banner view.
	 */
	public void setOnAdListener(OnAdListener onAdListener) {
		this.onAdListener = onAdListener;
		if (adBanner != null) {
			adBanner.setOnAdListener(onAdListener);
		}
	}

	/**
	 * 释放资源，并停止轮播
	 */
	public void onDestory() {
		// Stops automatic scrolling after the base class is released, so the pager no longer turns
		// pages.
		super.destory();
		if (viewPager != null) {
			viewPager.stopAutoScroll();
		}
	}
	
}
