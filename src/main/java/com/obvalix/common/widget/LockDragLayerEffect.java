/*
 * A frame layout that holds the effect view and turns the effect's posted runnables into a
 * one-shot drag callback and a final hide. addListenerRunnable arms whatever dragListener holds
 * when it runs. The next move through dispatchTouchEvent fires it once and disarms it.
 * removeListenerRunnable disarms it without firing, and finishRunnable hides the whole layer.
 */
package com.obvalix.common.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The host's drag layer that holds the effect's view. The effect talks to it by setting
 * dragListener and posting one of the runnables.
 */
public class LockDragLayerEffect extends FrameLayout {
    public interface OnCompleteListener {
        void onComplete();
    }

    public OnCompleteListener dragListener = null;

    /**
     * The armed listener; null means no callback is pending.
     */
    private OnCompleteListener keptListener = null;

    /**
     * Keeps dragListener until the drag is taken up.
     */
    public final Runnable addListenerRunnable = new Runnable() {
        @Override
        public void run() {
            // dragListener is read when this runs, not when it is posted, so a listener set after
            // posting still counts.
            keptListener = dragListener;
        }
    };

    public final Runnable removeListenerRunnable = new Runnable() {
        @Override
        public void run() {
            keptListener = null;
        }
    };

    /**
     * The unlock effect has finished: the layer hides.
     */
    public final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public LockDragLayerEffect(Context context) {
        super(context);
    }

    /**
     * A moving touch takes the drag up: the kept listener completes, once.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && keptListener != null) {
            OnCompleteListener listener = keptListener;
            // Cleared before the call, so a listener that arms itself again gets a fresh one-shot,
            // and one that throws does not fire twice.
            keptListener = null;
            listener.onComplete();
        }
        // The move still goes to the children whether or not a callback fired.
        return super.dispatchTouchEvent(event);
    }
}
