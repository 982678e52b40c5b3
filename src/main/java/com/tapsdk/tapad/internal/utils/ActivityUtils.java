/*
 * Finds the Activity behind a Context and tests whether it can still be used; isInvalidActivity is
 * just the negation of isActivityAlive.
 */
package com.tapsdk.tapad.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ActivityUtils {

    /** The Activity behind context, unwrapping ContextWrappers; null when there is none. */
    public static Activity getActivity(Context context) {
        // Each pass removes one wrapper, so a theme wrapper around an Activity still resolves,
        // while an application context ends as null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isActivityAlive(Activity activity) {
        // A null Activity counts as not alive, so isInvalidActivity(null) is true.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isInvalidActivity(Activity activity) {
        return !isActivityAlive(activity);
    }
}
