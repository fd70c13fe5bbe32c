/*
 * Static helper that makes a bitmap of a given size and format with every pixel set to one colour.
 */
package com.obvalix.common.gl;

import android.graphics.Bitmap;

public final class BitmapUtil {
    private BitmapUtil() {
    }

    /**
     * A bitmap filled with one colour.
     */
    public static Bitmap createColorBitmap(int width, int height, Bitmap.Config config, int color) {
        // Bitmap.createBitmap with a size and config returns a mutable bitmap, which eraseColor
        // requires.
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
