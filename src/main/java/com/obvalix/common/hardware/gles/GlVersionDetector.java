/*
 * Reads the GLES version the device configuration requires and rounds it to one of three levels.
 */
package com.obvalix.common.hardware.gles;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The OpenGL ES version that the device asks for.
 */
public final class GlVersionDetector {
    public enum GlVersion {
        GLES_10,
        GLES_20,
        GLES_30
    }

    private GlVersionDetector() {
    }

    public static GlVersion detect(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The major version is in the upper 16 bits.
        int major = manager.getDeviceConfigurationInfo().reqGlEsVersion >> 16;
        if (major >= 3) {
            return GlVersion.GLES_30;
        }
        return major == 2 ? GlVersion.GLES_20 : GlVersion.GLES_10;
    }
}
