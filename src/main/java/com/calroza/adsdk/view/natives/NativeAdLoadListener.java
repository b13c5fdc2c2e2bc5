/*
 * Receives either the filtered native ads or a failure from one load.
 */
package com.calroza.adsdk.view.natives;

import java.util.List;

public interface NativeAdLoadListener {
    public void onNativeLoad(List<LYNativeResponse> lyNativeResponse);

    public void onNativeFail();
}
