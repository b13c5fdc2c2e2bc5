/*
 * Builds the request parameters from the request model's properties, plus rt (request type), v
 * (value) and, when an ad is given, its id.
 */
package com.calroza.adsdk.utils;

import com.alibaba.fastjson.JSON;
import com.calroza.adsdk.model.ADModel;
import com.calroza.adsdk.model.ADRequestModel;

import java.util.Map;

/**
 * 请求参数：请求实体的属性（键为访问器名）、请求类型、数值，上报时加广告 id
 */
public class RequestParamUtils {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map getParams(ADRequestModel requestModel, ADModel adModel, int requestType, int value) {
        // JSON.toJSON turns the bean into a JSONObject, which is a Map; the keys added below
        // overwrite any property with the same name.
        Map params = (Map) JSON.toJSON(requestModel);
        params.put("rt", requestType);
        params.put("v", value);
        if (adModel != null) {
            params.put("id", adModel.getId());
        }
        return params;
    }
}
