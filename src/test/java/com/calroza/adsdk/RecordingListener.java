/*
 * A test listener that adds one string per callback to a public list, in call order, so tests can
 * assert the exact sequence. onFailure and onClick add their argument after a colon.
 */
package com.calroza.adsdk;

import com.calroza.adsdk.listener.OnAdListener;

import java.util.ArrayList;
import java.util.List;

/** Records each listener call in order, as "onFailure:msg", "onClick:5", "onShow". */
public class RecordingListener implements OnAdListener {
    public final List<String> calls = new ArrayList<>();

    @Override public void onRequest() { calls.add("onRequest"); }
    @Override public void onSuccess() { calls.add("onSuccess"); }
    @Override public void onFailure(String msg) { calls.add("onFailure:" + msg); }
    @Override public void onShow() { calls.add("onShow"); }
    @Override public void onClick(int code) { calls.add("onClick:" + code); }
    @Override public void downloadSuccess() { calls.add("downloadSuccess"); }
    @Override public void onClose() { calls.add("onClose"); }
}
