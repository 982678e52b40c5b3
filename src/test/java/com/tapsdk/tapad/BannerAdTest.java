/*
 * Tests banner ads loaded from the test server. load requests a banner for a space id, waits for
 * either the ad or an error, fails with the recorded events if no ad came, and attaches an
 * interaction listener that appends to the same events list. The tests then show banners in the
 * activity's content view and check the listener events, the monitor and event requests the server
 * saw, and view removal.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.animation.AnimationHandler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BannerAdTest extends StandInTestBase {
    private TapBannerAd banner;
    private final List<String> events = new ArrayList<>();

    private TapBannerAd load(long spaceId) {
        // Cleared so the wait below cannot see a banner from an earlier load.
        banner = null;
        tapAd.loadBannerAd(new AdRequest(spaceId), new TapAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(TapBannerAd bannerAd) {
                banner = bannerAd;
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        // The wait ends on either outcome; an error leaves banner null and the assertion prints
        // the recorded events.
        await(() -> banner != null || !events.isEmpty());
        assertNotNull(events.toString(), banner);
        banner.setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
            @Override
            public void onAdShow() {
                events.add("show");
            }

            @Override
            public void onAdClose() {
                events.add("close");
            }

            @Override
            public void onAdClick() {
                events.add("click");
            }

            @Override
            public void onDownloadClick() {
                events.add("download");
            }
        });
        return banner;
    }

    @Test
    public void eachStyleShowsTheAdAndReportsShowClickAndClose() {
        // Expected titles for space ids 1001 to 1004, in that order.
        String[] titles = {"列车横幅", "波浪横幅", "横版横幅", "竖版横幅"};
        for (int i = 0; i < titles.length; i++) {
            events.clear();
            // show appends the banner view, so the newest child of the content view is the one
            // just built.
            load(1001 + i).show(activity, 0, 100);
            ViewGroup content = activity.findViewById(android.R.id.content);
            View view = content.getChildAt(content.getChildCount() - 1);
            assertEquals(titles[i], ((TextView) view.findViewById(R.id.title_text_view)).getText().toString());
            assertTrue(events.contains("show"));
            awaitRequest("/monitor/view");
            // Waits for two event requests for media 7 whose node is LOAD or LOAD_SUCCESS; the
            // pattern needs the node value to end at & or at the end, so node=LOAD_FAIL would not
            // count.
            await(() -> server.requests("/event?").stream().filter(e -> e.contains("media_id=7"))
                    .filter(e -> e.matches(".*node=LOAD(_SUCCESS)?(&.*|$)")).count() >= 2);

            view.performClick();
            assertTrue(events.contains("click"));
            // Each style has its own track id: index 0 train, 1 waves, 2 landscape, 3 portrait.
            awaitRequest("/monitor/click?track_id=" + (i == 0 ? "banner-train" : i == 1 ? "banner-waves" : i == 2 ? "banner-landscape" : "banner-portrait"));

            view.findViewById(R.id.close_image_view).performClick();
            assertTrue(events.contains("close"));
            // Closing must detach the view and leave no animation running.
            assertNull(view.getParent());
            assertEquals("a closed banner animates nothing", 0, AnimationHandler.getAnimationCount());
        }
    }

    @Test
    public void disposeRemovesEveryBuiltView() {
        TapBannerAd ad = load(1004);
        // Showing the same ad twice builds two separate views, and dispose must remove both.
        ad.show(activity, 1, 0);
        ad.show(activity, 0, 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());
        ad.dispose();
        assertEquals(0, content.getChildCount());
    }
}
