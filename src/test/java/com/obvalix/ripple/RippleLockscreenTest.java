/*
 * Checks the ripple plug-in the way its host sees it: what loading yields, how the renderer passes
 * touches and its finished state to the drag layer, and how the wallpaper reaches the mesh. Each
 * test builds its own Host. Passing true gives it a wallpaper; passing false leaves the wallpaper
 * out and triggers the logged missing-background path. Private state is read and written through
 * Host.get and Host.set, so field names such as mCanLockDrag and mRippleAnimState are part of what
 * these tests fix in place.
 */
package com.obvalix.ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import com.obvalix.common.gl.GlObject;
import com.obvalix.ripple.effect.RippleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Load, bridge and wallpaper: the plug-in as the host joins it. */
@RunWith(RobolectricTestRunner.class)
public class RippleLockscreenTest {
    @Test
    public void loadGivesATranslucentGles2RippleViewDrawnWhenDirty() {
        Host host = new Host(true);
        RippleView view = (RippleView) host.container.getView();
        // The view must hold the very renderer the host built, with a GLES 2 context. It must also
        // request a translucent surface format and redraw only when asked.
        assertSame(host.renderer, Host.get(view, "renderer"));
        assertEquals(2, (int) Host.get(view, "mEGLContextClientVersion"));
        assertEquals(PixelFormat.TRANSLUCENT, ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getRequestedFormat());
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        int lockSound = host.plugin.getLockSoundResourceId();
        assertEquals("raw", host.activity.getResources().getResourceTypeName(lockSound));
        assertEquals("ripple_lock", host.activity.getResources().getResourceEntryName(lockSound));
    }

    /**
     * Reads the renderer flag these tests use to tell whether the drag listener has taken up a
     * drag for the current touch.
     */
    private static boolean canLockDrag(Host host) {
        return Host.get(host.renderer, "mCanLockDrag");
    }

    @Test
    public void bridgeHandsTheDragListenerTouchesAndFinishToTheLayer() {
        Host host = new Host(true);
        host.surface();
        host.touch(MotionEvent.ACTION_DOWN, 160, 300, 0.6f);
        host.frame();
        host.touch(MotionEvent.ACTION_MOVE, 161, 300, 0.6f);
        // A down plus a single frame is not enough; the listener is attached on the second frame,
        // so this move leaves the flag unset.
        assertFalse("no listener before the second frame", canLockDrag(host));
        host.frame();
        host.renderer.resetState();
        host.idle();
        host.touch(MotionEvent.ACTION_MOVE, 162, 300, 0.6f);
        assertFalse("resetState removes the listener", canLockDrag(host));

        host.touch(MotionEvent.ACTION_DOWN, 160, 300, 0.6f);
        host.frame();
        host.frame();
        // This move goes straight to renderer.onTouchEvent rather than through the layer. It shows
        // that the renderer forwards the event and reports it as handled.
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 161, 300, 0);
        assertTrue("the renderer dispatches it to the layer", host.renderer.onTouchEvent(move));
        assertTrue("a moving drag completes it", canLockDrag(host));
        // Clearing the flag by hand checks that a later move on the same touch does not set it
        // again.
        Host.set(host.renderer, "mCanLockDrag", false);
        host.touch(MotionEvent.ACTION_MOVE, 162, 300, 0.6f);
        assertFalse("only once", canLockDrag(host));

        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 10, 10, 0);
        // State 4 is the state the unlocking release also ends in. One frame in it hides the
        // layer, and afterwards both the renderer and the view refuse touch and hover events.
        Host.set(host.renderer, "mRippleAnimState", 4);
        host.frame();
        assertEquals(View.GONE, host.layer.getVisibility());
        assertFalse(host.renderer.onTouchEvent(move));
        assertFalse(host.container.getView().onHoverEvent(hover));
    }

    @Test
    public void wallpaperWithTheUnlockerReachesTheMeshOnceUntilReleased() {
        Host host = new Host(true);
        host.surface();
        host.container.draw(new Canvas(), 0);
        // The bitmap handed to the renderer is the wallpaper with the unlock view drawn onto it:
        // blue at the corner and yellow inside the unlock view. The wallpaper bitmap itself keeps
        // its blue, so the painting goes onto a separate bitmap.
        Bitmap sent = Host.get(host.renderer, "mLockScreenBitmap");
        assertEquals(Color.BLUE, sent.getPixel(5, 5));
        int x = host.unlock.getLeft() + 30;
        int y = host.unlock.getTop() + 30;
        assertEquals(Color.YELLOW, sent.getPixel(x, y));
        assertEquals("the wallpaper itself stays unpainted", Color.BLUE, host.wallpaper.getPixel(x, y));

        // The mesh keeps a 16-wide placeholder until a frame uploads the sent bitmap. A second
        // draw with nothing changed leaves mLockScreenNeedUpdate false, so the image is not sent
        // twice.
        GlObject mesh = Host.get(host.renderer, "mRenderer");
        assertEquals(16, mesh.getBounds().getWidth(), 0);
        host.frame();
        assertEquals(sent.getWidth(), mesh.getBounds().getWidth(), 0);
        host.container.draw(new Canvas(), 0);
        assertFalse((boolean) Host.get(host.renderer, "mLockScreenNeedUpdate"));

        // Release frees the sound pool, which the shadow reports as state 0, and drops the cached
        // image. The next draw therefore sends a new bitmap and raises the update flag again.
        host.container.release();
        assertEquals("sounds freed", 0, (int) Host.get(host.soundPool(), "mState"));
        host.container.draw(new Canvas(), 0);
        assertTrue((boolean) Host.get(host.renderer, "mLockScreenNeedUpdate"));
        assertNotSame(sent, Host.get(host.renderer, "mLockScreenBitmap"));
    }

    @Test
    public void missingWallpaperOrNullBitmapsAreLoggedAndIgnored() {
        // With no wallpaper, a draw caches nothing, passes no bitmap to the renderer and logs the
        // missing background.
        Host host = new Host(false);
        host.surface();
        host.container.draw(new Canvas(), 0);
        assertNull(Host.get(host.container, "cachedBitmap"));
        assertNull(Host.get(host.renderer, "mLockScreenBitmap"));
        assertEquals("postDispatchDraw - mBGDrawable is null",
                ShadowLog.getLogsForTag("RippleEffectContainerImpl").get(0).msg);

        // A null image after a real one is logged and ignored, so the earlier bitmap stays. A null
        // icon likewise leaves icon mode off. Together these give the two "Bitmap is null" log
        // lines.
        host.renderer.setLockScreenImage(host.wallpaper);
        host.renderer.setLockScreenImage(null);
        assertSame(host.wallpaper, Host.get(host.renderer, "mLockScreenBitmap"));
        ((RippleView) host.container.getView()).setIcon3(null, 10, 10);
        assertFalse((boolean) Host.get(host.renderer, "mIsIconMode"));
        assertEquals(2, ShadowLog.getLogsForTag("ripple").stream().filter(l -> l.msg.endsWith("Bitmap is null")).count());
    }
}
