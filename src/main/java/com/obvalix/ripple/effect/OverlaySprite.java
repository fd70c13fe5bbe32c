/*
 * Draws a single textured quad with an adjustable alpha, position and scale. bindUniforms looks up
 * the uAlpha uniform once. render writes the current alpha, builds the model matrix from the pixel
 * position and scale, and calls the base class's applyAndDraw. draw sets blending from blendMode,
 * binds the texture and vertex buffers, and issues a four-vertex triangle strip.
 */
package com.obvalix.ripple.effect;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.gl.CoordUtil;
import com.obvalix.common.gl.GlObject;
import com.obvalix.common.gl.GlState;
import com.obvalix.common.gl.GlTypes.BlendMode;
import com.obvalix.common.gl.projection.ProjectionHelper;
import com.obvalix.common.gl.GlTypes.ProjectionType;
import com.xlocker.core.sdk.LogUtil;

public class OverlaySprite extends GlObject {
    private float alpha = 1.0f;
    /**
     * Location of uAlpha; it stays -1 until bindUniforms runs, and OpenGL ES ignores glUniform1f
     * on location -1, so alpha has no effect before then.
     */
    private int alphaLocation = -1;

    public OverlaySprite(Context context, boolean usesCoords, boolean usesColor, BlendMode mode) {
        super(context, usesCoords, usesColor, mode);
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    @Override
    protected void bindUniforms() {
        shader.use();

        alphaLocation = shader.getUniformLocation("uAlpha");

        // Starts the uniform at full opacity; render overwrites it with the stored alpha on every
        // frame.
        GLES20.glUniform1f(alphaLocation, 1.f);
    }

    @Override
    public void render() {
        GLES20.glUniform1f(alphaLocation, alpha);
        glState.loadIdentity();

        // Pixel positions run from the top-left with y downward, so subtracting half the size and
        // flipping y centres the origin; a sprite at (width/2, height/2) lands at (0, 0) in units.
        float coordX = CoordUtil.pixelsToUnits(positionX - width * .5f);
        float coordY = CoordUtil.pixelsToUnits(height * .5f - positionY);

        // Under a frustum projection the quad sits at z 0; otherwise its z comes from the layer
        // depth.
        if (camera.getProjectionType() == ProjectionType.FRUSTUM) {
            glState.translate(coordX, coordY, 0.0f);
        } else {
            glState.translate(coordX, coordY, ProjectionHelper.getOrthoZ(layerDepth));
        }

        glState.scale(scaleX, scaleY, scaleZ);
        applyAndDraw();
    }

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float scaleZ = 1.0f;

    public void setScale(float x, float y, float z) {
        LogUtil.i("quilt OverlayObject", "setScale : " + x);
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }

    public float getScale() {
        return scaleX;
    }

    private float positionX = 0.0f;
    private float positionY = 0.0f;

    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
    }

    @Override
    public void draw() {
        // Ordinals 0 and 1 draw without blending, and any ordinal other than 0, 1 or 2 leaves the
        // blend state as it was.
        switch (blendMode.ordinal()) {
            case 0:
            case 1: {
                GlState.disableBlend();
                break;
            }
            case 2: {
                // Premultiplied-alpha blending, for colour and alpha.
                GlState.enableBlend(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                        GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, true);
                break;
            }
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        // Stride 12 is three floats per position, and stride 8 is two floats per texture
        // coordinate.
        GLES20.glVertexAttribPointer(shader.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(shader.getPositionHandle());

        if (hasTexCoords) {
            GLES20.glVertexAttribPointer(shader.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(shader.getTexCoordHandle());
        }

        // A four-vertex triangle strip makes up the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(shader.getPositionHandle());

        // Blending is switched off after every draw, so the next object starts unblended.
        GlState.disableBlend();
    }
}
