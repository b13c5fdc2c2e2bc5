/*
 * Parses JSON text into the SDK's model classes with fastjson, returning null instead of throwing
 * on bad input.
 */
package com.calroza.adsdk.utils;

import com.alibaba.fastjson.JSON;
import com.calroza.adsdk.model.ADResponseModel;
import com.calroza.adsdk.model.DownLink;
import com.calroza.adsdk.model.GdtModel;

/**
 * JSON 解析，键名即模型的访问器名
 */
public class JSONUtils {

    public static ADResponseModel getModelByJson(String json) {
        return parse(json, ADResponseModel.class);
    }

    public static GdtModel getGdtModel(String json) {
        return parse(json, GdtModel.class);
    }

    public static DownLink getDownLink(String json) {
        return parse(json, DownLink.class);
    }

    private static <T> T parse(String json, Class<T> clazz) {
        try {
            // Malformed text is logged and gives null, so every caller must check for null.
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            LogUtils.i("JSONUtils", "not json: " + json);
            return null;
        }
    }
}
