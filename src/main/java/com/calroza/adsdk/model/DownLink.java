/*
 * Parcelable holder for four public string fields; there are no accessors, so callers read and
 * write the fields directly. The Parcel constructor reads the strings in the same order
 * writeToParcel writes them.
 */
package com.calroza.adsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 广告第三方链接
 */

public class DownLink implements Parcelable {

    //开始下载监测消息
    public String download_start;
    //下载完成监测消息
    public String download_complete;
    //应用安装监测消息
    public String install;
    //安装完成监测消息
    public String installed;

    public DownLink() {
    }

    /**
     * Reads download_start, download_complete, install and installed in that order; it must mirror
     * writeToParcel below.
     */
    protected DownLink(Parcel in) {
        download_start = in.readString();
        download_complete = in.readString();
        install = in.readString();
        installed = in.readString();
    }

    public static final Creator<DownLink> CREATOR = new Creator<DownLink>() {
        @Override
        public DownLink createFromParcel(Parcel in) {
            return new DownLink(in);
        }

        @Override
        public DownLink[] newArray(int size) {
            return new DownLink[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same four strings in the same order as the Parcel constructor; flags is not used.
        dest.writeString(download_start);
        dest.writeString(download_complete);
        dest.writeString(install);
        dest.writeString(installed);
    }
}
