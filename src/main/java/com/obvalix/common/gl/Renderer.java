/*
 * Extends GLSurfaceView.Renderer with touch callbacks, clearAll and resetState, and a link back to
 * the RenderSurfaceView that feeds it. That view's constructor sets the link.
 */
package com.obvalix.common.gl;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * A GL renderer that also takes the touches of its RenderSurfaceView.
 */
public interface Renderer extends GLSurfaceView.Renderer {
    boolean onTouchDown(float x, float y, float pressure);

    boolean onTouchDrag(float x, float y, float pressure);

    void onTouchUp(float x, float y, float pressure);

    boolean onTouchEvent(MotionEvent event);

    void clearAll();

    void resetState();

    /**
     * The view that the renderer posts to and asks for frames.
     */
    void setSurfaceView(RenderSurfaceView surfaceView);
}
