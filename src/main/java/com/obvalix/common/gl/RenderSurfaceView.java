/*
 * Binds a GLSurfaceView to this package's Renderer at construction, so the renderer can post to
 * the view and ask for frames. It also maps raw MotionEvents onto three overridable hooks. The
 * hooks here consume nothing and do not call the renderer; a subclass decides both.
 * setWindowTypeEx reaches a hidden SurfaceView method by reflection.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.lang.reflect.Method;

/**
 * A GLSurfaceView that hands itself to its renderer and splits touches into down, move and up.
 * setRenderer is left to the owner, which sets the EGL version first.
 */
public class RenderSurfaceView extends GLSurfaceView {
    private static final String TAG = "RenderSurfaceView";

    protected com.obvalix.common.gl.Renderer renderer;

    /**
     * renderer must be this package's Renderer. Inside a GLSurfaceView subclass the plain name
     * Renderer means GLSurfaceView.Renderer, so that is the type taken here.
     */
    public RenderSurfaceView(Context context, GLSurfaceView.Renderer renderer) {
        super(context);
        // A renderer of any other type fails here with ClassCastException, before the view is
        // used.
        this.renderer = (com.obvalix.common.gl.Renderer) renderer;
        this.renderer.setSurfaceView(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down tells Android the gesture is not wanted, so the view
                // then gets no move or up for it; a subclass must return true to follow a drag.
                return onTouchDown(event.getX(), event.getY(), event.getPressure());
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(event.getX(), event.getY(), event.getPressure());
            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends like a lift, so subclasses need only one end path, and both
            // are always consumed.
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(event.getX(), event.getY(), event.getPressure());
                return true;
            default:
                // Other actions, such as extra pointers going down or up, go to GLSurfaceView's
                // own handling.
                return super.onTouchEvent(event);
        }
    }

    public boolean onTouchDown(float x, float y, float pressure) {
        return false;
    }

    public boolean onTouchMove(float x, float y, float pressure) {
        return false;
    }

    public void onTouchUp(float x, float y, float pressure) {
    }

    /**
     * Calls SurfaceView's hidden setWindowType where the platform has it; elsewhere the surface
     * keeps its default window type.
     */
    public void setWindowTypeEx(int type) {
        try {
            Method method = SurfaceView.class.getDeclaredMethod("setWindowType", int.class);
            method.setAccessible(true);
            method.invoke(this, type);
        } catch (ReflectiveOperationException e) {
            Log.i(TAG, "setWindowTypeEx(" + type + ") - not on this platform: " + e);
        }
    }
}
