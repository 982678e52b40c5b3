/*
 * Tests that bidding win and loss notices reach the server. A banner for space 1004 is loaded
 * first; its win and loss notices go out with the banner's ids, and a loss notice built from a
 * track-back JSON string goes out with the ids in that string. Malformed JSON sends nothing.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiddingNoticeTest extends StandInTestBase {
    private TapBannerAd banner;

    private void loadBanner() {
        tapAd.loadBannerAd(new AdRequest(1004), new TapAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(TapBannerAd bannerAd) {
                banner = bannerAd;
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        // onError ignores failures, so a failed load shows only as this wait not being met.
        await(() -> banner != null);
    }

    @Test
    public void winAndLossNoticesReachTheServer() {
        loadBanner();

        Map<String, Object> win = new HashMap<>();
        win.put("expect_cost_price", 120);
        banner.sendWinNotification(win);
        String winUrl = awaitRequest("/notice/win").get(0);
        assertTrue(winUrl, winUrl.startsWith("/notice/win?track_id=banner-portrait&media_id=7&price="));
        // The price parameter must be present yet not carry 120 in plain form.
        assertTrue("the price is sent encrypted", !winUrl.contains("price=120"));

        banner.sendLossNotification(new HashMap<String, Object>());
        // An empty extra map still sends a loss notice, with the banner's request id and UUID.
        assertEquals("/notice/loss?request_id=req-banner-portrait&req_uuid=uuid-banner-portrait&media_id=7", awaitRequest("/notice/loss").get(0));

        Map<String, Object> extra = new HashMap<>();
        tapAd.sendLossNotification("{\"requestId\":\"r9\",\"requestUUID\":\"u9\",\"spaceId\":5}", extra);
        await(() -> server.requests("/notice/loss").size() == 2);
        // media_id stays 7 although the JSON says spaceId 5, so that parameter does not carry the
        // space id.
        assertEquals("/notice/loss?request_id=r9&req_uuid=u9&media_id=7", server.requests("/notice/loss").get(1));
    }

    @Test
    public void illegalTrackBackDataSendsNothing() {
        loadBanner();
        tapAd.sendLossNotification("not json", new HashMap<String, Object>());
        tapAd.sendLossNotification("{\"requestId\":\"r1\"}", new HashMap<String, Object>());
        awaitRequest("/notice/loss");
        List<String> notices = server.requests("/notice");
        assertEquals(1, notices.size());
        // Only the JSON call is sent: the missing requestUUID and spaceId do not stop it, and "not
        // json" produces no request.
        assertTrue(notices.get(0), notices.get(0).contains("request_id=r1"));
    }
}
