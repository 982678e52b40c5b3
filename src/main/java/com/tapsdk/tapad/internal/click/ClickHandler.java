/*
 * Turns an ad click into an Activity launch: the deeplink first, the landing page as fallback,
 * each through openUrl.
 */
package com.tapsdk.tapad.internal.click;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.util.List;

public class ClickHandler {

    /**
     * Runs the ad's interaction: its deeplink when one opens (and then the deeplink monitor URLs
     * are reported), else its landing page. Type 1, the app download, is left to the caller's
     * download flow.
     */
    public static void handleInteraction(Activity activity, InteractionInfo info, List<String> deeplinkMonitorUrls) {
        if (activity == null || info == null || info.interactionType == 1) {
            return;
        }
        // The deeplink monitor URLs are reported only when the deeplink actually started an
        // Activity.
        if (!TextUtils.isEmpty(info.deeplinkUrl) && openUrl(activity, info.deeplinkUrl)) {
            MonitorReporter.getInstance().report(deeplinkMonitorUrls);
            return;
        }
        // With an empty landing URL, openUrl returns false and the click does nothing.
        openUrl(activity, info.landingUrl);
    }

    /** Opens url in the app that handles it; false when none does. */
    public static boolean openUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A non-Activity context cannot start an Activity without FLAG_ACTIVITY_NEW_TASK; an
        // Activity keeps the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            TapADLogger.e("no app opens " + url);
            return false;
        }
    }
}
