/*
 * Parses one ad's JSON into public fields. The constructor reads every key with opt calls, so a
 * missing key becomes 0, false, an empty string or an empty list, and nested objects are built by
 * the small nested classes. materialInfo, viewInteractionInfo and logoImage stay null when absent;
 * the other nested objects are built from an empty object. A parcel holds the raw JSON followed by
 * three overrides, and the reader parses the JSON again before applying them, so writeToParcel and
 * createFromParcel must keep the same order.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One ad as the server sends it. Every field is read from the ad's JSON object; the parcel carries
 * that JSON together with the fields the SDK changes after loading (media id, first passive
 * transfer, the cached video paths).
 */
public class AdInfo implements Parcelable {
    /**
     * Any field changed after parsing other than the three written next to it, spaceId for
     * example, returns to its JSON value after a trip through a parcel.
     */
    private final String json;

    /**
     * Not read from the JSON; it stays 0 until set after loading.
     */
    public long mediaId;
    public long spaceId;
    public String trackId;
    public int bannerStyle;
    public int incentiveTime;
    /** Seconds a splash ad shows. */
    public int displayTime;
    public MaterialInfo materialInfo;
    public RenderStyles renderStyles;
    public LogoInfo logoInfo;
    public AppInfo appInfo;
    public InteractionInfo btnInteractionInfo;
    public InteractionInfo viewInteractionInfo;
    public boolean isFirstPassiveTransfer;
    public boolean isCloseTransferEnable;
    public boolean isAutoWaitTransferEnable;
    public int bubbleWaitTime;
    public String bubbleContent;
    public String btnName;
    public List<String> clickMonitorUrls;
    public List<String> openDeeplinkMonitorUrls;
    public List<String> viewMonitorUrls;
    public List<String> videoViewMonitorUrls;
    public List<String> winNoticeUrls;
    public TrackBackData trackBackData;
    /**
     * Starts empty, so a missing mediaExtraInfo gives an empty map rather than null.
     */
    public Map<String, Object> mediaExtraInfoMap = new HashMap<>();

