/*
 * Converts density-independent pixels to physical pixels and reads the screen height, both from
 * the context's display metrics.
 */
package io.elvador.flirgwapp.ui.common;

import android.content.Context;

public class PixelUtil {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
