package com.obvalix.ripple.effect;

/**
 * Per-ripple values. A drop reads radius for its z offset.
 */
public class RippleState {
    float angle;
    float radius;
    float scale;
    float opacity;
    float velocity;
    float offsetX;
    float offsetY;
    boolean active;
    long startTime;
    long lastUpdate;
    int textureIndex = -1;
    int frameIndex = -1;

    public RippleState() {
        reset();
    }

    /**
     * textureIndex and frameIndex are not touched here. They are −1 only from construction.
     */
    public void reset() {
        angle = 0.0f;
        radius = 0.0f;
        scale = 1.0f;
        opacity = 1.0f;
        velocity = 1.0f;
        offsetX = 0.0f;
        offsetY = 0.0f;
        active = false;
        startTime = 0;
        lastUpdate = 0;
    }
}
