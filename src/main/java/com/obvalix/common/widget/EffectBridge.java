package com.obvalix.common.widget;

/**
 * What an effect hands back to the host once its renderer is tied to the drag layer.
 */
public interface EffectBridge {
}
