/*
 * Immutable width and height pair; GlObject.getBounds fills it from the last uploaded texture.
 */
package com.obvalix.common.gl;

/**
 * A plane's size in pixels.
 */
public class PlaneBounds {
    private final float width;
    private final float height;

    public PlaneBounds(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
