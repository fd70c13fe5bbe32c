package com.obvalix.ripple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/**
 * Starts the plug-in as its host, a lock-screen app that can't be had here, would: a window
 * holding the drag layer, the lock screen with its wallpaper and unlock view, the effect's
 * container and bridge, then a tap, a short drag and a long drag. No EGL surface exists under
 * Robolectric, so this plays the GL thread's part too. Run: mvn -B test -Dtest=RippleLockscreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class RippleLockscreenExample {
    /** The host's tuning: drag threshold and unlock distance, in pixels. */
    static final float THRESHOLD = 20.0f;
    static final float UNLOCK_DISTANCE = 120.0f;

    LockDragLayerEffect layer;
    RippleRenderer2 renderer;
    long downTime;

    /** The window, the lock screen and the plug-in, joined as the host joins them. */
    EffectContainer start(RippleLockscreen plugin) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layer = new LockDragLayerEffect(activity);
        activity.setContentView(layer);
        FrameLayout lockscreen = new FrameLayout(activity);
        Bitmap wallpaper = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.BLUE);
        lockscreen.setBackground(new BitmapDrawable(activity.getResources(), wallpaper));
        View unlock = new View(activity);
        unlock.setBackgroundColor(Color.YELLOW);
        lockscreen.addView(unlock, new FrameLayout.LayoutParams(60, 60, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        layer.addView(lockscreen);
        EffectContainer container = plugin.getEffectContainer(activity, lockscreen, THRESHOLD, UNLOCK_DISTANCE, unlock);
        layer.addView(container.getView());
        plugin.getEffectBridge(layer, container.getRenderer());
        renderer = (RippleRenderer2) container.getRenderer();
        idle();
        return container;
    }

    /** The GL thread's part: the surface, then its size. */
    void surface() {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, layer.getWidth(), layer.getHeight());
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Frames for ms of real time, the UI thread's posts run between them. */
    void frames(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            renderer.onDrawFrame(null);
            idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    void touch(int action, float x, float y, float pressure) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, pressure, 1.0f, 0, 1.0f, 1.0f, 0, 0);
        layer.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Down, a few moves to (x + dx, y) with frames between, then up there. */
    void drag(float x, float y, float dx, long holdMs) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y, 0.6f);
        frames(100);
        for (int step = 1; step <= 4; step++) {
            touch(MotionEvent.ACTION_MOVE, x + dx * step / 4, y, 0.6f);
            frames(40);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y, 0.6f);
        frames(holdMs);
    }

    static SoundPool soundPool(RippleRenderer2 renderer) throws ReflectiveOperationException {
        Field player = RippleRenderer2.class.getDeclaredField("mSoundPlayer");
        player.setAccessible(true);
        Object soundPlayer = player.get(renderer);
        Field pool = soundPlayer.getClass().getDeclaredField("soundPool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(soundPlayer);
    }

    String played() throws ReflectiveOperationException {
        StringBuilder names = new StringBuilder();
        for (int id : new int[] {R.raw.ripple_touchdown1, R.raw.ripple_touchdown2, R.raw.ripple_touchdown3,
                R.raw.ripple_touchrelease1, R.raw.ripple_touchrelease2, R.raw.ripple_touchrelease3, R.raw.ripple_unlock}) {
            int count = shadowOf(soundPool(renderer)).getResourcePlaybacks(id).size();
            if (count > 0) {
                names.append(' ').append(layer.getResources().getResourceEntryName(id)).append(" x").append(count);
            }
        }
        shadowOf(soundPool(renderer)).clearPlayed();
        return names.length() == 0 ? " none" : names.toString();
    }

    void report(String what) throws ReflectiveOperationException {
        System.out.println("==> " + what + ": sounds played:" + played() + "; drag layer "
                + (layer.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        RippleLockscreen plugin = new RippleLockscreen(null, null);
        EffectContainer container = start(plugin);
        System.out.println("==> lock sound: " + layer.getResources().getResourceEntryName(plugin.getLockSoundResourceId()));
        container.draw(new Canvas(), 0);
        surface();
        frames(100);
        report("ready");

        touch(MotionEvent.ACTION_DOWN, 160, 200, 0.1f);
        frames(60);
        touch(MotionEvent.ACTION_UP, 160, 200, 0.1f);
        frames(400);
        report("tap");

        drag(160, 300, 60, 500);
        report("short drag");

        drag(160, 300, -200, 900);
        report("long drag");
    }
}
