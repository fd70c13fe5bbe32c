/*
 * Maps a DepthMode to the z that places an orthographic sprite against the perspective mesh.
 */
package com.obvalix.common.gl.projection;

import com.obvalix.common.gl.GlTypes;

public final class ProjectionHelper {
    private ProjectionHelper() {
    }

    /**
     * z of an orthographic object. The orthographic camera sees z from 1 (nearest) to -1
     * (farthest): z 0 lies in front of the perspective scene's z 0 plane, -0.9 behind it.
     */
    public static float getOrthoZ(GlTypes.DepthMode layerDepth) {
        // Camera's ortho box gives NDC depth -z, so 0 stays 0 and -0.9 becomes 0.9; the frustum's
        // z 0 plane lands near 0.667, between them.
        return layerDepth == GlTypes.DepthMode.LOW_LEVEL_DEPTH ? -0.9f : 0.0f;
    }
}
