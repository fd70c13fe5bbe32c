/*
 * A render surface that forwards touch and hover input to its renderer and requests a redraw after
 * each touch. Each handler reports the event as handled only when a renderer is attached.
 */
package com.obvalix.ripple.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.obvalix.common.gl.RenderSurfaceView;
import com.obvalix.common.gl.Renderer;
import com.xlocker.core.sdk.LogUtil;

public class RippleView extends RenderSurfaceView {
    public RippleView(final Context context, final Renderer renderer) {
        super(context, renderer);
    }

    /**
     * Requires the attached renderer to be a RippleRenderer2, since it is cast to that type before
     * the icon is passed on.
     */
    public void setIcon3(final Bitmap bitmap, final float width, final float height) {
        if (this.renderer != null) {
            ((RippleRenderer2)this.renderer).setIcon(bitmap, width, height);
            this.requestRender();
        }
        else {
            LogUtil.e("quilt RippleView", "setIcon() mRenderer is null");
        }
    }

    @Override
    public boolean onTouchDown(final float x, final float y, final float pressure) {
        boolean handled = false;
        if (this.renderer != null) {
            this.renderer.onTouchDown(x, y, pressure);
            this.requestRender();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onTouchMove(final float x, final float y, final float pressure) {
        boolean handled = false;
        if (this.renderer != null) {
            // Move events reach the renderer as drags.
            this.renderer.onTouchDrag(x, y, pressure);
            this.requestRender();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onTouchUp(final float x, final float y, final float pressure) {
        if (this.renderer != null) {
            this.renderer.onTouchUp(x, y, pressure);
            this.requestRender();
        }
    }

    @Override
    public boolean onHoverEvent(final MotionEvent event) {
        boolean handled = false;
        if (this.renderer != null) {
            // Hover events pass to the renderer's general touch handler; unlike touches, no redraw
            // is requested.
            handled = this.renderer.onTouchEvent(event);
        }
        return handled;
    }
}
