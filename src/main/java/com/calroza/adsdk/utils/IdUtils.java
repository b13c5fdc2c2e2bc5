package com.calroza.adsdk.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 生成不与 aapt 资源 id 冲突的 View id
 */
public class IdUtils {
    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        for (; ; ) {
            final int result = nextGeneratedId.get();
            // aapt 生成的 id 高字节非 0，这里只用 0x00FFFFFF 以内的值
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (nextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
