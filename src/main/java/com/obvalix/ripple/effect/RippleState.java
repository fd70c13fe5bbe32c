/*
 * Holds one ripple's mutable parameters as package-private fields for the effect classes to read
 * and write, plus two shader uniform locations. The constructor starts every ripple from reset's
 * defaults: zero amplitude and radius, and a base amplitude, period and period scale of 1.
 */
package com.obvalix.ripple.effect;

public class RippleState {
    float amplitude;
    float radius;
    float baseAmplitude;
    float basePeriod;
    float periodScale;
    float x;
    float y;
    boolean active;
    long elapsed;
    long lastUpdate;
    int dropInfoLocation = -1;
    int periodScaleLocation = -1;

    public RippleState() {
        reset();
    }

    /**
     * dropInfoLocation and periodScaleLocation are not touched here. They are −1 only from construction.
     */
    public void reset() {
        amplitude = 0.0f;
        radius = 0.0f;
        baseAmplitude = 1.0f;
        basePeriod = 1.0f;
        periodScale = 1.0f;
        x = 0.0f;
        y = 0.0f;
        active = false;
        elapsed = 0;
        lastUpdate = 0;
    }
}
