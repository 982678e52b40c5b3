/*
 * Converts dp to pixels by the screen density, rounding the result; for example, 10dp at density
 * 2.75 gives 28.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;

public class DimenUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
