/*
 * Builds, under Robolectric, the window a lock-screen host would show. A drag layer holds the lock
 * screen with its optional wallpaper and unlock view, the plug-in's effect view sits on top, and
 * the bridge is joined. Tests then drive the GL side by hand with surface(), frame() and frames(),
 * and send touches through the layer. They read or write the effect's private fields by
 * reflection. frame() runs the UI thread's queued posts after each draw, so runnables the effect
 * posts to the layer run before the next step.
 */
package com.obvalix.ripple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obvalix.common.lockscreen.EffectContainer;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.ripple.effect.RippleRenderer2;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The lock-screen host's part, which can't be had here: a window holding the drag layer, the
 * lock screen with its wallpaper and unlock view, and the plug-in joined to them. There is no EGL
 * surface under Robolectric, so it plays the GL thread's part too.
 */
public class Host {
    /** The host's tuning: drag threshold and unlock distance, in pixels. */
    public static final float THRESHOLD = 20.0f;
    public static final float UNLOCK_DISTANCE = 120.0f;

    /**
     * setup() takes the activity through create, start and resume, so it has a window to hold the
     * layer.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** The host's drag layer. */
    public final LockDragLayerEffect layer = new LockDragLayerEffect(activity);
    public final FrameLayout lockscreen = new FrameLayout(activity);
    public final View unlock = new View(activity);
    public final Bitmap wallpaper = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
    public final RippleLockscreen plugin = new RippleLockscreen(activity, activity);
    public final EffectContainer container;
    public final RippleRenderer2 renderer;
    /**
     * Time of the last ACTION_DOWN, shared by the later events of the same gesture.
     */
    private long downTime;

    /** The window with a blue wallpaper and a yellow 60 px unlock view at the bottom centre. */
    public Host(boolean withWallpaper) {
        activity.setContentView(layer);
        // Without a wallpaper the lock screen has no background, so getBgDrawable returns null.
        if (withWallpaper) {
            wallpaper.eraseColor(Color.BLUE);
            lockscreen.setBackground(new BitmapDrawable(activity.getResources(), wallpaper));
        }
        unlock.setBackgroundColor(Color.YELLOW);
        lockscreen.addView(unlock, new FrameLayout.LayoutParams(60, 60, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Added before the effect view, so the effect view is drawn above it in the layer.
        layer.addView(lockscreen);
        // THRESHOLD and UNLOCK_DISTANCE go in as the two tuning floats.
        container = plugin.getEffectContainer(activity, lockscreen, THRESHOLD, UNLOCK_DISTANCE, unlock);
        layer.addView(container.getView());
        plugin.getEffectBridge(layer, container.getRenderer());
        // A container whose renderer is not a RippleRenderer2 fails the constructor here.
        renderer = (RippleRenderer2) container.getRenderer();
        // Runs whatever the setup posted to the main looper.
        idle();
    }

    /** The GL thread's part: the surface, then its size. */
    public void surface() {
        renderer.onSurfaceCreated(null, null);
        // Created before changed, the same order the GL thread uses; the size is the layer's width
        // and height at the time of the call.
        renderer.onSurfaceChanged(null, layer.getWidth(), layer.getHeight());
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One frame, asked for or not, then the UI thread's posts.
     * Like the GL thread, it takes the request before it draws.
     */
    public void frame() {
        set(glThread(), "mRequestRender", false);
        // The request was cleared just above, so a requestRender() made during the draw leaves it
        // set for the next frames() step.
        renderer.onDrawFrame(null);
        idle();
    }

    /**
     * Real time passing for ms, with the GL thread in RENDERMODE_WHEN_DIRTY: a frame every 20 ms,
     * only when requestRender() asked for one since the last (the request starts set).
     */
    public void frames(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The do-while checks at least once, even for 0 ms; 100 ms gives about five 20 ms steps,
        // each drawing only if a request is pending.
        do {
            if ((boolean) get(glThread(), "mRequestRender")) {
                frame();
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** GLSurfaceView's GL thread, where requestRender() keeps its request. */
    private Object glThread() {
        // GLSurfaceView's private field, found by the walk up the view's class chain.
        return get(container.getView(), "mGLThread");
    }

    /** A touch sent to the drag layer. */
    public void touch(int action, float x, float y, float pressure) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            // Only a down starts a new gesture time; moves and ups reuse it.
            downTime = now;
        }
        // Single pointer: size 1, no meta state, precision 1, device 0 and no edge flags.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, pressure, 1.0f, 0, 1.0f, 1.0f, 0, 0);
        // Sent to the layer, so its own move handling runs before the children see the event.
        layer.dispatchTouchEvent(event);
        // obtain() takes the event from a pool, and recycle hands it back.
        event.recycle();
    }

    /** Down, two frames, then moves to (x + dx, y) in four steps with frames between. */
    public void drag(float x, float y, float dx) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y, 0.6f);
        frame();
        frame();
        for (int step = 1; step <= 4; step++) {
            // Example: drag(100, 300, 80) moves to 120, 140, 160 and 180 at y 300, and sends no up
            // afterwards.
            touch(MotionEvent.ACTION_MOVE, x + dx * step / 4, y, 0.6f);
            frame();
        }
    }

    public SoundPool soundPool() {
        // The renderer's mSoundPlayer, then that object's soundPool field.
        return get(get(renderer, "mSoundPlayer"), "soundPool");
    }

    /** How often the raw sound was played. */
    public int played(int rawId) {
        // Robolectric's SoundPool shadow keeps every play of a resource id.
        return shadowOf(soundPool()).getResourcePlaybacks(rawId).size();
    }

    /** A field of the effect's, read where the effect keeps it. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) {
        try {
            return (T) field(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures rather than checked exceptions.
            throw new AssertionError(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only the class's own fields, so private fields of superclasses,
        // such as GlObject's, need this walk.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // Opens private fields for reading and writing.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
