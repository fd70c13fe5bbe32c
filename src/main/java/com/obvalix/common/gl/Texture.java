/*
 * Wraps one GL texture name made at construction. upload binds it, sets filtering and wrapping,
 * and copies the bitmap's pixels in, replacing any earlier image.
 */
package com.obvalix.common.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * One GL texture name, filled from bitmaps. Must be made and filled on the GL thread.
 */
public class Texture {
    private final int textureId;

    public Texture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Linear filtering and clamped edges, so bitmaps of any size can be used without mipmaps.
     */
    void upload(Bitmap bitmap) {
        // Leaves this texture bound to GL_TEXTURE_2D on the active unit after the upload.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // GL's default minifying filter samples mipmaps, so without this line a texture with only
        // level 0 would be incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Size and format come from the bitmap; this fills level 0 with no border.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }
}
