/*
 * The calls through which the host shows, pauses, draws and releases an effect, and gets the view
 * and renderer to install.
 */
package com.obvalix.common.lockscreen;

import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;

/**
 * An effect as the host drives it: its view, its renderer, and the lock screen's life cycle.
 */
public interface EffectContainer {
    void onShow();

    void release();

    void pause();

    void draw(Canvas canvas, int mode);

    GLSurfaceView.Renderer getRenderer();

    View getView();
}
