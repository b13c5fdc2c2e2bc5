/*
 * Wraps one ADModel from a load response and turns view events into server reports and actions.
 * recordImpression installs a touch listener that stores the press and release coordinates in the
 * shared Location, then asks the NativeAdManager to report the impression. handleClick reports the
 * click with those coordinates and picks an action from getA(): open a link, dial, text, mail,
 * follow a deep link, or download. Download clicks pass through the confirm policy and an optional
 * dialog to startDownload, which either opens the installed app or hands the ADModel to the
 * DownUtil service. Coordinate macros are written into the ADModel's URLs in place, so the model
 * carries the substituted values forward.
 */
package com.calroza.adsdk.view.natives;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calroza.adsdk.model.ADModel;
import com.calroza.adsdk.model.GdtModel;
import com.calroza.adsdk.model.Location;
import com.calroza.adsdk.model.MoModel;
import com.calroza.adsdk.utils.DeepLinkUtil;
import com.calroza.adsdk.utils.DownUtil;
import com.calroza.adsdk.utils.HttpUtils;
import com.calroza.adsdk.utils.JSONUtils;
import com.calroza.adsdk.utils.NetUtils;
import com.calroza.adsdk.utils.Utils;
import com.calroza.adsdk.view.AdActivity;

public class AdNativesResponse implements LYNativeResponse {
	private ADModel adModel;
	/**
	 * True only when getA() is 5 at construction. The manager clears it when the package is
	 * already installed, which makes startDownload open the app instead of downloading.
	 */
	private boolean downloadApp = false;
	private NativeAdManager manager;
	
	/**
	 * Stays 0, which matches none of the three policy constants, until the manager sets it. With
	 * 0, a case-5 click does nothing beyond the click report.
	 */
	private int confirmPolicy;
	/**
	 * Filled by the touch listener from recordImpression and read at click time. A click before
	 * recordImpression sends whatever values this object starts with.
	 */
	private Location location = new Location();
	private Drawable icon;
	
	public AdNativesResponse(ADModel adModel,NativeAdManager manager){
		this.adModel = adModel;
		this.manager = manager;
		if(adModel.getA() == 5)
			downloadApp = true;
	}
	
