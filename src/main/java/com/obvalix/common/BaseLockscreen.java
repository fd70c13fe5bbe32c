/*
 * Defines what a lock-screen host loads from an effect plug-in. getEffectContainer builds the
 * container from the lock screen's view, two tuning floats and the unlock view. getEffectBridge
 * then joins that container's renderer to the host's drag layer. In Host the container comes
 * first, its view is added to the drag layer, and only then is its renderer passed to
 * getEffectBridge.
 */
package com.obvalix.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.obvalix.common.lockscreen.EffectContainer;
import com.obvalix.common.widget.EffectBridge;
import com.obvalix.common.widget.LockDragLayerEffect;

/**
 * What a lock-screen host loads from an effect plug-in: the container that draws the effect over
 * the lock screen, and the bridge that ties its renderer to the host's drag layer.
 */
public abstract class BaseLockscreen {
    /**
     * deviceContext is the host's, context the plug-in's own.
     */
    public BaseLockscreen(Context deviceContext, Context context) {
    }

    public abstract EffectBridge getEffectBridge(LockDragLayerEffect lockDragLayer, GLSurfaceView.Renderer effectRenderer);

    /**
     * lockscreen is the lock screen's view, whose background is the wallpaper; unlock is the
     * unlock view drawn over it. The two floats are the effect's own tuning.
     */
    public abstract EffectContainer getEffectContainer(Context context, View lockscreen, float percent, float delta, View unlock);
}
