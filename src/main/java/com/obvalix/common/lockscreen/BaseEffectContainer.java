/*
 * Common state for an effect container: the lock screen's view, and its wallpaper once a subclass
 * reads it in. It also holds the optional unlocker view and a flag telling whether the wallpaper
 * has reached the renderer. Subclasses read the wallpaper through getBgDrawable, and place views
 * inside the lock screen through getViewOffset.
 */
package com.obvalix.common.lockscreen;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps the lock screen's view, its wallpaper and the unlocker drawn over it.
 */
public abstract class BaseEffectContainer implements EffectContainer {
    private final View contentView;
    /** The wallpaper; set by the container from the content view's background. */
    protected Drawable backgroundDrawable = null;
    protected View overlayView;
    /** Whether an unlocker view was given. */
    protected boolean overlayShown;
    /** Whether the wallpaper has been handed to the renderer. */
    protected boolean firstFrameDrawn = false;

    public BaseEffectContainer(Context context, View lockscreen, float dragThreshold, float unlockDistance, View unlocker) {
        this.contentView = lockscreen;
        this.overlayView = unlocker;
        this.overlayShown = unlocker != null;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * The wallpaper when it is a bitmap, else null.
     */
    protected BitmapDrawable getBgDrawable() {
        // Colour and other non-bitmap drawables give null, and so does no background at all; Host
        // without a wallpaper hits that case.
        return backgroundDrawable instanceof BitmapDrawable ? (BitmapDrawable) backgroundDrawable : null;
    }

    /**
     * Sets point to view's top-left corner inside the content view.
     */
    protected void getViewOffset(View view, Point point) {
        // The rect starts empty at 0, 0, so after the mapping its corner is exactly the view's
        // offset.
        Rect rect = new Rect();
        ((ViewGroup) contentView).offsetDescendantRectToMyCoords(view, rect);
        point.set(rect.left, rect.top);
    }

    /**
     * The next draw hands the wallpaper to the renderer again.
     */
    @Override
    public void release() {
        // Only the flag is reset; the drawable and views stay as they are.
        firstFrameDrawn = false;
    }
}
