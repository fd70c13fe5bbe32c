package com.obvalix.ripple.render.bridge;

import com.obvalix.common.widget.EffectBridge;

/**
 * The ripple effect's bridge. Its renderer's callbacks reach the drag layer through
 * RippleLockscreen, so the bridge holds nothing.
 */
public class RippleEffectBridge implements EffectBridge {
}
