/*
 * Reads the screen width and height in pixels from the given context's resource display metrics,
 * so the values follow that context's current orientation.
 */
package com.taltavel.yad.util;

import android.content.Context;

public class SystemUtils {
    public static int getScreenWidthPixel(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightPixel(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
