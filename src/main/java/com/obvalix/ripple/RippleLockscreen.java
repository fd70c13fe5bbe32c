/*
 * Connects the ripple effect to the shared lockscreen base: getEffectContainer builds the
 * view-side container, and getEffectBridge stores the drag layer and installs a callback on the
 * renderer. The callback is the renderer's route back to the drag layer: it forwards touches to
 * the layer and posts the layer's listener and finish runnables. getEffectBridge must run before
 * the renderer uses the callback, because every callback method dereferences mLockDragLayerEffect.
 */
package com.obvalix.ripple;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import com.obvalix.common.BaseLockscreen;
import com.obvalix.common.lockscreen.EffectContainer;
import com.obvalix.common.widget.EffectBridge;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.ripple.render.bridge.RippleEffectBridge;
import com.obvalix.ripple.container.RippleEffectContainer;
import com.obvalix.ripple.effect.RippleRenderer2;

public class RippleLockscreen extends BaseLockscreen {
    private LockDragLayerEffect mLockDragLayerEffect;
    /**
     * View.post queues each runnable on the drag layer's UI thread, so listener changes and
     * finishing happen there rather than on the thread that calls the callback.
     */
    private RippleRenderer2.RippleCallback mRippleCallBack = new RippleRenderer2.RippleCallback() {
        @Override
        public void addDragListener(LockDragLayerEffect.OnCompleteListener t) {
            // addDragListener and removeDragListener both store the listener in the same field and
            // differ only in which runnable they post, so a runnable reads whatever listener was
            // stored last when it finally runs.
            RippleLockscreen.this.mLockDragLayerEffect.dragListener = t;
            RippleLockscreen.this.mLockDragLayerEffect.post(RippleLockscreen.this.mLockDragLayerEffect.addListenerRunnable);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // 0 is View.VISIBLE, so a hidden or gone drag layer reports the touch as unhandled.
            if (RippleLockscreen.this.mLockDragLayerEffect.getVisibility() != 0) {
                return false;
            }
            return RippleLockscreen.this.mLockDragLayerEffect.dispatchTouchEvent(event);
        }

        @Override
        public void onRippleFinished() {
            RippleLockscreen.this.mLockDragLayerEffect.post(RippleLockscreen.this.mLockDragLayerEffect.finishRunnable);
        }

        @Override
        public void removeDragListener(LockDragLayerEffect.OnCompleteListener t) {
            RippleLockscreen.this.mLockDragLayerEffect.dragListener = t;
            RippleLockscreen.this.mLockDragLayerEffect.post(RippleLockscreen.this.mLockDragLayerEffect.removeListenerRunnable);
        }
    };

    @Override
    public EffectBridge getEffectBridge(LockDragLayerEffect lockDragLayer, GLSurfaceView.Renderer effectRenderer) {
        this.mLockDragLayerEffect = lockDragLayer;
        // The renderer passed in must be a RippleRenderer2, or the cast on the next line throws
        // ClassCastException before the callback is installed.
        EffectBridge bridge = new RippleEffectBridge();
        ((RippleRenderer2) effectRenderer).setCallback(this.mRippleCallBack);
        return bridge;
    }

    public RippleLockscreen(Context deviceContext, Context context) {
        super(deviceContext, context);
    }

    @Override
    public EffectContainer getEffectContainer(Context context, View pfv, float percent, float delta, View unlock) {
        return new RippleEffectContainer(context, pfv, percent, delta, unlock);
    }

    public int getLockSoundResourceId() {
        return R.raw.ripple_lock;
    }
}
