/*
 * Parcelable data holder for one ad, combining values that describe the ad with runtime flags for
 * whether it was shown, clicked or downloaded and how far a download got. Every field is private
 * and reached through a getter/setter pair. The Parcel constructor and writeToParcel must read and
 * write the fields in the same order with the same types, because a Parcel carries no field names.
 * The monitors list is written and read through MoModel's CREATOR, and ADResponseModel nests this
 * class's CREATOR for its own ad list, so a layout change here also changes the response parcel.
 */
package com.calroza.adsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Accessor names are short codes that differ from the field names (getIc returns imageCover, getIt
 * returns interactionType, getPic returns picture), so read each getter body before renaming a
 * field or a method.
 */
public class ADModel implements Parcelable {

    private String id;
    //图片封面
    private String imageCover;
    // 互动类型
    private int interactionType;
    //行为类型
    private int actionType;
    //模板类型
    private int templateType;
    //广告样式
    private int adStyle;
    //模板数量
    private int templateNum;
    //根据模板数量设置组合图片 展示区分下标
    private int titleIndex;
    //广告优先级
    private int priority;
    //跳转url
    private String skipUrl;
    //描述
    private String description;
    //模板数量为1对应的图片信息
    private String pictureInfo;
    //图标
    private String icon;
    //图片
    private String picture;
    //互动图片+视频
    private String mediaVideo;
    //图片修改时间
    private long modifyTime;
    //互动拨打电话
    private String phone;
    //互动发送邮件
    private String email;
    //互动发送短信
    private String message;
    //应用名
    private String appName;
    //包名
    private String packageName;
    //原始链接
    private String clickUrl;
    //下载链接
    private String downloadUrl;
    //deeplink专用
    private String deeplinkUrl;
    //是否显示在wifi下
    private int wifiBrowse;
    //步骤数
    private int stepCount;
    //状态
    private int state;
    //监播数据
    private List<MoModel> monitors;
    //数据类型
    private int type = 0;
    //广告类型
    private int adType;
    //应用logo
    private String appLogo;
    //广告文字标注
    private String adText;
    //集团名
    private String union;
    //广告状态
    private int status;
    //下载类型
    private int downloadType;
    //广点通点击id
    private String gdtClickId;
    //监听参数
    //广告是否展示
    private boolean show = false;
    //广告是否点击
    private boolean click = false;
    //下载是否完成
    private boolean down = false;
    //下载进度标识
    private int progress = 0;
    //执行行为是否仅wifi模式下
    private boolean actionOnlyWifi;

    /**
     * Empty constructor leaves the declared defaults: type 0, show, click and down false, progress
     * 0, other numbers 0 and strings and the list null.
     */
    public ADModel() {
    }

    /**
     * Rebuilds a model by reading values in exactly the order writeToParcel writes them;
     * inserting, removing or reordering one field on only one side shifts every later read onto
     * the wrong bytes.
     */
    protected ADModel(Parcel in) {
        id = in.readString();
        imageCover = in.readString();
        interactionType = in.readInt();
        actionType = in.readInt();
        templateType = in.readInt();
        adStyle = in.readInt();
        templateNum = in.readInt();
        titleIndex = in.readInt();
        priority = in.readInt();
        skipUrl = in.readString();
        description = in.readString();
        pictureInfo = in.readString();
        icon = in.readString();
        picture = in.readString();
        mediaVideo = in.readString();
        // modifyTime is a long, so it pairs with writeLong; reading it with readInt would misalign
        // every field after it.
        modifyTime = in.readLong();
        phone = in.readString();
        email = in.readString();
        message = in.readString();
        appName = in.readString();
        packageName = in.readString();
        clickUrl = in.readString();
        downloadUrl = in.readString();
        deeplinkUrl = in.readString();
        wifiBrowse = in.readInt();
        stepCount = in.readInt();
        state = in.readInt();
        // Pairs with writeTypedList below; a null monitors list is written as a null marker and
        // comes back as null rather than as an empty list.
        monitors = in.createTypedArrayList(MoModel.CREATOR);
        // These reads overwrite the field initialisers, so a parcelled model keeps the sender's
        // type and flag values, not the defaults.
        type = in.readInt();
        adType = in.readInt();
        appLogo = in.readString();
        adText = in.readString();
        union = in.readString();
        status = in.readInt();
        downloadType = in.readInt();
        gdtClickId = in.readString();
        // Booleans travel as one byte each; any non-zero byte reads back as true, e.g. 1 gives
        // true and 0 gives false.
        show = in.readByte() != 0;
        click = in.readByte() != 0;
        down = in.readByte() != 0;
        progress = in.readInt();
        actionOnlyWifi = in.readByte() != 0;
    }

