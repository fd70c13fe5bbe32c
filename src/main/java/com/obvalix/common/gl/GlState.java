/*
 * Holds one object's model matrix, changed in place by translate, scale and rotate. It also has
 * static switches for GL's global blending state. Each change multiplies on the right, so the last
 * call acts first on a vertex: translate then scale scales the shape, then moves it.
 */
package com.obvalix.common.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * An object's model matrix, and the blend switches that the draw code uses.
 */
public class GlState {
    private final float[] matrix = new float[16];

    public GlState() {
        loadIdentity();
    }

    public void loadIdentity() {
        Matrix.setIdentityM(matrix, 0);
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(matrix, 0, x, y, z);
    }

    public void scale(float x, float y, float z) {
        Matrix.scaleM(matrix, 0, x, y, z);
    }

    /**
     * angle is in degrees, about the axis (x, y, z).
     */
    public void rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(matrix, 0, angle, x, y, z);
    }

    float[] getMatrix() {
        return matrix;
    }

    /**
     * Straight-alpha blending when enable is true; false switches blending off.
     */
    public static void enableBlend(boolean enable) {
        // Resulting alpha is srcA + dstA x (1 - srcA); with GL_SRC_ALPHA as the alpha factor too,
        // the source part would be srcA squared.
        enableBlend(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE,
                GLES20.GL_ONE_MINUS_SRC_ALPHA, enable);
    }

    public static void enableBlend(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha, boolean enable) {
        // When enable is false the four factors are ignored.
        if (!enable) {
            disableBlend();
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha);
    }

    public static void disableBlend() {
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
