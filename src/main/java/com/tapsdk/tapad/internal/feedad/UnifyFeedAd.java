/*
 * The two reads FeedAdFactory needs to build a view, implemented by FeedAdImpl.
 */
package com.tapsdk.tapad.internal.feedad;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.List;

/**
 * A feed ad as its views see it.
 */
public interface UnifyFeedAd {
    AdInfo getAdInfo();

    List<ImageInfo> getImageInfoList();
}
