/*
 * Hosts the ripple effect on the view side. The constructor builds a RippleRenderer2 and a
 * translucent OpenGL ES 2 RippleView that renders only on request. On the first draw,
 * createBackground copies the wallpaper bitmap, composites the overlay view's drawing cache onto
 * it when mode is 0 and the overlay is shown, and caches the result. draw then hands that image to
 * the renderer and requests one frame, and the cached bitmap is reused until release clears it.
 */
package com.obvalix.ripple.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.obvalix.common.lockscreen.BaseEffectContainer;
import com.obvalix.ripple.effect.RippleRenderer2;
import com.obvalix.ripple.effect.RippleView;
import com.xlocker.core.sdk.LogUtil;

public class RippleEffectContainer extends BaseEffectContainer {
    /**
     * Composited lockscreen image; null until the first successful createBackground and again
     * after release.
     */
    private Bitmap cachedBitmap = null;
    private Rect bounds = new Rect();
    private RippleRenderer2 renderer;
    private RippleView rippleView;

    public RippleEffectContainer(Context sysContext, View lockscreen, float dragThreshold, float unlockDistance, View unlocker) {
        super(sysContext, lockscreen, dragThreshold, unlockDistance, unlocker);
        initRippleView(sysContext, dragThreshold, unlockDistance);
    }

    private Bitmap createBackground(int mode) {
        if (this.cachedBitmap != null) {
            return this.cachedBitmap;
        }
        // The content view's current background is stored before the wallpaper is read; with no
        // content view the previous value is kept.
        if (getContentView() != null) {
            backgroundDrawable = getContentView().getBackground();
        }
        BitmapDrawable wallpaper = getBgDrawable();
        // Nothing is cached on this path, so a later draw tries again.
        if (wallpaper == null) {
            LogUtil.i("RippleEffectContainerImpl", "postDispatchDraw - mBGDrawable is null");
            return null;
        }
        // The copy is mutable ARGB_8888 so the Canvas below can draw into it without altering the
        // wallpaper's own bitmap.
        Bitmap baseBmp = Bitmap.createBitmap(wallpaper.getBitmap().copy(Bitmap.Config.ARGB_8888, true));
        // Compose the overlay view's drawing cache onto the wallpaper copy
        if (mode == 0 && overlayView != null && overlayShown) {
            // The view is shown before its drawing cache is built.
            overlayView.setVisibility(View.VISIBLE);
            overlayView.buildDrawingCache();
            Bitmap bkgBmp = overlayView.getDrawingCache(false);
            if (bkgBmp != null) {
                Bitmap bgBmp = Bitmap.createBitmap(bkgBmp);
                Point pt = new Point();
                // The offset filled in here becomes the top-left corner at which the overlay's
                // pixels are drawn onto the wallpaper copy.
                getViewOffset(overlayView, pt);
                Canvas bufSrf = new Canvas(baseBmp);
                bufSrf.drawBitmap(bgBmp, (float) pt.x, (float) pt.y, new Paint(7));
                // Detaching the bitmap ends the Canvas's use of baseBmp before it is cached.
                bufSrf.setBitmap(null);
            }
            if (!overlayShown) {
                overlayView.setVisibility(View.INVISIBLE);
            }
        }
        this.cachedBitmap = baseBmp;
        return this.cachedBitmap;
    }

    private boolean initRippleView(Context sysContext, float dragThreshold, float unlockDistance) {
        this.renderer = new RippleRenderer2(sysContext, dragThreshold, unlockDistance);
        this.rippleView = new RippleView(sysContext, this.renderer);
        if (this.rippleView == null) {
            LogUtil.i("RippleEffectContainerImpl", "init() - mRippleView is null");
            return true;
        }
        // OpenGL ES 2 context with 8 bits for each colour and alpha channel, a 16-bit depth buffer
        // and no stencil; together with the translucent surface format, the alpha channel lets
        // content behind the view show through.
        this.rippleView.setEGLContextClientVersion(2);
        this.rippleView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        this.rippleView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        this.rippleView.setRenderer(this.renderer);
        // Frames are drawn only when requestRender is called, as draw does once the image is
        // ready.
        this.rippleView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.rippleView.setVisibility(View.VISIBLE);
        this.rippleView.setWindowTypeEx(1000);
        return true;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void release() {
        super.release();
        this.renderer.stopAnimator();
        // Dropping the reference makes the next draw rebuild the image.
        this.cachedBitmap = null;
    }

    @Override
    public void pause() {
        if (this.renderer != null) {
            this.renderer.onPause();
        }
    }

    @Override
    public void draw(Canvas c, int mode) {
        if (this.cachedBitmap == null) {
            createBackground(mode);
        }
        // The image is handed over only while firstFrameDrawn is false, and the flag is set
        // whether or not a bitmap was produced.
        if (!firstFrameDrawn) {
            if (this.cachedBitmap != null) {
                this.renderer.setLockScreenImage(this.cachedBitmap);
                this.rippleView.requestRender();
            }
            firstFrameDrawn = true;
        }
    }

    @Override
    public GLSurfaceView.Renderer getRenderer() {
        return this.renderer;
    }

    @Override
    public View getView() {
        return this.rippleView;
    }
}
