/*
 * Parcelable holder for an ad response: several int settings, a version string, a netstat string,
 * a total, and a list of ADModel entries. The Parcel constructor and writeToParcel handle the
 * fields in the same order and with the same types. The ad list is written and rebuilt through
 * ADModel's own parcel code, so any change to ADModel's layout changes this class's parcel too.
 */
package com.calroza.adsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**  sdk广告响应类
 *
 */

public class ADResponseModel implements Parcelable {

    // 代码请求的广告位类型
    private int it;
    //广告平台
    private int il;
    //回调参数
    private int tn;
    //请求标识
    private int ti;
    // 客户端逻辑位置信息
    private int cl;
    //是否展示广告
    private int ae;
    //商主控开关
    private int ap;
    //sdk版本
    private String sv;
    //广告集合
    private List<ADModel> adList;
    //总权重
    private int total;
    //是否执行行为
    private String netstat;

    public ADResponseModel() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; the ints come first, then sv, the
     * ad list, total and netstat.
     */
    protected ADResponseModel(Parcel in) {
        it = in.readInt();
        il = in.readInt();
        tn = in.readInt();
        ti = in.readInt();
        cl = in.readInt();
        ae = in.readInt();
        ap = in.readInt();
        sv = in.readString();
        // Each element is rebuilt through ADModel.CREATOR; a null list written by writeTypedList
        // comes back as null.
        adList = in.createTypedArrayList(ADModel.CREATOR);
        total = in.readInt();
        netstat = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild responses and arrays of responses from a Parcel.
     */
    public static final Creator<ADResponseModel> CREATOR = new Creator<ADResponseModel>() {
        @Override
        public ADResponseModel createFromParcel(Parcel in) {
            return new ADResponseModel(in);
        }

        @Override
        public ADResponseModel[] newArray(int size) {
            return new ADResponseModel[size];
        }
    };

    public int getIt() {
        return it;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public int getIl() {
        return il;
    }

    public void setIl(int il) {
        this.il = il;
    }

    public int getTn() {
        return tn;
    }

    public void setTn(int tn) {
        this.tn = tn;
    }

    public int getTi() {
        return ti;
    }

    public void setTi(int ti) {
        this.ti = ti;
    }

    public int getCl() {
        return cl;
    }

    public void setCl(int cl) {
        this.cl = cl;
    }

    public int getAe() {
        return ae;
    }

    public void setAe(int ae) {
        this.ae = ae;
    }

    public int getAp() {
        return ap;
    }

    public void setAp(int ap) {
        this.ap = ap;
    }

    public String getSv() {
        return sv;
    }

    public void setSv(String sv) {
        this.sv = sv;
    }

    /**
     * getAl and setAl read and write adList; the returned list is the stored object itself, not a
     * copy.
     */
    public List<ADModel> getAl() {
        return adList;
    }

    public void setAl(List<ADModel> adList) {
        this.adList = adList;
    }

    /**
     * getT and setT read and write total.
     */
    public int getT() {
        return total;
    }

    public void setT(int total) {
        this.total = total;
    }

    public String getNetstat() {
        return netstat;
    }

    public void setNetstat(String netstat) {
        this.netstat = netstat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor above, field for field; flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(it);
        dest.writeInt(il);
        dest.writeInt(tn);
        dest.writeInt(ti);
        dest.writeInt(cl);
        dest.writeInt(ae);
        dest.writeInt(ap);
        dest.writeString(sv);
        // Every ADModel is written in its own full layout, nested inside this response's parcel.
        dest.writeTypedList(adList);
        dest.writeInt(total);
        dest.writeString(netstat);
    }
}
