/*
 * Builds one combined projection-times-view matrix for a surface of a given pixel size. It is
 * either a perspective frustum whose z 0 plane maps pixel for pixel onto the surface, or an
 * orthographic box of the same size. GlObject multiplies this matrix with its model matrix every
 * frame.
 */
package com.obvalix.common.gl;

import android.opengl.Matrix;

/**
 * Projection and view of one object, in GL units with the surface's centre at the origin.
 */
public class Camera {
    /**
     * Under FRUSTUM the near plane spans a quarter of the surface and the eye stands 4 x NEAR in
     * front of z 0, so the plane z 0 fills the surface pixel for pixel.
     */
    private static final float NEAR = 10.0f;

    private GlTypes.ProjectionType projectionType = GlTypes.ProjectionType.ORTHO;

    private final float[] matrix = new float[16];

    public void setProjection(GlTypes.ProjectionType type, int width, int height) {
        projectionType = type;
        float w = CoordUtil.pixelsToUnits(0.5f * width);
        float h = CoordUtil.pixelsToUnits(0.5f * height);
        float[] projection = new float[16];
        float[] view = new float[16];
        if (type == GlTypes.ProjectionType.FRUSTUM) {
            // Example, 400 x 200 px: w is 2 and h is 1, so the near plane spans x -0.5..0.5 at
            // distance 10. At distance 40 that widens fourfold to -2..2, the whole surface. The
            // far plane at 100 leaves z from 30 down to -60 visible.
            Matrix.frustumM(projection, 0, -w / 4.0f, w / 4.0f, -h / 4.0f, h / 4.0f, NEAR, 10.0f * NEAR);
            Matrix.setLookAtM(view, 0, 0.0f, 0.0f, 4.0f * NEAR, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        } else {
            // x and y map straight onto the surface, and only z between 1 and -1 survives
            // clipping, with NDC depth equal to -z.
            Matrix.orthoM(projection, 0, -w, w, -h, h, -1.0f, 1.0f);
            Matrix.setIdentityM(view, 0);
        }
        // Projection sits on the left, so the view transform acts on vertices first.
        Matrix.multiplyMM(matrix, 0, projection, 0, view, 0);
    }

    public GlTypes.ProjectionType getProjectionType() {
        return projectionType;
    }

    /**
     * Projection x view.
     */
    float[] getMatrix() {
        return matrix;
    }
}
