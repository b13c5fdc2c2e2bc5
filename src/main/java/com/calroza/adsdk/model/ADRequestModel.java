/*
 * Collects the values sent with one ad request: the ad space, app id, ad type and request code
 * passed by the caller, plus device, screen, network, carrier and location details read through
 * the helper utilities during construction. Every value except requestCode is stored as a String,
 * so numbers such as the screen size and the wifi flag are converted when they are set. Location
 * comes from a saved "LOCATION" preference rather than from a live lookup. Accessors use short
 * names that differ from the field names (getSn returns imei, getSim returns imsi).
 */
package com.calroza.adsdk.model;

import android.content.Context;
import android.text.TextUtils;

import com.calroza.adsdk.utils.DeviceUtils;
import com.calroza.adsdk.utils.NetUtils;
import com.calroza.adsdk.utils.ScreenUtils;
import com.calroza.adsdk.utils.SharedPreferencesUtil;

/**
 *广告请求实体类
 */

public class ADRequestModel {
    // 广告位标识
    private String adSpace;
    //广告类型
    private String adType;
    //设备识别码
    private String deviceNo;
    //设备品牌
    private String deviceBrand;
    //操作系统
    private String os;
    //操作系统版本号
    private String osVersion;
    //屏幕分辨率 宽
    private String screenWidth;
    //屏幕分辨率 高
    private String screenHeight;
    //设备码
    private String imei;
    //运营商信息
    private String carrierInfo;
    //手机运营商
    private String carrier;
    //纬度
    private String latitude;
    //经度
    private String longitude;
    //是否可用wifi
    private String isWifi;
    //IP地址
    private String ip;
    //sim卡sim的唯一标识
    private String imsi;
    //设备唯一 ID
    private String aid;
    //mac地址
    private String mac;
    //app_id
    private String appPlatform;
    //vip类型
    private String istType;
    //应用id
    private String pid;
    //应用包名
    private String packageName;
    //手机号
    private String mobileNumber;
    //sdk版本号
    private String sdkVersion;
    //token验证
    private String token;
    //当前请求流水号
    private int requestCode;

    /**
     * Fills every field except token at construction time, so the device and network values are a
     * snapshot taken when the request is built; token stays null until setToken is called.
     */
    public ADRequestModel(Context context, String adSpace, String appId, int adType, int requestCode) {
        // The saved location is expected as "latitude,longitude"; when nothing is saved the
        // default "" is used and both coordinates stay empty.
        String location = String.valueOf(SharedPreferencesUtil.getData(context, "LOCATION", ""));
        this.adSpace = adSpace;
        // adType arrives as an int but is stored as text, e.g. 3 becomes "3".
        this.adType = String.valueOf(adType);
        deviceNo = DeviceUtils.getDeviceNo();
        deviceBrand = DeviceUtils.getDeviceBrand();
        // The OS name is a fixed value and is not read from the device.
        os = "android";
        osVersion = DeviceUtils.getOsVersoinRelease();
        screenWidth = String.valueOf(ScreenUtils.getScreenWidth(context));
        screenHeight = String.valueOf(ScreenUtils.getScreenHeight(context));
        imei = DeviceUtils.getIMEI(context);
        carrierInfo = DeviceUtils.getGSMORCDMAInfo(context);
        carrier = DeviceUtils.getNetWorkOperator(context);
        // Example: a saved "30.5,114.3" splits into latitude "30.5" at index 0 and longitude
        // "114.3" at index 1.
        latitude = String.valueOf(TextUtils.isEmpty(location) ? "" : location.split(",")[0]);
        longitude = String.valueOf(TextUtils.isEmpty(location) ? "" : location.split(",")[1]);
        // Stored as "1" when NetUtils reports wifi and "0" otherwise.
        isWifi = String.valueOf(NetUtils.isWifi(context) ? 1 : 0);
        ip = NetUtils.getIP();
        imsi = DeviceUtils.getIMSI(context);
        aid = DeviceUtils.getAid(context);
        mac = DeviceUtils.getMAC(context);
        this.requestCode = requestCode;
        // appPlatform starts empty and istType starts as "0"; neither is read from the device, and
        // both can be changed through setAp and setIst.
        appPlatform = "";
        istType = "0";
        // The appId argument is stored as pid and returned by getPid.
        this.pid = appId;
        packageName = context.getPackageName();
        mobileNumber = DeviceUtils.getNativePhoneNumber(context);
        // The SDK version is a fixed string set here, not read from the build.
        sdkVersion = "2.1.1";
    }

    public String getAs() {
        return adSpace;
    }

    public void setAs(String adSpace) {
        this.adSpace = adSpace;
    }

    public String getAt() {
        return adType;
    }

    public void setAt(String adType) {
        this.adType = adType;
    }

    public String getDn() {
        return deviceNo;
    }

    public void setDn(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getDb() {
        return deviceBrand;
    }

    public void setDb(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOv() {
        return osVersion;
    }

    public void setOv(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getSw() {
        return screenWidth;
    }

    public void setSw(String screenWidth) {
        this.screenWidth = screenWidth;
    }

    public String getSh() {
        return screenHeight;
    }

    public void setSh(String screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * getSn and setSn read and write imei.
     */
    public String getSn() {
        return imei;
    }

    public void setSn(String imei) {
        this.imei = imei;
    }

    public String getCid() {
        return carrierInfo;
    }

    public void setCid(String carrierInfo) {
        this.carrierInfo = carrierInfo;
    }

    public String getCr() {
        return carrier;
    }

    public void setCr(String carrier) {
        this.carrier = carrier;
    }

    public String getLat() {
        return latitude;
    }

    public void setLat(String latitude) {
        this.latitude = latitude;
    }

    public String getLng() {
        return longitude;
    }

    public void setLng(String longitude) {
        this.longitude = longitude;
    }

    public String getIsw() {
        return isWifi;
    }

    public void setIsw(String isWifi) {
        this.isWifi = isWifi;
    }

    /**
     * getIip and setIip read and write ip.
     */
    public String getIip() {
        return ip;
    }

    public void setIip(String ip) {
        this.ip = ip;
    }

    /**
     * getSim and setSim read and write imsi.
     */
    public String getSim() {
        return imsi;
    }

    public void setSim(String imsi) {
        this.imsi = imsi;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getAp() {
        return appPlatform;
    }

    public void setAp(String appPlatform) {
        this.appPlatform = appPlatform;
    }

    public String getIst() {
        return istType;
    }

    public void setIst(String istType) {
        this.istType = istType;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPn() {
        return packageName;
    }

    public void setPn(String packageName) {
        this.packageName = packageName;
    }

    public String getMn() {
        return mobileNumber;
    }

    public void setMn(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getSv() {
        return sdkVersion;
    }

    public void setSv(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * token is not set by the constructor, so this returns null until setToken is called.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * requestCode is the one field kept as an int, copied unchanged from the constructor argument.
     */
    public int getRc() {
        return requestCode;
    }

    public void setRc(int requestCode) {
        this.requestCode = requestCode;
    }
}
