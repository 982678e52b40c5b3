/*
 * The base of DownloadPresenter's requests, carrying the ad whose app they concern; CancelRequest
 * carries null.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * A request to DownloadPresenter about one ad's app.
 */
public class DownloadEvent extends PresenterEvent {
    final AdInfo adInfo;

    DownloadEvent(AdInfo adInfo) {
        this.adInfo = adInfo;
    }
}