    public AdInfo(JSONObject o) {
        json = o.toString();
        spaceId = o.optLong("spaceId");
        trackId = o.optString("trackId");
        bannerStyle = o.optInt("bannerStyle");
        incentiveTime = o.optInt("incentiveTime");
        // Defaults to 5 when the key is absent.
        displayTime = o.optInt("displayTime", 5);
        JSONObject material = o.optJSONObject("materialInfo");
        // Null when absent; PortraitBannerView checks for this before reading images.
        materialInfo = material == null ? null : new MaterialInfo(material);
        // object supplies an empty JSONObject for a missing key, so these nested values are never
        // null after construction and their fields take the opt defaults.
        renderStyles = new RenderStyles(object(o, "renderStyles"));
        logoInfo = new LogoInfo(object(o, "logoInfo"));
        appInfo = new AppInfo(object(o, "appInfo"));
        btnInteractionInfo = new InteractionInfo(object(o, "btnInteractionInfo"));
        JSONObject view = o.optJSONObject("viewInteractionInfo");
        // Unlike btnInteractionInfo, this stays null when absent; MonitorReporter.reportClick then
        // fills in type 0.
        viewInteractionInfo = view == null ? null : new InteractionInfo(view);
        isFirstPassiveTransfer = o.optBoolean("isFirstPassiveTransfer");
        isCloseTransferEnable = o.optBoolean("isCloseTransferEnable");
        isAutoWaitTransferEnable = o.optBoolean("isAutoWaitTransferEnable");
        bubbleWaitTime = o.optInt("bubbleWaitTime");
        bubbleContent = o.optString("bubbleContent");
        btnName = o.optString("btnName");
        clickMonitorUrls = strings(o.optJSONArray("clickMonitorUrls"));
        openDeeplinkMonitorUrls = strings(o.optJSONArray("openDeeplinkMonitorUrls"));
        viewMonitorUrls = strings(o.optJSONArray("viewMonitorUrls"));
        videoViewMonitorUrls = strings(o.optJSONArray("videoViewMonitorUrls"));
        winNoticeUrls = strings(o.optJSONArray("winNoticeUrls"));
        trackBackData = new TrackBackData(object(o, "trackBackData"));
        JSONObject extra = o.optJSONObject("mediaExtraInfo");
        if (extra != null) {
            for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // opt keeps raw JSON values, so nested objects and arrays stay as JSONObject or
                // JSONArray in the map.
                mediaExtraInfoMap.put(key, extra.opt(key));
            }
        }
    }

    public int getBannerStyle() {
        return bannerStyle;
    }

    /**
     * Used for nested objects that must never be null.
     */
    static JSONObject object(JSONObject o, String name) {
        JSONObject value = o.optJSONObject(name);
        return value == null ? new JSONObject() : value;
    }

    /**
     * A null array gives an empty list, and each element is converted to a string by optString.
     */
    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    static List<ImageInfo> images(JSONArray array) {
        List<ImageInfo> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new ImageInfo(array.optJSONObject(i)));
        }
        return list;
    }

    public static class MaterialInfo {
        public int materialType;
        public String title;
        public String description;
        public List<ImageInfo> imageInfoList;
        /**
         * Filled by the constructor; createFromParcel later overwrites videoUrl by position.
         */
        public List<VideoInfo> videoInfoList = new ArrayList<>();

        MaterialInfo(JSONObject o) {
            materialType = o.optInt("materialType");
            title = o.optString("title");
            description = o.optString("description");
            imageInfoList = images(o.optJSONArray("imageInfoList"));
            JSONArray videos = o.optJSONArray("videoInfoList");
            for (int i = 0; videos != null && i < videos.length(); i++) {
                videoInfoList.add(new VideoInfo(videos.optJSONObject(i)));
            }
        }
    }

    public static class RenderStyles {
        /** 1: landscape, anything else: portrait. */
        public int orientation;
        public int style;
        public int skipStyle;
        /** 0: the full interstitial layout, anything else: the half one. */
        public int displayStyle;

        RenderStyles(JSONObject o) {
            orientation = o.optInt("d");
            style = o.optInt("style");
            skipStyle = o.optInt("skipStyle");
            displayStyle = o.optInt("displayStyle");
        }
    }

    public static class LogoInfo {
        public int logoStatus;
        public String logoTitle;
        public ImageInfo logoImage;

        LogoInfo(JSONObject o) {
            logoStatus = o.optInt("logoStatus");
            logoTitle = o.optString("logoTitle");
            JSONObject image = o.optJSONObject("logoImage");
            // Null when the key is absent, unlike the other nested objects.
            logoImage = image == null ? null : new ImageInfo(image);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match createFromParcel: the JSON, mediaId, the flag as 1 or 0, then the
        // list of video URLs.
        dest.writeString(json);
        dest.writeLong(mediaId);
        dest.writeInt(isFirstPassiveTransfer ? 1 : 0);
        // Writes the current video URLs by position, since they can differ from the JSON once set
        // after loading; an ad with no material writes an empty list.
        List<String> videoUrls = new ArrayList<>();
        for (int i = 0; materialInfo != null && i < materialInfo.videoInfoList.size(); i++) {
            videoUrls.add(materialInfo.videoInfoList.get(i).videoUrl);
        }
        dest.writeStringList(videoUrls);
    }

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            try {
                // Parsing again rebuilds every field from the JSON, and the values read next then
                // override mediaId, the flag and each video URL.
                AdInfo ad = new AdInfo(new JSONObject(in.readString()));
                ad.mediaId = in.readLong();
                ad.isFirstPassiveTransfer = in.readInt() == 1;
                List<String> videoUrls = in.createStringArrayList();
                // URL i goes to the i-th parsed video, so this relies on the JSON giving the same
                // video list in the same order.
                for (int i = 0; ad.materialInfo != null && i < videoUrls.size(); i++) {
                    ad.materialInfo.videoInfoList.get(i).videoUrl = videoUrls.get(i);
                }
                return ad;
            } catch (JSONException e) {
                // JSON that fails to parse comes out as an unchecked exception, because
                // createFromParcel cannot throw a checked one.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