	@Override
	public void recordImpression(View adView) {
		// Returning false leaves the event unconsumed, so the view's own click handling still runs
		// after the coordinates are stored.
		adView.setOnTouchListener(new View.OnTouchListener() {
			@Keep
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						location.down_x= event.getX();
						location.down_y= event.getY();
						break;
					case MotionEvent.ACTION_UP:
						location.up_x= event.getX();
						location.up_y= event.getY();
						break;
					default:
						break;
				}
				return false;
			}
		});
		// The manager reports at most once per ADModel, so calling this on every bind does not
		// repeat the report.
		manager.recordImpression(adModel);
	}

	@Override
	public void handleClick(View adView) {
		Context context = adView.getContext();
		int actionType = adModel.getA();
		// The click is reported before any action, so it is counted even if startActivity later
		// fails. The manager ignores repeat clicks on the same ADModel.
		manager.handleClick(adModel,location);
		Intent intent = null;
		switch (actionType) {
			case 1:
				if(adModel.getS()==1){
					// Each macro is replaced with the stored coordinate, and a coordinate equal to
					// 0 becomes -999. For example, down_x 123.7 gives [down_x] 123.7 and
					// [down_x_int] 123, while down_x 0 gives -999.0 and -999. The result
					// overwrites getCu(), so later clicks find no macros left.
					adModel.setCu(adModel.getCu().replace("[down_x]",String.valueOf(location.down_x==0?-999f:location.down_x)).replace("[down_x_int]",String.valueOf(location.down_x==0?-999:(int)location.down_x))
							.replace("[down_y]",String.valueOf(location.down_y==0?-999f:location.down_y)).replace("[down_y_int]",String.valueOf(location.down_y==0?-999:(int)location.down_y))
							.replace("[up_x]",String.valueOf(location.up_x==0?-999f:location.up_x)).replace("[up_x_int]",String.valueOf(location.up_x==0?-999:(int)location.up_x))
							.replace("[up_y]",String.valueOf(location.up_y==0?-999f:location.up_y)).replace("[up_y_int]",String.valueOf(location.up_y==0?-999:(int)location.up_y)));
				}
				if(adModel.getWb()==1){
					intent = new Intent(context,AdActivity.class);
					intent.putExtra(AdActivity.URL,adModel.getCu());
				}else{
					if(adModel.getCu().startsWith("http://") || adModel.getCu().startsWith("https://"))
						intent = new Intent(Intent.ACTION_VIEW,Uri.parse(adModel.getCu()));
					else
						intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://"+adModel.getCu()));
				}
				
				break;
			case 2:
				// ACTION_CALL can throw if the host app lacks call permission; the catch at the
				// end absorbs that.
				intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + adModel.getPh()));
				break;
			case 3:
				intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:" + adModel.getPh()));
				intent.putExtra("sms_body", adModel.getMe());
				break;
			case 4:
				intent = new Intent(Intent.ACTION_SENDTO);
				// getEm() is used as the whole URI, so it must already carry its own scheme, such
				// as mailto:.
				intent.setData(Uri.parse(adModel.getEm()));
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, adModel.getMe());
				break;
			case 5:
				// A policy value outside the three constants falls through every branch, and
				// nothing starts.
				if(getDownAPPConfirmPolicy() == NativeAdManager.DOWNLOAD_APP_CONFIRM_ALWAYS){
					showDownloadConfirmDialog(adView);
				}else if(getDownAPPConfirmPolicy() == NativeAdManager.DOWNLOAD_APP_CONFIRM_NEVER){
					startDownload(context);
				}else if(getDownAPPConfirmPolicy() == NativeAdManager.DOWNLOAD_APP_CONFIRM_ONLY_MOBILE){
					// Under the mobile-only policy, a Wi-Fi connection downloads at once and any
					// other network asks first.
					if(NetUtils.isWifi(context)){
						startDownload(context);
					}else{
						showDownloadConfirmDialog(adView);
					}
				}
				break;
			case 6:
				intent = new Intent(Intent.ACTION_VIEW,Uri.parse(adModel.getCu()));
				break;
			case 9:
				// 先尝试 deep link 跳转，成功则上报监测，失败则按普通链接打开
				if(!TextUtils.isEmpty(adModel.getDplurl())){
					// After a successful deep link, each monitor entry's getCd() URL gets the same
					// coordinate macros and is fired, and no intent is built. With an empty
					// getDplurl() nothing opens at all, so the click yields only the report above.
					if(DeepLinkUtil.dealDeepLink(adModel.getDplurl(),context)){
						if(adModel.getMo()!=null){
							for (MoModel moModel : adModel.getMo()) {
								if(!TextUtils.isEmpty(moModel.getCd())){
									moModel.setCd(moModel.getCd().replace("[down_x]",String.valueOf(location.down_x==0?-999f:location.down_x)).replace("[down_x_int]",String.valueOf(location.down_x==0?-999:(int)location.down_x))
											.replace("[down_y]",String.valueOf(location.down_y==0?-999f:location.down_y)).replace("[down_y_int]",String.valueOf(location.down_y==0?-999:(int)location.down_y))
											.replace("[up_x]",String.valueOf(location.up_x==0?-999f:location.up_x)).replace("[up_x_int]",String.valueOf(location.up_x==0?-999:(int)location.up_x))
											.replace("[up_y]",String.valueOf(location.up_y==0?-999f:location.up_y)).replace("[up_y_int]",String.valueOf(location.up_y==0?-999:(int)location.up_y)));
									HttpUtils.doGetAsyn(moModel.getCd(), null, null);
								}
							}
						}
					}else{
						// Fallback when the deep link fails. It uses the same link handling as
						// case 1 but without coordinate substitution.
						if(adModel.getWb()==1){
							intent = new Intent(context,AdActivity.class);
							intent.putExtra(AdActivity.URL,adModel.getCu());
						}else{
							if(adModel.getCu().startsWith("http://") || adModel.getCu().startsWith("https://"))
								intent = new Intent(Intent.ACTION_VIEW,Uri.parse(adModel.getCu()));
							else
								intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://"+adModel.getCu()));
						}
					}
				}
				break;
			default:
				break;
		}
		
		if(intent != null){
			try {
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context.
				// Failures such as no matching activity are printed and dropped.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getTitle() {
		// Falls back to getSk() when getAn() is empty. The download dialog uses this as its title.
		return TextUtils.isEmpty(adModel.getAn())? adModel.getSk():adModel.getAn();
	}

	@Override
	public String getDesc() {
		return adModel.getDc();
	}

	@Override
	public String getIconUrl() {
		return adModel.getIcon();
	}

	@Override
	public String getImageUrl() {
		// Uses getPic() only when getPi() is empty.
		return TextUtils.isEmpty(adModel.getPi())? adModel.getPic():adModel.getPi();
	}

	@Override
	public String getAdLogoUrl() {
		return adModel.getAlogo();
	}

	@Override
	public String getAdIcon() {
		return adModel.getAtext();
	}

	@Override
	public String getAppPackage() {
		return adModel.getPn();
	}

	@Override
	public boolean isDownloadApp() {
		return downloadApp;
	}

	public void setDownloadApp(boolean downloadApp) {
		this.downloadApp = downloadApp;
	}

	@Override
	public void setDownAPPConfirmPolicy(int policy) {
		confirmPolicy = policy;
	}

	@Override
	public int getDownAPPConfirmPolicy() {
		return confirmPolicy;
	}

	/**
	 * Records the current Wi-Fi state on the ADModel just before the model is parceled to the
	 * download service.
	 */
	private void updateActionOnlyWifi(Context context){
		if(!NetUtils.isWifi(context))
			adModel.setActionOnlyWifi(false);
		else
			adModel.setActionOnlyWifi(true);
	}
	
	/**
	 * Only the positive button continues to startDownload, and cancelling simply dismisses the
	 * dialog; handleClick has already reported the click either way. The description sits in a
	 * padded ScrollView so that long text scrolls.
	 */
	private void showDownloadConfirmDialog(View adView){
		final Context context = adView.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(TextUtils.isEmpty(getTitle())?"应用详情":getTitle());
		TextView text = new TextView(context);
		if(icon!=null)
			builder.setIcon(icon);
		text.setText(getDesc());
		text.setTextColor(Color.BLACK);
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		scrollView.setPadding(40, 0, 40, 0);
		scrollView.addView(text);
		builder.setView(scrollView);
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startDownload(context);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void startDownload(final Context context){
		updateActionOnlyWifi(context);
		// handleClick has already reported this ADModel, so this call is a no-op because of the
		// manager's click flag.
		manager.handleClick(adModel,location);
		// False here means the manager found the package installed, so the app is opened by
		// getPn() instead.
		if(isDownloadApp()){
			if(adModel.getDownload_type() == 1 || "gdt".equals(adModel.getUnion())){
				// Without a stored click id, getCu() is first requested with coordinates filled in
				// whatever getS() is. A reply with ret 0 replaces getCu() with dstlink, stores
				// clickid, fires each getDl() download_start link with [clickid] filled in, and
				// only then starts DownUtil. An empty reply or a nonzero ret starts no download.
				if(TextUtils.isEmpty(adModel.getGdtclickid())){
					adModel.setCu(adModel.getCu().replace("[down_x]",String.valueOf(location.down_x==0?-999f:location.down_x)).replace("[down_x_int]",String.valueOf(location.down_x==0?-999:(int)location.down_x))
							.replace("[down_y]",String.valueOf(location.down_y==0?-999f:location.down_y)).replace("[down_y_int]",String.valueOf(location.down_y==0?-999:(int)location.down_y))
							.replace("[up_x]",String.valueOf(location.up_x==0?-999f:location.up_x)).replace("[up_x_int]",String.valueOf(location.up_x==0?-999:(int)location.up_x))
							.replace("[up_y]",String.valueOf(location.up_y==0?-999f:location.up_y)).replace("[up_y_int]",String.valueOf(location.up_y==0?-999:(int)location.up_y)));
					HttpUtils.doGetAsyn(adModel.getCu(), null, new HttpUtils.CallBack() {
						@Override
						public void onRequestComplete(String result) {
							if(TextUtils.isEmpty(result))
								return;
							GdtModel model = JSONUtils.getGdtModel(result);
							if(model!=null && model.ret==0){
								adModel.setCu(model.data.dstlink);
								adModel.setGdtclickid(model.data.clickid);
								if(adModel.getMo()!=null&&adModel.getMo().size()>0){
									for(MoModel moModel : adModel.getMo()){
										if(!TextUtils.isEmpty(moModel.getDl()))
											HttpUtils.doGetAsyn(JSONUtils.getDownLink(moModel.getDl()).download_start.replace("[clickid]", adModel.getGdtclickid()), null, null);
									}
								}
								Intent intentDown = new Intent(context,DownUtil.class);
								Bundle bundle = new Bundle();
								bundle.putParcelable("AL", adModel);
								intentDown.putExtras(bundle);
								context.startService(intentDown);
							}
						}
					});
				}else{
					// A click id stored by an earlier request means getCu() already holds the
					// resolved link, so the service starts straight away.
					Intent intentDown = new Intent(context,DownUtil.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("AL", adModel);
					intentDown.putExtras(bundle);
					context.startService(intentDown);
				}
			}else{
				// On this path, macros are filled only when getS() is 1, download_start links fire
				// without a click id, and the service starts at once.
				if(adModel.getS()==1){
					adModel.setCu(adModel.getCu().replace("[down_x]",String.valueOf(location.down_x==0?-999f:location.down_x)).replace("[down_x_int]",String.valueOf(location.down_x==0?-999:(int)location.down_x))
							.replace("[down_y]",String.valueOf(location.down_y==0?-999f:location.down_y)).replace("[down_y_int]",String.valueOf(location.down_y==0?-999:(int)location.down_y))
							.replace("[up_x]",String.valueOf(location.up_x==0?-999f:location.up_x)).replace("[up_x_int]",String.valueOf(location.up_x==0?-999:(int)location.up_x))
							.replace("[up_y]",String.valueOf(location.up_y==0?-999f:location.up_y)).replace("[up_y_int]",String.valueOf(location.up_y==0?-999:(int)location.up_y)));
				}
				if(adModel.getMo()!=null&&adModel.getMo().size()>0){
					for(MoModel moModel : adModel.getMo()){
						if(!TextUtils.isEmpty(moModel.getDl()))
							HttpUtils.doGetAsyn(JSONUtils.getDownLink(moModel.getDl()).download_start, null, null);
					}
				}
				Intent intentDown = new Intent(context,DownUtil.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("AL", adModel);
				intentDown.putExtras(bundle);
				context.startService(intentDown);
			}
		}else{
			Utils.openApp(context,adModel.getPn());
		}
	}
}
