/*
 * Static helpers for the ad download flow. They cover a background poller that marks an ad once
 * its package's process is seen running, and a status-label lookup that picks the open, install or
 * download text from what is installed or already saved. They also build launch and install
 * intents, and read and format file sizes.
 */
package com.calroza.adsdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.Keep;
import android.util.Log;

import com.calroza.adsdk.model.ADModel;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.List;

public class Utils {
	public static final int ONSUCCESS = 0;
	public static final int ONFAIL = 1;
	public static final String DOWNLOADWHAT = "what";

	/**
	 * Resolved once, when the class loads; getInstalledApp looks for saved APKs directly inside
	 * this directory.
	 */
	public static final String SAVEPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "appDownLoad";
	/**
	 * Prefix of the label returned when the app is neither installed nor saved; getInstalledApp
	 * appends the type and price to it.
	 */
	public static final String DOWNLOADAPP = "完成任务获取";
	public static final String OPENAPP = "打 开 应 用";
	public static final String INSTALLAPP = "安 装 应 用";
	public static final String DOWN_ERROR = "下 载 失 败(重试)";

	/**
	 * The background thread waits 1, 2, 4 … 256 seconds, doubling each time, so it checks at most
	 * nine times over 511 seconds. It stops early on a match and sets the model's type to 2. Each
	 * process name is used as a regular expression against pn. Nothing runs if the first process
	 * query returns null.
	 */
	public static void getAppOpen(final Context context, final ADModel model) {
		new Thread(new Runnable() {

			@Keep
			@Override
			public void run() {
				int index = 1;
				boolean isFound = false;
				ActivityManager am = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> runningProcesses = am
						.getRunningAppProcesses();
				if (runningProcesses != null) {

					do {
						try {

							Thread.sleep(index * 1000);
							index *= 2;
							runningProcesses = am.getRunningAppProcesses();
							for (int i = 0; runningProcesses != null && i < runningProcesses.size(); i++) {
								if (model.getPn().matches(
										runningProcesses.get(i).processName)) {
									Log.i("test Ok!", "founded!!");
									isFound = true;
									model.setType(2);
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} while ((!isFound) && index < 300);
				}
			}
		}).start();
	}

	public static String getInstalledApp(Context context, final ADModel model) {
		return null;
	}

	/**
	 * 判断是否获取当前的下载状态
	 */
	public static String getInstalledApp(Context context, String pkgname,
			String unzipName, String type, String price) {

		String buts = DOWNLOADAPP + type + price;
		// 得到系统安装的所有应用
		List<PackageInfo> infos = context.getPackageManager()
				.getInstalledPackages(0);
		int number = infos.size();
		// An installed package wins: the first exact package-name match returns the open label
		// without checking storage.
		for (int i = 0; i < number; i++) {
			PackageInfo info = infos.get(i);
			// 判断应用包名是否是当前安装的应用的包名
			if (info.packageName.equals(pkgname)) {
				return OPENAPP;
			}
		}
		// For unzipName "game" this is appDownLoad/game.apk under external storage.
		String unZipPath = SAVEPATH + File.separator + unzipName + ".apk";
		File file = new File(SAVEPATH);
		Log.e("test", file.exists() + "");

		if (file.exists()) {
			File file2 = new File(unZipPath);

			if (file2.exists()) {

				return INSTALLAPP;
			}
		}

		return buts;
	}

	/**
	 * 打开应用
	 */
	public static void openApp(Context context, String pkgname) {

		try {
			PackageManager pm = context.getPackageManager();
			// Null means there is no launchable activity for the package, so nothing starts;
			// exceptions are swallowed.
			Intent launchIntent = pm.getLaunchIntentForPackage(pkgname);
			if (launchIntent != null) {
				context.startActivity(launchIntent);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * 安装应用
	 */
	public static Intent getInstallIntent(Context context, String appname) {

		try {
			// On any failure this logs and returns null, so callers must check before starting the
			// intent.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			FileProvider7.setIntentDataAndType(context, intent,
					"application/vnd.android.package-archive", new File(
							StorageUtils.getDiskCacheDir(context),
							appname + ".apk"), true);
			return intent;
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取文件大小, 文件不存在时创建该文件并返回0
	 */
	public static long getFileSize(File file) {

		try {
			long size = 0;
			// A missing file is created empty and reported as 0; otherwise the size is whatever
			// available() reports on a fresh stream.
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				try {
					size = fis.available();
				} finally {
					fis.close();
				}
			} else {
				file.createNewFile();

				Log.e("获取文件大小", "文件不存在!");

			}
			return size;
		} catch (Throwable thrown) {
			// rethrow never returns; the throw only satisfies the compiler while the original
			// Throwable propagates unchanged.
			throw rethrow(thrown);
		}
	}

	public static String FormetFileSize(long fileS) {// 转换文件大小

		DecimalFormat df = new DecimalFormat("#.00");

		String fileSizeString = "";

		String wrongSize = "0B";
		// Units step by 1024 with two decimals: 512 gives "512.00B", 1536 gives "1.50KB", 3145728
		// gives "3.00MB".
		if (fileS == 0) {

			return wrongSize;

		}
		if (fileS < 1024) {

			fileSizeString = df.format((double) fileS) + "B";

		} else if (fileS < 1048576) {

			fileSizeString = df.format((double) fileS / 1024) + "KB";

		} else if (fileS < 1073741824) {

			fileSizeString = df.format((double) fileS / 1048576) + "MB";

		} else {

			fileSizeString = df.format((double) fileS / 1073741824) + "GB";

		}
		return fileSizeString;

	}

	// 不声明受检异常而原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased, so no run-time check occurs and checked exceptions escape without a
		// throws clause.
		throw (T) thrown;
	}
}
