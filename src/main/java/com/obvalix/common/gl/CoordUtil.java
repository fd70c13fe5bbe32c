/*
 * Converts screen pixels to GL units at a fixed 100 pixels per unit, so 400 px becomes 4.0 units.
 */
package com.obvalix.common.gl;

public final class CoordUtil {
    /**
     * Screen pixels in one GL unit.
     */
    public static final float PIXELS_PER_UNIT = 100.0f;

    private CoordUtil() {
    }

    public static float pixelsToUnits(float pixels) {
        return pixels / PIXELS_PER_UNIT;
    }
}
