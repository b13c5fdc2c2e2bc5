/*
 * Reads device and network identifiers: build fields, telephony values, cell id, Android ID, Wi-Fi
 * MAC, the user agent, and whether a package is installed. The telephony, cell and Wi-Fi readers
 * catch exceptions such as a missing permission, and they return an empty string for a failure or
 * a null value.
 */
package com.calroza.adsdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.webkit.WebSettings;

/**
 * 设备信息，没有权限或取不到时为空字符串
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class DeviceUtils {

    public static String getDeviceNo() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getOsVersoinRelease() {
        return Build.VERSION.RELEASE;
    }

    // Shared by the telephony readers; if the service is unavailable, the exception that follows
    // is caught by each caller.
    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getIMEI(Context context) {
        try {
            // A SecurityException from a missing permission lands in the catch and gives "".
            return emptyIfNull(telephony(context).getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMSI(Context context) {
        try {
            return emptyIfNull(telephony(context).getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getNativePhoneNumber(Context context) {
        try {
            // The system may return null when the SIM stores no number; emptyIfNull turns that
            // into "".
            return emptyIfNull(telephony(context).getLine1Number());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getNetWorkOperator(Context context) {
        try {
            return emptyIfNull(telephony(context).getNetworkOperator());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 基站信息：GSM 的 cid 或 CDMA 的基站 id
     */
    public static String getGSMORCDMAInfo(Context context) {
        try {
            // Only GSM and CDMA locations give a value. Any other type, a null location or an
            // exception falls through to "".
            CellLocation location = telephony(context).getCellLocation();
            if (location instanceof GsmCellLocation) {
                return String.valueOf(((GsmCellLocation) location).getCid());
            } else if (location instanceof CdmaCellLocation) {
                return String.valueOf(((CdmaCellLocation) location).getBaseStationId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAid(Context context) {
        // This call is not wrapped in try, so a failure here reaches the caller; only a null
        // result becomes "".
        return emptyIfNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getMAC(Context context) {
        try {
            // Uses the application context to get the Wi-Fi service.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return emptyIfNull(wifi.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCurrentUserAgent(Context context) {
        try {
            // Falls back to the JVM's http.agent property, which can itself be null, when WebView
            // cannot supply a default.
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return System.getProperty("http.agent");
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        // A null or empty name answers false without asking the PackageManager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 asks only for basic info; NameNotFoundException means the package is not
            // installed.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