    /**
     * Android uses this CREATOR to rebuild models from a Parcel, and ADResponseModel passes it to
     * createTypedArrayList to rebuild its ad list.
     */
    public static final Creator<ADModel> CREATOR = new Creator<ADModel>() {
        @Override
        public ADModel createFromParcel(Parcel in) {
            return new ADModel(in);
        }

        @Override
        public ADModel[] newArray(int size) {
            return new ADModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(imageCover);
        dest.writeInt(interactionType);
        dest.writeInt(actionType);
        dest.writeInt(templateType);
        dest.writeInt(adStyle);
        dest.writeInt(templateNum);
        dest.writeInt(titleIndex);
        dest.writeInt(priority);
        dest.writeString(skipUrl);
        dest.writeString(description);
        dest.writeString(pictureInfo);
        dest.writeString(icon);
        dest.writeString(picture);
        dest.writeString(mediaVideo);
        dest.writeLong(modifyTime);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(message);
        dest.writeString(appName);
        dest.writeString(packageName);
        dest.writeString(clickUrl);
        dest.writeString(downloadUrl);
        dest.writeString(deeplinkUrl);
        dest.writeInt(wifiBrowse);
        dest.writeInt(stepCount);
        dest.writeInt(state);
        // Each list element is written with MoModel's own writeToParcel, so the monitor layout
        // sits inside this model's layout.
        dest.writeTypedList(monitors);
        dest.writeInt(type);
        dest.writeInt(adType);
        dest.writeString(appLogo);
        dest.writeString(adText);
        dest.writeString(union);
        dest.writeInt(status);
        dest.writeInt(downloadType);
        dest.writeString(gdtClickId);
        // Each boolean is stored as byte 1 for true or 0 for false, matching the non-zero test
        // used when reading.
        dest.writeByte((byte) (show ? 1 : 0));
        dest.writeByte((byte) (click ? 1 : 0));
        dest.writeByte((byte) (down ? 1 : 0));
        dest.writeInt(progress);
        dest.writeByte((byte) (actionOnlyWifi ? 1 : 0));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIc() {
        return imageCover;
    }

    public void setIc(String imageCover) {
        this.imageCover = imageCover;
    }

    public int getIt() {
        return interactionType;
    }

    public void setIt(int interactionType) {
        this.interactionType = interactionType;
    }

    public int getAt() {
        return actionType;
    }

    public void setAt(int actionType) {
        this.actionType = actionType;
    }

    public int getT() {
        return templateType;
    }

    public void setT(int templateType) {
        this.templateType = templateType;
    }

    public int getA() {
        return adStyle;
    }

    public void setA(int adStyle) {
        this.adStyle = adStyle;
    }

    public int getTn() {
        return templateNum;
    }

    public void setTn(int templateNum) {
        this.templateNum = templateNum;
    }

    public int getTi() {
        return titleIndex;
    }

    public void setTi(int titleIndex) {
        this.titleIndex = titleIndex;
    }

    public int getPr() {
        return priority;
    }

    public void setPr(int priority) {
        this.priority = priority;
    }

    public String getSk() {
        return skipUrl;
    }

    public void setSk(String skipUrl) {
        this.skipUrl = skipUrl;
    }

    public String getDc() {
        return description;
    }

    public void setDc(String description) {
        this.description = description;
    }

    public String getPi() {
        return pictureInfo;
    }

    public void setPi(String pictureInfo) {
        this.pictureInfo = pictureInfo;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPic() {
        return picture;
    }

    public void setPic(String picture) {
        this.picture = picture;
    }

    public String getMv() {
        return mediaVideo;
    }

    public void setMv(String mediaVideo) {
        this.mediaVideo = mediaVideo;
    }

    public long getMt() {
        return modifyTime;
    }

    public void setMt(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getPh() {
        return phone;
    }

    public void setPh(String phone) {
        this.phone = phone;
    }

    public String getEm() {
        return email;
    }

    public void setEm(String email) {
        this.email = email;
    }

    public String getMe() {
        return message;
    }

    public void setMe(String message) {
        this.message = message;
    }

    public String getAn() {
        return appName;
    }

    public void setAn(String appName) {
        this.appName = appName;
    }

    public String getPn() {
        return packageName;
    }

    public void setPn(String packageName) {
        this.packageName = packageName;
    }

    public String getCu() {
        return clickUrl;
    }

    public void setCu(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    /**
     * getDownload_url and setDownload_url read and write downloadUrl; the underscore names do not
     * match the field name.
     */
    public String getDownload_url() {
        return downloadUrl;
    }

    public void setDownload_url(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * getDplurl and setDplurl read and write deeplinkUrl.
     */
    public String getDplurl() {
        return deeplinkUrl;
    }

    public void setDplurl(String deeplinkUrl) {
        this.deeplinkUrl = deeplinkUrl;
    }

    public int getWb() {
        return wifiBrowse;
    }

    public void setWb(int wifiBrowse) {
        this.wifiBrowse = wifiBrowse;
    }

    public int getSte() {
        return stepCount;
    }

    public void setSte(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getSt() {
        return state;
    }

    public void setSt(int state) {
        this.state = state;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this model.
     */
    public List<MoModel> getMo() {
        return monitors;
    }

    public void setMo(List<MoModel> monitors) {
        this.monitors = monitors;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAdtype() {
        return adType;
    }

    public void setAdtype(int adType) {
        this.adType = adType;
    }

    public String getAlogo() {
        return appLogo;
    }

    public void setAlogo(String appLogo) {
        this.appLogo = appLogo;
    }

    public String getAtext() {
        return adText;
    }

    public void setAtext(String adText) {
        this.adText = adText;
    }

    public String getUnion() {
        return union;
    }

    public void setUnion(String union) {
        this.union = union;
    }

    /**
     * getS returns status, while getSt above returns state; the two are separate int fields.
     */
    public int getS() {
        return status;
    }

    public void setS(int status) {
        this.status = status;
    }

    public int getDownload_type() {
        return downloadType;
    }

    public void setDownload_type(int downloadType) {
        this.downloadType = downloadType;
    }

    public String getGdtclickid() {
        return gdtClickId;
    }

    public void setGdtclickid(String gdtClickId) {
        this.gdtClickId = gdtClickId;
    }

    /**
     * show, click, down and progress hold runtime state kept alongside the ad data, and they are
     * carried through the parcel like any other field.
     */
    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isClick() {
        return click;
    }

    public void setClick(boolean click) {
        this.click = click;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * actionOnlyWifi is parcelled as a single byte, last of all the fields.
     */
    public boolean isActionOnlyWifi() {
        return actionOnlyWifi;
    }

    public void setActionOnlyWifi(boolean actionOnlyWifi) {
        this.actionOnlyWifi = actionOnlyWifi;
    }
}
