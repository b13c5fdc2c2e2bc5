package com.calroza.adsdk.constant;

/**
 * 常量
 */
public class Constant {

    /**
     * 请求类型
     */
    public static final class REQUEST_TYPE {
        //请求广告
        public static final int INIT_AD = 1;
        //曝光上报
        public static final int SHOW_REPORT_AD = 2;
        //点击上报
        public static final int CLICK_REPORT_AD = 3;
        //下载上报
        public static final int DOWNLOAD_REPORT_AD = 4;
    }
}
