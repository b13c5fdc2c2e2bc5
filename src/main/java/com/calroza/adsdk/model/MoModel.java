/*
 * Parcelable holder of five monitoring strings, so a value can travel inside an Intent or Bundle.
 * Each field has a plain getter and setter.
 */
package com.calroza.adsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 第三方监测链接
 */
public class MoModel implements Parcelable {

    //展示监测
    private String s;
    //点击监测
    private String c;
    //下载监测
    private String d;
    //下载链接监测，DownLink 的 JSON 文本
    private String dl;
    //deeplink 点击监测
    private String cd;

    public MoModel() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: s, c, d, dl, cd. Changing one
     * order without the other moves values into the wrong fields.
     */
    protected MoModel(Parcel in) {
        s = in.readString();
        c = in.readString();
        d = in.readString();
        dl = in.readString();
        cd = in.readString();
    }

    /**
     * Lets Android rebuild a MoModel, or an array of them, from a Parcel.
     */
    public static final Creator<MoModel> CREATOR = new Creator<MoModel>() {
        @Override
        public MoModel createFromParcel(Parcel in) {
            return new MoModel(in);
        }

        @Override
        public MoModel[] newArray(int size) {
            return new MoModel[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields may be null; writeString records the null and readString gives it back as null.
        dest.writeString(s);
        dest.writeString(c);
        dest.writeString(d);
        dest.writeString(dl);
        dest.writeString(cd);
    }

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getDl() {
        return dl;
    }

    public void setDl(String dl) {
        this.dl = dl;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }
}
