/*
 * Draws one textured quad that can be placed, scaled, rotated and faded, with an extra depth
 * offset under a frustum projection. bindUniforms finds uAlpha once. render writes the stored
 * alpha, builds the model matrix and calls the base class's applyAndDraw. draw chooses blending
 * from blendMode, binds the texture and vertices, and issues a four-vertex triangle strip.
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

public class RippleSprite extends GlObject {
    private float alpha = 1.0f;
    private int alphaLocation = -1;
    /**
     * Added to z only under a frustum projection; the orthographic path ignores it.
     */
    private float depth = 0.0f;
    private float rotation = 0.0f;

    public RippleSprite(Context context, boolean usesCoords, boolean usesColor, BlendMode mode) {
        super(context, usesCoords, usesColor, mode);
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    @Override
    protected void bindUniforms() {
        shader.use();

        alphaLocation = shader.getUniformLocation("uAlpha");

        GLES20.glUniform1f(alphaLocation, 1.f);
    }

    @Override
    public void render() {
        GLES20.glUniform1f(alphaLocation, alpha);
        glState.loadIdentity();

        // A pixel position with a top-left origin becomes centred units with y up, so positionX =
        // width/2 gives coordX 0.
        float coordX = CoordUtil.pixelsToUnits(positionX - width * .5f);
        float coordY = CoordUtil.pixelsToUnits(height * .5f - positionY);

        if (camera.getProjectionType() == ProjectionType.FRUSTUM) {
            // Under a frustum the quad is shifted 3 units left and down and placed at z 2 + depth.
            glState.translate(coordX - 3.0f, coordY - 3.0f, 2.0f + depth);
        } else {
            glState.translate(coordX, coordY, ProjectionHelper.getOrthoZ(layerDepth));
        }

        glState.scale(scaleX, scaleY, scaleZ);
        glState.rotate(rotation, 0.0f, 0.0f, 1.0f);
        applyAndDraw();
    }

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float scaleZ = 1.0f;

    public void setScale(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }

    public void setDepth(float value) {
        depth = value;
    }

    private float positionX = 0.0f;
    private float positionY = 0.0f;

    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
    }

    public void setRotation(float r) {
        rotation = r;
    }

    @Override
    public void draw() {
        switch (blendMode.ordinal()) {
            case 0:
            case 1: {
                GlState.disableBlend();
                break;
            }
            case 2: {
                // Ordinal 2 enables blending; 0 and 1 draw without it, and other ordinals leave
                // the blend state as it was.
                GlState.enableBlend(true);
                break;
            }
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GLES20.glVertexAttribPointer(shader.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(shader.getPositionHandle());

        if (hasTexCoords) {
            GLES20.glVertexAttribPointer(shader.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(shader.getTexCoordHandle());
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(shader.getPositionHandle());

        // Blending is always switched off afterwards, so objects drawn next start unblended.
        GlState.disableBlend();
    }
}
