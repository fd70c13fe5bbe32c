/*
 * Enums picked when building GL objects: projection, shape, blend and depth placement. Camera
 * starts at ORTHO, and GlObject defaults to SOLID and DEFAULT_DEPTH.
 */
package com.obvalix.common.gl;

/**
 * The enums that GL objects are built with.
 */
public final class GlTypes {
    private GlTypes() {
    }

    /**
     * Draw code reads the ordinal: 0 and 1 draw opaque, 2 blends.
     */
    public enum BlendMode {
        SOLID,
        ALPHA_TESTED,
        TRANPARENT
    }

    public enum ProjectionType {
        FRUSTUM,
        ORTHO
    }

    public enum ShapeType {
        PLANE,
        PLANE_MESH
    }

    /**
     * Where an orthographic object sits: in front of the perspective scene, or behind it.
     */
    public enum DepthMode {
        DEFAULT_DEPTH,
        LOW_LEVEL_DEPTH
    }
}
