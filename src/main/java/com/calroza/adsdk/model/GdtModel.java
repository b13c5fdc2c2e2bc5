/*
 * Plain holder with an int ret and a nested GdtInfo.
 */
package com.calroza.adsdk.model;

/**
 * 广点通解析模型
 */

public class GdtModel {

    public GdtInfo data;
    public int ret;

    public static class GdtInfo {
        public String clickid;
        public String dstlink;
    }
}
